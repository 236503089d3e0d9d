/*
 * Reads the stored push device token once on the IO dispatcher, returning empty when unset.
 */
package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ReadDeviceTokenCoroutine(private val store: TokenStore) {
    suspend operator fun invoke(): Any { return withContext(Dispatchers.IO) { store.deviceToken.first() } }
}
