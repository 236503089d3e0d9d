// Stand-in for the measurement SDK's event listener.
package listeners

import android.os.Bundle

fun interface EventListener {
    fun onEvent(origin: String, name: String, params: Bundle, timestampMillis: Long)
}
