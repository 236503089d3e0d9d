/*
 * The site address the WebView loads and treats as its own origin.
 */
package app.webview

object BuildConfig {
    const val BASE_URL = "https://casinoapp.example"
}
