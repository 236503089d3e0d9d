/*
 * Robolectric tests that launch MainActivity and then drive the single WebView kept by
 * SecureAppSetup. They reach its JS bridge, WebViewClient and WebChromeClient through
 * Robolectric's WebView shadow. Stored values go through TokenStore, and network calls go to a
 * LoopbackServer. Asynchronous app work is awaited with waitFor, sometimes while idling the main
 * looper. Shared singletons such as PushTokenRegistrar's base URLs are overwritten during launch,
 * so tests must set them afterwards.
 */
package app.webview

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.material3.MaterialTheme
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.absolutesecurity.android.MainActivity
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Read afresh on each use, so after a render-process loss it returns the rebuilt view.
     */
    private val webView get() = SecureAppSetup.webView!!
    /**
     * The object registered under the script name AndroidCall; the cast fails the test if another
     * type was registered.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidCall") as JsBridge
    private val client get() = shadowOf(webView).webViewClient as CustomWebViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient as CustomWebChromeClient
    /**
     * A new TokenStore over the application on each access; the tests rely on it seeing the same
     * values the activity writes.
     */
    private val store get() = TokenStore(activity.application)

    @Before
    fun installKeyStore() {
        // Removed first because Security.addProvider does nothing when a provider of the same name
        // is already installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * With a link, the activity starts from an ACTION_VIEW intent carrying it as data. setup()
     * runs the full create, start, resume and visible cycle before the instance is kept.
     */
    private fun launch(link: String? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
            .setup().get()
    }

    /**
     * Blocks until the edit is committed, so the next bridge or client call already sees the key.
     */
    private fun put(key: String, value: String) = runBlocking { store.dataStore.edit { it[stringPreferencesKey(key)] = value } }

    /**
     * Polls every 20 ms for up to 10 s. A condition that is already true returns at once, and one
     * that never holds fails the assertion.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Imitates window.open: hands onCreateWindow a message whose obj is a WebViewTransport. It
     * returns the WebView put into that transport and the last alert dialog shown.
     */
    private fun openPopup(): Pair<WebView, AlertDialog> {
        val transport = webView.WebViewTransport()
        chromeClient.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper())).also { it.obj = transport })
        return Pair(transport.webView!!, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun start() {
        launch()
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(BuildConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("CasinoApp"))
        assertEquals(0xFF6200EE, MaterialTheme.colorScheme!!.primary.value)
        println("MainActivity started; its WebView loaded ${shadowOf(webView).lastLoadedUrl}")
    }

    /**
     * Steps through the lifecycle one call at a time so the WebView can be compared between steps.
     */
    @Test
    fun launchLinksOfTheSameOriginAreLoadedOnceAndNightModeGivesTheDarkTheme() {
        RuntimeEnvironment.setQualifiers("+night")
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.BASE_URL + "/promo"))).create()
        // Taken after create() alone; assertSame below shows that start and resume keep this
        // WebView rather than building another.
        val first = webView
        activity = controller.start().resume().visible().get()
        assertSame(first, webView)
        assertEquals(BuildConfig.BASE_URL + "/promo", shadowOf(webView).lastLoadedUrl)
        assertEquals(0xFFBB86FC, MaterialTheme.colorScheme!!.primary.value)
        // A link to a foreign origin is not loaded; the activity falls back to BASE_URL.
        launch("https://other.example/promo")
        assertEquals(BuildConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun getDeviceIdAnswersTheStoredId() {
        launch()
        put("DeviceId", "dev-1")
        assertEquals("dev-1", bridge.getDeviceId())
    }

    @Test
    fun sendCredentialStoresTheTokenEncryptedAndRegistersAStoredDeviceToken() {
        launch()
        val server = LoopbackServer(200, "{}")
        // Set after launch because onCreate overwrites apiV1BaseUrl with BASE_URL.
        PushTokenRegistrar.apiV1BaseUrl = server.url
        put("DeviceId", "dev-1")
        bridge.sendCredential("tok")
        // The save is asynchronous, so the test waits until a value appears.
        waitFor { runBlocking { store.accessToken.first() }.isNotEmpty() }
        val stored = runBlocking { store.accessToken.first() }
        assertEquals("tok", SecureAppSetup.decrypt(stored))
        assertFalse(stored.contains("tok"))
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("SECALias"))
        // Without a stored DeviceToken, no registration request arrives within half a second.
        assertNull(server.requests.poll(500, TimeUnit.MILLISECONDS))

        put("DeviceToken", "push-1")
        bridge.sendCredential("tok")
        // With both ids stored, the call sends a PUT carrying the bearer token, the DeviceId
        // header and the push token as JSON.
        assertEquals("PUT /api/v1/deviceTokenForPush Bearer tok dev-1 {\"deviceToken\":\"push-1\"}",
            server.requests.poll(10, TimeUnit.SECONDS))
        server.stop()
    }

    @Test
    fun sendLogoutClearsTheToken() {
        launch()
        runBlocking { store.saveAccessToken("tok") }
        bridge.sendLogout()
        waitFor { runBlocking { store.accessToken.first() }.isEmpty() }
    }

    @Test
    fun dataCollectionHandsTheEventToTheAttributionSdk() {
        launch()
        // The attribution SDK's log is expected to show the event name followed by all fields as a
        // map.
        bridge.dataCollection("""{"event":"deposit","amount":"10"}""")
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").any { it.msg == "event deposit {event=deposit, amount=10}" })
    }

    @Test
    fun requestCameraAudioPermissionAsksForThePermissions() {
        launch()
        bridge.requestCameraAudioPermission()
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun ownFinishedPagesGetTheDeviceIdAndAStoredSessionLogsIn() {
        launch()
        put("DeviceId", "dev-1")
        // A finished page from another origin sends the WebView back to BASE_URL.
        client.onPageFinished(webView, "https://other.example/")
        assertEquals(BuildConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, BuildConfig.BASE_URL + "/home")
        // Each pass idles the main looper, so work the app posts there runs between checks.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); shadowOf(webView).lastLoadedUrl != BuildConfig.BASE_URL }
        assertEquals("javascript:(function f() { devuuid = 'dev-1'; })()", shadowOf(webView).lastLoadedUrl)
        // With no saved token, the page gets only the device id script and no session query is
        // evaluated.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        runBlocking { store.saveAccessToken("tok") }
        client.onPageFinished(webView, BuildConfig.BASE_URL + "/home")
        waitFor { shadowOf(Looper.getMainLooper()).idle(); shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals("getUserSession();", shadowOf(webView).lastEvaluatedJavascript)
        // Answering "1" to the getUserSession query loads the devuuid script again.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("devuuid"))
        // Answering "-1" instead loads loginWithAccessToken with the encrypted token and the
        // device id.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("-1")
        val login = Regex("javascript:loginWithAccessToken\\('(.+)','dev-1'\\);").matchEntire(shadowOf(webView).lastLoadedUrl)!!
        // Strips the PEM armour lines and all whitespace, leaving the Base64 PKCS#8 private key.
        val pem = File("src/test/resources/private.pem").readText().replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // The explicit spec sets MGF1 to SHA-256 as well. The transformation name alone would
        // leave MGF1 on SHA-1 with the JDK's default provider, and decryption would fail.
        cipher.init(Cipher.DECRYPT_MODE,
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))),
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        assertEquals("tok", String(cipher.doFinal(Base64.getDecoder().decode(login.groupValues[1]))))
    }

    @Test
    fun aMainFrameLoadErrorShowsTheOfflinePage() {
        launch()
        // A host-lookup failure of the main frame replaces the page with offline HTML whose Retry
        // link points to BASE_URL.
        client.onReceivedError(webView, request(BuildConfig.BASE_URL), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertTrue(shadowOf(webView).lastLoadData.data.contains("<a href=\"${BuildConfig.BASE_URL}\">Retry</a>"))
    }

    @Test
    fun linksCloseThePopupSwallowThePreloaderAndOpenSecurePaymentsOutside() {
        launch()
        val (popup, dialog) = openPopup()
        // An own-origin link stays in the WebView (false) and also destroys the open popup and
        // dismisses its dialog.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(BuildConfig.BASE_URL + "/lobby")))
        assertTrue(shadowOf(popup).wasDestroyCalled() && !dialog.isShowing)
        // The preloader URL is consumed without starting anything. The secure payment URL is
        // consumed and handed to an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ppp.safecharge.com/preloader")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://secure.safecharge.com/pay")))
        assertEquals(Uri.parse("https://secure.safecharge.com/pay"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun windowOpenShowsAPopupThatCloseAndWindowCloseTakeAway() {
        launch()
        var (popup, dialog) = openPopup()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).also { assertEquals("Close", it.text) }.performClick()
        // AlertDialog routes button clicks and dismissal through a main-looper handler, so the
        // looper must run first.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(popup).wasDestroyCalled() && !dialog.isShowing)
        openPopup().let { popup = it.first; dialog = it.second }
        // window.close from the page arrives as onCloseWindow and takes the second popup away the
        // same way.
        chromeClient.onCloseWindow(popup)
        assertTrue(shadowOf(popup).wasDestroyCalled() && !dialog.isShowing)
    }

    @Test
    fun fullScreenVideoCoversTheWindowUntilHidden() {
        launch()
        val video = View(activity)
        // The full-screen view is added to the window's decor view at full height and removed
        // again on hide.
        chromeClient.onShowCustomView(video, null)
        assertSame(activity.window.decorView, video.parent)
        assertTrue((video.layoutParams as FrameLayout.LayoutParams).height == FrameLayout.LayoutParams.MATCH_PARENT)
        chromeClient.onHideCustomView()
        assertNull(video.parent)
    }

    @Test
    fun cameraAndMicrophoneAreGrantedOnlyToTheOwnOrigin() {
        launch()
        val answers = ArrayList<String>()
        fun ask(origin: String) = chromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { answers.add("grant ${resources.toList()}") }
            override fun deny() { answers.add("deny") }
        })
        ask(BuildConfig.BASE_URL + "/")
        ask("https://other.example/")
        // Only the request from BASE_URL's origin is granted, and only with exactly the resources
        // it asked for.
        assertEquals(listOf("grant [${PermissionRequest.RESOURCE_VIDEO_CAPTURE}]", "deny"), answers)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileUploadLaunchesTheChooserAndHandsItsResultToThePage() {
        launch()
        var chosen: Array<Uri>? = null
        val chooser = Intent(Intent.ACTION_GET_CONTENT)
        chromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = chooser
        })
        val started = shadowOf(activity).nextStartedActivityForResult
        assertSame(chooser, started.intent)
        // Passing the same intent lets the shadow match the pending request. The result then
        // reaches ShadowFileChooserParams.parseResult through fileChooserLauncher.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), chosen)
        assertNull(activity.fileChooserCallback)
    }

    @Test
    fun aGoneRenderProcessBuildsANewWebView() {
        launch()
        val old = webView
        // Returning true reports the lost renderer as handled, so the app process keeps running.
        assertTrue(client.onRenderProcessGone(old, null))
        // The replacement WebView is built by work posted to the main looper, so the looper must
        // run before the comparison.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(old, webView)
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        assertEquals(BuildConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun eachLoadedResourceRunsTheSmartBannerScript() {
        launch()
        client.onLoadResource(webView, BuildConfig.BASE_URL + "/app.js")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("smartbanner:enabled-platforms"))
    }
}
