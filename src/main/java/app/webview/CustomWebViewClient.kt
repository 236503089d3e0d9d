/*
 * Drives page loading in the main WebView and reaches the popup window through the shared
 * webViewHolder and dialogHolder. When a page from the API base URL finishes loading, stored
 * credentials are read off the main thread and injected, so the page can log in through
 * SessionTokenCallback. Navigation is filtered per URL, main-frame load failures are replaced by a
 * retry page, and a render-process crash is signalled by toggling renderState.
 */
package app.webview

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import app.util.ValueHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomWebViewClient(
    val webViewHolder: ValueHolder,
    val dialogHolder: ValueHolder,
    val context: Context?,
    val repository: TokenStore,
    val webView: WebView,
    val retryUrl: String,
    val renderState: MutableState<Boolean>) : WebViewClient() {
    companion object {
        const val DEFAULT_STATE = 0
    }
    /**
     * Returning true keeps the app process alive after the renderer dies. Flipping the state
     * notifies whatever observes renderState.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        renderState.value = !renderState.value
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        println("onpagefinished")
        if (url?.contains(PushTokenRegistrar.apiV1BaseUrl) == true) {
            println("onpagefinished own url")
            // Storage is read on the IO dispatcher. The WebView is then used back on Main, because
            // WebView calls must run on the UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                val devUuidHolder = ValueHolder("")
                val sessionHolder = ValueHolder("")
                withContext(Dispatchers.IO) {
                    devUuidHolder.value = repository.readDeviceId()
                    sessionHolder.value = getAccessToken(repository)
                }
                view?.loadUrl("javascript:(function f() { devuuid = '${devUuidHolder.value as String}'; })()")
                // getUserSession() is only called when a token exists. SessionTokenCallback uses
                // its result to decide whether to log in.
                if ((sessionHolder.value as String).isNotEmpty()) {
                    view?.evaluateJavascript("getUserSession();",
                        SessionTokenCallback(sessionHolder, webView, view, devUuidHolder))

                }
            }
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // Runs again on every resource load, so the meta change is reapplied to markup added
        // later. It depends on the page defining $.
        view?.evaluateJavascript("\$('meta[name=\"smartbanner:enabled-platforms\"]').attr(\"content\", \"none\")",
            SmartBannerScriptCallback()
        )
    }
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures swap in the offline page, whose Retry link points at retryUrl.
        // Failed subresources leave the page unchanged.
        if (request?.isForMainFrame == true) {
            val html = """
                <html><body><h1>Could not connect to the server</h1><h2>Please make sure to have a good connection to the Internet</h2><a href="$retryUrl">Retry</a></body></html>
            """.trimIndent()
            view?.loadData(html, "text/html", null)

        }
    }

    /**
     * An API URL closes the popup but still loads normally. Preloader URLs are cancelled, and that
     * check comes first because such a URL can also contain the externally opened host. That host
     * is handed to an outside activity, and everything else gets the default handling.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        println("request url ${request?.url}")
        request?.url?.toString()?.run {
            if (contains(PushTokenRegistrar.apiV1BaseUrl)) {
                // dismiss the window
                (webViewHolder.value as WebView?)?.destroy()
                (dialogHolder.value as AlertDialog?)?.dismiss()
            }
            if (contains("safecharge.com") && contains("preloader")) {
                return true
            }
            if (contains("secure.safecharge.com")) {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                context?.startActivity(intent)
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, request)
    }
}
