/*
 * Reads the stored access token once on the IO dispatcher and returns it decrypted by
 * SecureAppSetup.decrypt. An empty stored value or a failed decryption both yield an empty string.
 */
package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class FetchAccessTokenCoroutine(private val store: TokenStore) {
    suspend operator fun invoke(): String = withContext(Dispatchers.IO) {
        val token = store.accessToken.first()
        if (token.isNotEmpty()) {
            try {
                return@withContext SecureAppSetup.decrypt(token)
            } catch (e: Exception) {
                println("token exception: $e")
            }
        }
        ""
    }
}

/**
 * Top-level shortcut that builds a fresh FetchAccessTokenCoroutine for each call.
 */
suspend fun getAccessToken(store: TokenStore): String = FetchAccessTokenCoroutine(store).invoke()
