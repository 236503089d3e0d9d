/*
 * Builds the app's Compose theme and the main WebView, and provides RSA encryption with a bundled
 * public key and AES-GCM decryption with a key held in the Android keystore. ShowWebView wires the
 * WebView to its chrome and page clients and to a JsBridge sharing the same TokenStore, then
 * stores it in the webView field. The AES key is fetched or created under one fixed alias on each
 * decrypt call, and every call uses the shared gcmIv, so it must match the IV the data was
 * encrypted with. sendDeviceToken is reached from JsBridge after a credential is saved.
 */
package app.webview

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.absolutesecurity.android.MainActivity
import java.security.KeyFactory
import java.security.KeyStore
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object SecureAppSetup {
    /**
     * A 12-byte IV, the standard GCM length, reused by every decrypt call; it is a var, so a
     * change affects all later calls.
     */
    var gcmIv: ByteArray = byteArrayOf(55, 54, 53, 52, 51, 50, 49, 48, 47, 46, 45, 44)
    /**
     * Replaced by each WebView that ShowWebView's factory creates; null until the first one
     * exists.
     */
    var webView: WebView? = null

    @Composable
    fun ApplyAppTheme(
        useDarkTheme: Boolean = let {
            // Infix and binds tighter than ==, so this is (uiMode and UI_MODE_NIGHT_MASK) ==
            // UI_MODE_NIGHT_YES; "no" and "undefined" night modes both give the light scheme.
            val configuration = LocalConfiguration.current
            configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
        }, content: @Composable () -> Unit
    ) {
        val custommColorScheme =
            if (useDarkTheme) {
                darkColorScheme(
                    primary = androidx.compose.ui.graphics.Color(0xFFBB86FC),
                    secondary = androidx.compose.ui.graphics.Color(0xFF03DAC5),
                    tertiary = androidx.compose.ui.graphics.Color(0xFF3700B3),
                    background = if ("https://casinoapp.example".contains("othercasino.example")) {
                        androidx.compose.ui.graphics.Color(0xFF203390)
                    } else {
                        androidx.compose.ui.graphics.Color(0xFF071E38)
                    },
                )
            } else {
                lightColorScheme(
                    primary = androidx.compose.ui.graphics.Color(0xFF6200EE),
                    secondary = androidx.compose.ui.graphics.Color(0xFF03DAC5),
                    tertiary = androidx.compose.ui.graphics.Color(0xFF3700B3),
                    background = if ("https://casinoapp.example".contains("othercasino.example")) {
                        androidx.compose.ui.graphics.Color(0xFF203390)
                    } else {
                        androidx.compose.ui.graphics.Color(0xFF071E38)
                    },
                )
            }
        // Only bodyMedium is overridden; other text styles keep the Material 3 defaults.
        val customTypography = Typography(
            bodyMedium = TextStyle(
                fontFamily = FontFamily.Default,
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp
            )
        )

// Define the shapes
        val customShapes = Shapes(
            small = RoundedCornerShape(4.dp),
            medium = RoundedCornerShape(4.dp),
            large = RoundedCornerShape(0.dp)
        )

// Apply the custom theme
        MaterialTheme(
            colorScheme = custommColorScheme,
            typography = customTypography,
            shapes = customShapes,
            content = content
        )
    }

    @Throws(java.lang.Exception::class)
    fun encrypt(context: Context, plainText: String): String {
        // The key is read from assets on every call and is not cached.
        val inputStream = context.assets.open("public.pem")
        val publicKeyPEM: String = inputStream.bufferedReader().use { it.readText() }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // Spelled out so that MGF1 also uses SHA-256 instead of whatever the provider picks for
        // this transformation name.
        val oaepParams = OAEPParameterSpec(
            "SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
        )
        // Removes the PEM armour and only the platform line separator, so the file must use that
        // separator; any other whitespace left in the text makes the basic Base64 decoder throw.
        val publicKeyPEMVal: String = publicKeyPEM
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace(System.lineSeparator(), "")
            .replace("-----END PUBLIC KEY-----", "")

        val decoded: ByteArray = Base64.getDecoder().decode(
            publicKeyPEMVal.toByteArray(charset("UTF-8"))
        )
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, the usual content of
        // a PEM public key.
        val keySpec = X509EncodedKeySpec(decoded)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(keySpec)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams)
        // Base64 encode the encrypted data
        val encoder = Base64.getEncoder()
        // OAEP with SHA-256 limits input size: with a 2048-bit key, 256 - 2*32 - 2 = 190 bytes of
        // UTF-8, and longer text makes doFinal throw.
        val encryptedData = cipher.doFinal(plainText.toByteArray(charset("UTF-8")))
        val encodedData = encoder.encodeToString(encryptedData)
        return encodedData
    }

    @Composable
    fun ShowWebView(
        appContext: Application,
        dataStore: TokenStore = TokenStore(appContext),
        viewModel: WebViewModel = WebViewModel(),
    ) {
        // Walk the context wrappers up to the hosting activity
        val activity: ComponentActivity? = run {
            // Follows baseContext links until a ComponentActivity is found; a chain ending in a
            // plain Context yields null.
            var context: Context = LocalContext.current
            while (context is ContextWrapper) {
                if (context is ComponentActivity) {
                    return@run context
                }
                context = context.baseContext
            }
            null
        }
        // A pending deep link is used only if it shares scheme, host and port with BASE_URL,
        // otherwise BASE_URL loads; remember keeps the first result across recompositions.
        val deepLink = remember { ((activity as? MainActivity)?.pendingDeepLink)
            ?.takeIf { isSameOrigin(it, BuildConfig.BASE_URL) } ?: BuildConfig.BASE_URL }
        (activity as? MainActivity)?.pendingDeepLink = null
        // Shared with CustomWebViewClient; a change of its value makes key below discard the
        // WebView and build a new one.
        val renderState = remember { mutableStateOf(true) }
        var showWebView by renderState
        // The suffix is appended with no separating space.
        val userAgent = System.getProperty("http.agent") + "CasinoApp"
        // The result is discarded; the read runs once while this composable stays in composition.
        LaunchedEffect(Unit) {
            dataStore.readDeviceId()
        }
        // With enabled set to false this callback is not invoked, so back presses go to other
        // handlers.
        BackHandler(false) {
            activity?.finish()
        }
        // Changing showWebView recreates the WebView
        key(showWebView) {
            // The factory runs once per key value; setting showWebView to true here means a new
            // WebView is built when it turns false and again when it is set back to true.
            AndroidView(
                factory = { factoryContext ->
                    showWebView = true
                    WebView(factoryContext).also { webView: WebView ->
                        webView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        webView.settings.databaseEnabled = true
                        webView.settings.domStorageEnabled = true
                        webView.settings.userAgentString = userAgent
                        webView.webChromeClient = CustomWebChromeClient(viewModel.webViewHolder, appContext, userAgent,
                            viewModel.dialogHolder, activity)
                        webView.webViewClient = CustomWebViewClient(viewModel.webViewHolder, viewModel.dialogHolder,
                            factoryContext, dataStore, webView, BuildConfig.BASE_URL, renderState)
                        // Pages reach the bridge as the global object AndroidCall, for example
                        // AndroidCall.getDeviceId().
                        webView.addJavascriptInterface(JsBridge(activity as? MainActivity, dataStore), "AndroidCall")
                        webView.settings.javaScriptEnabled = true
                        webView.settings.setGeolocationEnabled(true)
                        webView.settings.domStorageEnabled = true
                        webView.loadUrl(deepLink)
                        // The field always points at the newest WebView, even after an older one
                        // is dropped by key.
                        SecureAppSetup.webView = webView
                    }
                },
                update = { }
            )
        }
    }

    @Throws(java.lang.Exception::class)
    fun createAesKey(): SecretKey {
        // The key is made inside the AndroidKeyStore provider under the fixed alias and never
        // leaves it; GCM with no padding matches the cipher in decrypt.
        val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        val parameterSpec = KeyGenParameterSpec.Builder(
            "SECALias",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // Allows the caller-supplied IV used by decrypt
            .setRandomizedEncryptionRequired(false)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    @Throws(java.lang.Exception::class)
    fun getAesKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null)

        val keyEntry: KeyStore.Entry? =
            keyStore.getEntry("SECALias", null)

        // An entry under the alias that is not a secret key makes the cast throw a
        // ClassCastException; a missing entry creates a new key.
        return if (keyEntry != null) {
            (keyEntry as KeyStore.SecretKeyEntry).secretKey ?: createAesKey()
        } else {
            createAesKey()
        }
    }

    @Throws(java.lang.Exception::class)
    fun decrypt(encrypted: String): String {
        // A 128-bit tag is expected at the end of the decoded bytes; a wrong key, IV or altered
        // data makes doFinal throw instead of returning text.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(128, gcmIv)
        cipher.init(Cipher.DECRYPT_MODE, getAesKey(), gcmSpec)

        val decodedBytes = Base64.getDecoder().decode(encrypted.toByteArray(charset("UTF-8")))
        return String(cipher.doFinal(decodedBytes), charset("UTF-8"))
    }

    private fun isSameOrigin(url: String, base: String): Boolean {
        val target = Uri.parse(url)
        val origin = Uri.parse(base)
        return target.host != null &&
                target.scheme.equals(origin.scheme, ignoreCase = true) &&
                target.host.equals(origin.host, ignoreCase = true) &&
                target.port == origin.port
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun sendDeviceToken(deviceToken: String) {
        // Runs on GlobalScope, so the work is not tied to any lifecycle and the caller returns at
        // once.
        GlobalScope.launch {
            register_it(deviceToken)
        }

    }
}
