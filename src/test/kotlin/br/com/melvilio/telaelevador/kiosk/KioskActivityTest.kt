/*
 * Tests KioskActivity. Each test builds a fully set-up kiosk for a building slug and then drives
 * the WebView and its KioskWebViewClient by hand. The helpers locate the WebView, which is
 * re-fetched each time because the activity can replace it, and build minimal requests and a
 * DNS-failure error. Together the tests cover the locked-down page setup, the selector exits, the
 * URL filter, error retry with the overlay, renderer-crash recovery, and a JPEG capture that is
 * uploaded only to the panel server.
 */
package br.com.melvilio.telaelevador.kiosk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebResourceErrorCompat
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.Config
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.host.ShadowServiceWorkerController
import br.com.melvilio.telaelevador.painel
import br.com.melvilio.telaelevador.selector.SelectorActivity
import br.com.melvilio.telaelevador.until
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class KioskActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the URL is recomputed on every access and follows any change to the host.
     */
    private val url get() = Config.displayUrl("torre-norte")

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private fun kiosk(slug: String? = "torre-norte") = Robolectric.buildActivity(
        KioskActivity::class.java,
        Intent(app, KioskActivity::class.java).putExtra(KioskActivity.EXTRA_SLUG, slug),
    ).setup().get()

    /**
     * Assumes the WebView is the first child of webContainer.
     */
    private fun webView(kiosk: KioskActivity) =
        kiosk.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView

    private fun client(kiosk: KioskActivity) = shadowOf(webView(kiosk)).webViewClient as KioskWebViewClient

    private fun request(url: String?, mainFrame: Boolean = true) = object : WebResourceRequest {
        // A null url makes getUrl() return null, which covers requests without a URL.
        override fun getUrl() = url?.let(Uri::parse)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceErrorCompat() {
        // A host-lookup failure is what a device without network typically reports.
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun showsBuildingPageFullScreenInLockedDownWebView() {
        // Saved before the build so that onCreate applies landscape.
        Prefs(app).orientation = Prefs.ORIENTATION_LANDSCAPE
        val kiosk = kiosk()
        val wv = webView(kiosk)
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, kiosk.requestedOrientation)
        @Suppress("DEPRECATION")
        assertTrue(kiosk.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
        assertFalse(wv.settings.supportZoom())
        // A listener that returns true consumes the long press.
        assertTrue(shadowOf(wv).onLongClickListener.onLongClick(wv))
        assertTrue(shadowOf(wv).getJavascriptInterface(NativeCaptureBridge.NAME) is NativeCaptureBridge)
        // These values are the ones enableServiceWorker wrote into the recording settings.
        assertEquals(WebSettings.LOAD_DEFAULT, ShadowServiceWorkerController.settings.cacheMode)
        assertEquals(false, ShadowServiceWorkerController.settings.blockNetworkLoads)
    }

    @Test
    fun blankSlugOpensSelector() {
        // A slug made only of whitespace is treated as missing.
        val kiosk = kiosk(" ")
        assertEquals(SelectorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(kiosk.isFinishing)
    }

    @Test
    fun backIsIgnoredAndLongPressOnHotspotOpensSelector() {
        val kiosk = kiosk()
        @Suppress("DEPRECATION")
        kiosk.onBackPressed()
        assertFalse(kiosk.isFinishing)
        kiosk.findViewById<View>(R.id.secretHotspot).performLongClick()
        assertEquals(SelectorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(kiosk.isFinishing)
    }

    @Test
    fun onlyTargetHostPagesLoad() {
        val kiosk = kiosk()
        val client = client(kiosk)
        val host = "https://" + Config.host()
        // A true return from shouldOverrideUrlLoading means the navigation is blocked.
        fun blocks(url: String?) = client.shouldOverrideUrlLoading(webView(kiosk), request(url))
        assertFalse(blocks("$host/torre-norte"))
        // The host matches regardless of case. Blocked words must form a whole path segment:
        // /master and /torre/admin/ are blocked, while /masterclass/admin-area loads.
        assertFalse(blocks(host.uppercase() + "/masterclass/admin-area"))
        // Other hosts, a null URL and the unparseable "::" are all blocked.
        listOf("https://outro.example/torre-norte", "$host/master", "$host/preview/x", "$host/torre/admin/", null, "::")
            .forEach { assertTrue(it.toString(), blocks(it)) }
    }

    @Test
    fun mainFrameErrorShowsOverlayAndReloadsOnce() {
        val kiosk = kiosk()
        val wv = webView(kiosk)
        val client = client(kiosk)
        val overlay = kiosk.findViewById<View>(R.id.errorOverlay)
        val looper = shadowOf(Looper.getMainLooper())

        // An error on a subresource such as an image leaves the overlay hidden.
        client.onReceivedError(wv, request("$url/logo.png", mainFrame = false), offline)
        assertEquals(View.GONE, overlay.visibility)
        // Loading about:blank first means a later lastLoadedUrl equal to url can only come from a
        // reload.
        wv.loadUrl("about:blank")
        // Three main-frame errors, each followed by three seconds of looper time. Afterwards the
        // overlay is visible and the page has been reloaded.
        repeat(3) {
            client.onReceivedError(wv, request(url), offline)
            looper.idleFor(Duration.ofSeconds(3))
        }
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(url, shadowOf(wv).lastLoadedUrl)
        wv.loadUrl("about:blank")
        // Ten more seconds pass while lastLoadedUrl stays about:blank, so no further reload was
        // scheduled.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)

        // A page that starts and then finishes hides the overlay again.
        client.onPageStarted(wv, url, null)
        client.onPageFinished(wv, url)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun deadRendererIsReplacedByFreshWebView() {
        val kiosk = kiosk()
        val old = webView(kiosk)
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the crash was handled, which keeps the app process
        // alive. The old view is destroyed and a new one loads the same URL.
        assertTrue(client(kiosk).onRenderProcessGone(old, gone))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNotSame(old, webView(kiosk))
        assertEquals(url, shadowOf(webView(kiosk)).lastLoadedUrl)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun captureIsUploadedAsJpeg() {
        val (server, folder) = painel("predios.json" to "[]")
        val kiosk = kiosk()
        webView(kiosk).apply { right = 320; bottom = 240 } // Robolectric's WebView measures as 0x0; a real one fills its container.
        val bridge = shadowOf(webView(kiosk)).getJavascriptInterface("AndroidNative") as NativeCaptureBridge
        val other = Files.createTempDirectory("outro")
        // A second server on another port must receive nothing.
        val otherServer = PainelServer.start(0, other)
        // This upload targets the other server and must be refused; the next one goes to the
        // panel's own address.
        bridge.captureAndUpload("tela-1", "http://127.0.0.1:${otherServer.address.port}/api/capturas")
        bridge.captureAndUpload("tela-1", Config.HOST + "/api/capturas")
        val jpeg = folder.resolve("captures/tela-1.jpg")
        until { Files.exists(jpeg) }
        // The extra wait gives the refused upload time to arrive if it had been sent.
        Thread.sleep(300)
        server.stop(0)
        otherServer.stop(0)
        assertFalse(Files.exists(other.resolve("captures/tela-1.jpg"))) // only the panel server gets captures
        // Every JPEG file begins with the bytes FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), Files.readAllBytes(jpeg).copyOf(2))
    }
}
