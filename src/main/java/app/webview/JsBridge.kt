/*
 * Lets JavaScript in a WebView page read the stored device id, store or clear the access token,
 * forward analytics events and ask the hosting activity for media permissions. Token and id state
 * lives in the shared TokenStore, and once a credential is saved the stored device token is passed
 * on to SecureAppSetup.sendDeviceToken.
 */
package app.webview

import android.Manifest
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import io.absolutesecurity.android.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * When activity is null, the analytics and permission methods do nothing.
 */
class JsBridge(private val activity: MainActivity?, val dataStore: TokenStore) {
    @JavascriptInterface
    fun getDeviceId(): String {
        var deviceId = "asd"
        // Blocks the calling bridge thread until the store answers, so the initial value is
        // returned only if the read throws.
        runBlocking {
            deviceId = dataStore.readDeviceId()
        }
        return deviceId
    }

    @JavascriptInterface
    fun sendCredential(token: String) {
        // The access token is saved before the device token is read, and reads happen on a fresh
        // scope that no caller waits for.
        CoroutineScope(Dispatchers.Default).launch {
            dataStore.saveAccessToken(token)
            val deviceToken = withContext(Dispatchers.IO) { dataStore.deviceToken.first() }
            // Only a non-empty device token is sent.
            if (deviceToken.isNotEmpty()) {
                SecureAppSetup.sendDeviceToken(deviceToken)
            }
        }
    }

    @JavascriptInterface
    fun sendLogout() {
        CoroutineScope(Dispatchers.Default).launch {
            dataStore.saveAccessToken("")
        }
    }

    @JavascriptInterface
    fun dataCollection(jsonString: String) {
        activity?.let { activity ->
            val hashMap = Json { ignoreUnknownKeys = true }.decodeFromString<Map<String, String>>(jsonString)
            AppsFlyerLib.getInstance().logEvent(activity, hashMap["event"], hashMap)
        }
    }

    @JavascriptInterface
    fun requestCameraAudioPermission() {
        // A null permissionLauncher means no request is made.
        activity?.let { activity ->
            activity.permissionLauncher?.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                )
            )
        }
    }
}
