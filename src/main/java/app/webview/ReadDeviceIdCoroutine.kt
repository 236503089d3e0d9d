/*
 * Reads the stored device ID once on the IO dispatcher; an unset ID comes back empty.
 */
package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ReadDeviceIdCoroutine(private val store: TokenStore) {
    suspend operator fun invoke(): String {
        return withContext(Dispatchers.IO) { store.deviceId.first() }
    }
}
