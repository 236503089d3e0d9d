// Stand-in for the transport runtime's holder of the application context.
package runtime

import android.content.Context

class ContextHolder(val context: Context)
