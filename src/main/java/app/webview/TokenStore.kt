/*
 * Wraps the app's preferences DataStore for three string entries: access token, device ID and push
 * device token. Each entry is a flow that maps a missing key to an empty string and an IOException
 * on read to empty preferences. saveAccessToken encrypts a non-empty token with AES-GCM under
 * SecureAppSetup's key and IV, then stores it Base64-encoded. It also updates the shared IV, which
 * later decryption depends on.
 */
package app.webview

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class TokenStore(context: Application) {

    val dataStore  = context.dataStore
    val accessTokenKey = stringPreferencesKey("AccessToken")
    val deviceIdKey = stringPreferencesKey("DeviceId")
    val deviceTokenKey = stringPreferencesKey("DeviceToken")

    /**
     * Only IOException is absorbed; any other exception is rethrown to whoever collects the flow.
     */
    val accessToken = dataStore.data
        .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
        .map { it[accessTokenKey] ?: "" }
    val deviceId = dataStore.data
        .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
        .map { it[deviceIdKey] ?: "" }
    val deviceToken = dataStore.data
        .catch { exception -> if (exception is IOException) emit(emptyPreferences()) else throw exception }
        .map { it[deviceTokenKey] ?: "" }

    suspend fun readDeviceId(): String {
        return ReadDeviceIdCoroutine(this).invoke()
    }

    suspend fun saveAccessToken(data: String) {

        if (data.isNotEmpty()) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the GCM authentication tag length in bits.
            cipher.init(Cipher.ENCRYPT_MODE, SecureAppSetup.getAesKey(), GCMParameterSpec(128, SecureAppSetup.gcmIv))
            // The IV is kept for decrypting the stored token later
            SecureAppSetup.gcmIv = cipher.iv
            val encrypted = cipher.doFinal(data.toByteArray())
            // doFinal returns the ciphertext with the GCM tag appended, and Base64 turns these
            // bytes into text that fits a string preference.
            val encoded = Base64.getEncoder().encodeToString(encrypted)

            dataStore.edit { token ->
                token[accessTokenKey] = encoded
            }
            println("saved access token")
        } else {
            // Empty input stores an empty string instead of removing the key, and readers treat an
            // empty string as no token.
            dataStore.edit { token ->
                token[accessTokenKey] = ""
            }
            println("saved access token")
        }
    }
}
