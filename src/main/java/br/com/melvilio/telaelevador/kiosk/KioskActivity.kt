/*
 * Runs a full-screen web display for one slug, sending the user to the selector screen when
 * neither the intent nor saved preferences supply one. The WebView's client reports page start,
 * finish, main-frame errors and renderer crashes back here. There, hadError, an error overlay and
 * a single pending retry drive reloads, and a crashed renderer is replaced by a fresh WebView. A
 * self-reposting Runnable checks for app updates, with download state kept in the companion so
 * later checks only reveal the update button.
 */
package br.com.melvilio.telaelevador.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.core.Config
import br.com.melvilio.telaelevador.core.KioskUi
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.selector.SelectorActivity
import br.com.melvilio.telaelevador.update.AutoUpdate
import br.com.melvilio.telaelevador.watchdog.WatchdogService

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class KioskActivity : Activity() {

    private lateinit var webContainer: FrameLayout
    private var webView: WebView? = null
    private lateinit var errorOverlay: View
    private lateinit var slug: String

    /**
     * Cleared when a page starts or a reload begins, and set by a main-frame error; onPageDone
     * hides the overlay only while it is false, so a load that fails and then finishes keeps the
     * overlay up.
     */
    private var hadError = false
    /**
     * Keeps at most one delayed reload queued: another error inside the retry window shows the
     * overlay again but posts nothing new.
     */
    private var retryScheduled = false

    private val mainHandler = Handler(Looper.getMainLooper())

    private var updateButton: Button? = null
    /**
     * The main dispatcher lets results touch views directly, SupervisorJob stops one failed check
     * from cancelling the scope, and the empty handler drops any exception, leaving the button as
     * it was.
     */
    private val updateScope: CoroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() +
            CoroutineExceptionHandler { _, _ -> }
    )
    /**
     * Re-posts itself after each run, so checks repeat every Config.UPDATE_CHECK_MS after the
     * first post in onCreate; removeCallbacksAndMessages in onDestroy ends the chain.
     */
    private val updateChecker: Runnable = object : Runnable {
        override fun run() {
            checkForUpdate()
            mainHandler.postDelayed(this, Config.UPDATE_CHECK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KioskUi.applyOrientation(this)

        // An explicit slug in the intent wins over the saved one; null or blank from both opens
        // the selector, and returning before setContentView leaves the lateinit views unset.
        val selected = intent.getStringExtra(EXTRA_SLUG)
            ?: Prefs(this).selectedSlug

        if (selected.isNullOrBlank()) {
            openSelector()
            return
        }
        slug = selected

        setContentView(R.layout.activity_kiosk)
        webContainer = findViewById(R.id.webContainer)
        errorOverlay = findViewById(R.id.errorOverlay)

        // Long-pressing this hotspot is the screen's route back to the selector, since back is
        // ignored.
        findViewById<View>(R.id.secretHotspot).setOnLongClickListener {
            openSelector()
            true
        }

        updateButton = findViewById<Button>(R.id.updateButton).apply {
            setOnClickListener { installUpdate() }
        }

        KioskUi.enableServiceWorker()
        KioskUi.applyDndIfPermitted(this)

        createWebView()

        WatchdogService.start(this)
        mainHandler.postDelayed(updateChecker, Config.UPDATE_CHECK_MS)
    }

    /**
     * A finished download only re-shows the button. Because inFlight is shared across instances, a
     * second check cannot start while one runs, and the finally clears it on success, null or
     * exception. A cached APK for the reported versionCode is used before any download is tried.
     */
    private fun checkForUpdate() {
        if (updateReady && pendingApk != null) {
            showUpdateButton(pendingVersionName)
            return
        }
        if (inFlight) return
        inFlight = true
        updateScope.launch {
            try {
                val info = AutoUpdate.check() ?: return@launch
                val apk = AutoUpdate.cachedApk(this@KioskActivity, info.versionCode)
                    ?: AutoUpdate.download(this@KioskActivity, info)
                    ?: return@launch
                pendingApk = apk
                pendingVersionName = info.versionName
                updateReady = true
                showUpdateButton(info.versionName)
            } finally {
                inFlight = false
            }
        }
    }

    /**
     * A null or blank version name falls back to the generic action label.
     */
    private fun showUpdateButton(versionName: String?) {
        updateButton?.apply {
            text = if (!versionName.isNullOrBlank()) {
                getString(R.string.update_ready, versionName)
            } else {
                getString(R.string.update_action)
            }
            visibility = View.VISIBLE
            requestFocus()
        }
        // Tira o foco da webview para o botão de atualização ficar focado.
        webView?.apply {
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    private fun installUpdate() {
        val apk = pendingApk ?: return
        AutoUpdate.install(this, apk)
    }

    private fun createWebView() {
        val wv = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        configure(wv)
        // Attached before loadUrl so the first page already sees the bridge under
        // NativeCaptureBridge.NAME.
        wv.addJavascriptInterface(NativeCaptureBridge(this, wv), NativeCaptureBridge.NAME)
        wv.webViewClient = KioskWebViewClient(
            targetHost = Config.host(),
            onPageStart = { hadError = false },
            onPageDone = { if (!hadError) hideError() },
            onMainFrameError = {
                hadError = true
                scheduleReload()
            },
            onRenderGone = { recoverFromCrash() },
        )
        wv.webChromeClient = WebChromeClient()
        webContainer.addView(wv)
        webView = wv
        wv.loadUrl(Config.displayUrl(slug))
    }

    private fun configure(wv: WebView) {
        wv.setBackgroundColor(Color.parseColor("#0F172A"))
        // Impede cópia/seleção de texto por long-press (modo quiosque).
        wv.isLongClickable = false
        wv.setOnLongClickListener { true }
        wv.isHorizontalScrollBarEnabled = false
        wv.isVerticalScrollBarEnabled = false
        wv.overScrollMode = View.OVER_SCROLL_NEVER

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = false
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
            WebSettingsCompat.setOffscreenPreRaster(wv.settings, true)
        }
    }

    /**
     * A WebView whose renderer died is detached and destroyed, and a new one is built and loaded
     * from scratch for the same slug.
     */
    private fun recoverFromCrash() {
        webView?.let {
            webContainer.removeView(it)
            it.destroy()
        }
        webView = null
        createWebView()
    }

    /**
     * Example: two main-frame errors a moment apart both show the overlay, but only the first
     * posts a reload, which runs after Config.ERROR_RETRY_MS and reopens the gate.
     */
    private fun scheduleReload() {
        showError()
        if (retryScheduled) return
        retryScheduled = true
        mainHandler.postDelayed({
            retryScheduled = false
            reload()
        }, Config.ERROR_RETRY_MS)
    }

    private fun reload() {
        hadError = false
        // loadUrl returns Unit, so the elvis branch runs only when webView is null, rebuilding the
        // view.
        webView?.loadUrl(Config.displayUrl(slug)) ?: createWebView()
    }

    private fun showError() {
        errorOverlay.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorOverlay.visibility = View.GONE
    }

    private fun openSelector() {
        startActivity(Intent(this, SelectorActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        AppState.onActivityResumed()
        KioskUi.applyImmersive(window)
        webView?.onResume()
        AutoUpdate.clearInstallPending()
    }

    override fun onPause() {
        webView?.onPause()
        AppState.onActivityPaused()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) KioskUi.applyImmersive(window)
    }

    override fun onDestroy() {
        updateScope.cancel()
        // A null token removes every queued task, both the update chain and any pending reload.
        mainHandler.removeCallbacksAndMessages(null)
        // webContainer is touched only inside this let: if onCreate left early for the selector,
        // webView is still null and the lateinit container was never set.
        webView?.let {
            webContainer.removeView(it)
            it.destroy()
        }
        webView = null
        super.onDestroy()
    }

    @Deprecated("Saída desabilitada no modo kiosk")
    override fun onBackPressed() {
        // Sem saída no modo quiosque.
    }

    companion object {
        /**
         * Intent extra key that onCreate reads for the slug to display.
         */
        const val EXTRA_SLUG = "extra_slug"

        // Estado compartilhado entre instâncias da Activity: após o download,
        // as verificações seguintes só exibem o botão.
        @Volatile private var updateReady: Boolean = false
        @Volatile private var pendingApk: File? = null
        @Volatile private var pendingVersionName: String? = null
        @Volatile private var inFlight: Boolean = false
    }
}
