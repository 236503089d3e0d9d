// Stand-in for the transport runtime's context holder.
package runtime

import android.content.Context

class ContextHolder(val context: Context)
