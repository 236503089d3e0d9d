/*
 * Moves push-token registration onto the IO dispatcher; register_it exposes this as a plain
 * suspend function.
 */
package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartRegistrationCoroutine(val deviceToken: String) {
    suspend operator fun invoke() { withContext(Dispatchers.IO) { RegisterDeviceTokenCoroutine(deviceToken).invoke() } }
}

suspend fun register_it(deviceToken: String) = StartRegistrationCoroutine(deviceToken).invoke()
