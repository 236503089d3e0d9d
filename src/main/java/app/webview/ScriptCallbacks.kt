/*
 * Callbacks for the WebView. The smart banner script's result is printed to standard output, and
 * the popup dialog's button destroys whatever WebView the shared holder has at click time,
 * skipping an empty holder.
 */
package app.webview

import android.content.DialogInterface
import android.webkit.ValueCallback
import android.webkit.WebView

import app.util.ValueHolder

class SmartBannerScriptCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        println("smartbanner $value")
    }
}

/** The popup dialog's Close button: closes the popup WebView that the holder holds. */
class CloseButtonListener(private val webViewHolder: ValueHolder) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (webViewHolder.value as WebView?)?.destroy()
    }
}
