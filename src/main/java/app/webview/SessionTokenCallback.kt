/*
 * Completes the login begun after an API page loads. Given getUserSession()'s result, it encrypts
 * the stored token and passes it, with the device id, to the page's loginWithAccessToken.
 */
package app.webview

import android.webkit.ValueCallback
import android.webkit.WebView

import app.util.ValueHolder

class SessionTokenCallback(val sessionHolder: ValueHolder, val webView: WebView, val targetWebView: WebView?,
                           val deviceIdHolder: ValueHolder): ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // Only a result of "-1" proceeds. Any other value means no login is attempted.
        if (value != "-1") {
            return
        }
        var encrypted: String
        try {
            val sessionToken = sessionHolder.value as String?
            encrypted = SecureAppSetup.encrypt(webView.context, sessionToken!!)
        } catch (e: Exception) {
            println("no session")
            return
        }
        try {
            targetWebView?.loadUrl("javascript:loginWithAccessToken('${encrypted}','${deviceIdHolder.value as String}');")
        } catch (e: Exception) {
            println("no session")
        }
    }
}
