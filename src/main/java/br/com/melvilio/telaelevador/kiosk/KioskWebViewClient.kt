/*
 * Adapts WebView callbacks to five lambdas supplied by the owner, and blocks navigation that
 * UrlPolicy rejects for targetHost. Page start and finish pass straight through, errors only for
 * the main frame, and a dead renderer is reported and marked handled.
 */
package br.com.melvilio.telaelevador.kiosk

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat

import br.com.melvilio.telaelevador.core.UrlPolicy

class KioskWebViewClient(
    private val targetHost: String,
    private val onPageStart: () -> Unit,
    private val onPageDone: () -> Unit,
    private val onMainFrameError: () -> Unit,
    private val onRenderGone: () -> Unit,
) : WebViewClientCompat() {

    /**
     * Bloqueia toda navegação que o UrlPolicy não permitir para o host alvo;
     * URL ausente também é bloqueada.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url?.toString()?.let { !UrlPolicy.isAllowedNavigation(targetHost, it) } ?: true

    /**
     * Fires for each page load, letting the owner clear its error flag before onPageFinished
     * decides about the overlay.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = onPageStart()

    override fun onPageFinished(view: WebView, url: String?) = onPageDone()

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // Failed images, scripts and other subresources are ignored; only a failed top-level
        // document counts.
        if (request.isForMainFrame) onMainFrameError()
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onRenderGone()
        // true => o processo do app não cai; sinaliza recuperação.
        return true
    }
}
