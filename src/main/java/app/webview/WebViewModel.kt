/*
 * Holds the popup WebView and dialog in mutable, untyped holders.
 */
package app.webview

import app.util.ValueHolder

/** The popup's WebView and dialog, shared by the custom clients. */
class WebViewModel {
    val webViewHolder = ValueHolder(null)
    val dialogHolder = ValueHolder(null)
}
