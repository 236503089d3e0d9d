// Stand-in for the HTTP client's I/O helpers.
package util

import java.io.Closeable
import java.io.IOException

object IoUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
