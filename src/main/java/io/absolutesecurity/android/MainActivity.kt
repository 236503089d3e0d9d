/*
 * Hosts the site inside a Compose activity. onCreate stores the Application in the companion and
 * saves the launch intent's data as pendingDeepLink, which is null when launched without a link.
 * It then points both PushTokenRegistrar base URLs at BuildConfig.BASE_URL and sets the themed
 * WebView as content. Both result launchers are field initializers because
 * registerForActivityResult has to be called before the activity is started. The chooser result is
 * parsed and handed to whatever fileChooserCallback holds at that moment.
 */
package io.absolutesecurity.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.webview.BuildConfig
import app.webview.PushTokenRegistrar
import app.webview.SecureAppSetup

class MainActivity : ComponentActivity() {
    companion object {
        var appContext: Application? = null
    }

    var pendingDeepLink: String? = null
    var fileChooserCallback: ValueCallback<Array<Uri>?>? = null

    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            // Dropped after one delivery, so the same file request is never answered twice.
            fileChooserCallback = null
        }

    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            println("permissions $results")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = application
        pendingDeepLink = intent?.data?.toString()
        PushTokenRegistrar.baseUrl = BuildConfig.BASE_URL
        PushTokenRegistrar.apiV1BaseUrl = BuildConfig.BASE_URL
        setContent {
            SecureAppSetup.ApplyAppTheme { SecureAppSetup.ShowWebView(application) }
        }
    }
}
