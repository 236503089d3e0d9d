/*
 * Registers the given push token with the server through the v1 endpoint, using the stored device
 * ID and the decrypted access token. It does nothing when there is no app context or no access
 * token.
 */
package app.webview

import app.api.AuthTokens
import io.absolutesecurity.android.MainActivity

class RegisterDeviceTokenCoroutine(private val savedToken: String) {
    suspend operator fun invoke() {
        val context = MainActivity.appContext ?: return
        val store = TokenStore(context)

        val deviceId = store.readDeviceId()
        val accessToken = FetchAccessTokenCoroutine(store).invoke()
        if (accessToken.isNotEmpty()) {
            val tokens = AuthTokens(accessToken, deviceId)
            PushTokenRegistrar.registerDeviceToken(tokens, savedToken, true)
        }
    }
}
