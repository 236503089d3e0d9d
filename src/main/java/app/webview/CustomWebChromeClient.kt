/*
 * Handles a WebView's browser-chrome events: popup windows, fullscreen custom views, permission
 * prompts and file pickers. onCreateWindow stores a new WebView and the AlertDialog that shows it
 * in the two shared ValueHolders, and onCloseWindow later destroys and dismisses whatever those
 * holders contain. onShowCustomView and onHideCustomView share the customView field, so each view
 * is added and later removed through it. File choices go through MainActivity's stored callback
 * and launcher.
 */
package app.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import app.util.ValueHolder

import io.absolutesecurity.android.MainActivity

import android.net.Uri

class CustomWebChromeClient(private val webViewHolder: ValueHolder,
                            private val application: Application,
                            private val userAgent: String, private val dialogHolder: ValueHolder,
                            private val activity: Activity?) : WebChromeClient() {

    /**
     * Each teardown step has its own try block, so a failure destroying the popup WebView still
     * lets the dialog be dismissed.
     */
    override fun onCloseWindow(window: WebView) {
        println("onclose")
        try {
            (webViewHolder.value as WebView?)?.destroy()
        } catch (e: Exception) {
            println("onclose Destroyed with Error ${e.stackTrace}")
        }

        try {
            (dialogHolder.value as AlertDialog?)?.dismiss()
        } catch (e: Exception) {
            println("onclose Dismissed with Error: ${e.stackTrace}")
        }
    }

    /**
     * Returning true tells the WebView that a new window was supplied. The popup WebView only
     * becomes the target once it is placed in the WebViewTransport and the message is sent back.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        webViewHolder.value = WebView(application).also {
            it.isVerticalScrollBarEnabled = false
            it.isHorizontalScrollBarEnabled = false
            it.webChromeClient = WebChromeClient()
            it.settings.javaScriptEnabled = true
            it.settings.saveFormData = true
            it.settings.setEnableSmoothTransition(true)
            it.settings.userAgentString = userAgent
        }

        val dialog = AlertDialog.Builder(activity).create()
        dialogHolder.value = dialog
        dialog.setTitle("")
        dialog.setView(webViewHolder.value as WebView)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", CloseButtonListener(webViewHolder))
        dialog.show()

        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted in both the popup and the main WebView.
        cookieManager.setAcceptThirdPartyCookies(webViewHolder.value as WebView, true);
        cookieManager.setAcceptThirdPartyCookies(SecureAppSetup.webView, true);

        val transport = resultMsg?.obj
        if (transport != null && transport is WebView.WebViewTransport) {
            transport.webView = webViewHolder.value as WebView
        }
        resultMsg?.sendToTarget()
        return true
    }

    var customView: View? = null
    /**
     * If a custom view is already showing, this call only hides it, and the new view is not shown.
     */
    override fun onShowCustomView(newView: View?, callback: CustomViewCallback?) {
        if (customView != null) {
            onHideCustomView()
            return
        }
        customView = newView

        (activity?.window?.decorView as FrameLayout).addView(
            customView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        super.onShowCustomView(newView, callback)

    }

    /**
     * Grants every requested resource, but only to pages whose host matches the API base host. Any
     * other origin, or one with no host, is denied.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        if (!isOwnOrigin(request.origin)) {
            return request.deny()
        }
        return request.grant(request.resources)
    }

    /**
     * Hosts are compared case-insensitively. When the base URL has no scheme, Uri.parse yields no
     * host, so the host is cut out by hand: a base of "h:8080/v1" becomes "h:8080" and then "h".
     */
    private fun isOwnOrigin(origin: Uri?): Boolean {
        val host = origin?.host ?: return false
        val base = PushTokenRegistrar.apiV1BaseUrl
        val baseHost = Uri.parse(base).host ?: base.substringBefore('/').substringBefore(':')
        return host.equals(baseHost, ignoreCase = true)
    }

    /**
     * Always returns true and so claims the request. The callback is therefore answered with null
     * when no intent can be built or launching throws, and is otherwise left on MainActivity.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        try {
            (activity as? MainActivity)?.fileChooserCallback = filePathCallback
            val intent = fileChooserParams?.createIntent()
            if (intent != null) {
                (activity as? MainActivity)?.fileChooserLauncher?.launch(intent)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        } catch (ex: java.lang.Exception) {
            println("filechooser error ${ex.message}")
            filePathCallback?.onReceiveValue(null)
        }
        return true
    }

    override fun onHideCustomView() {
        (activity?.window?.decorView as FrameLayout).removeView(customView)
        // Clearing the field lets the next onShowCustomView show its view instead of only hiding.
        customView = null
        super.onHideCustomView()
    }
}
