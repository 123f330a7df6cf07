/*
 * Lets the web page ask the app for a screenshot of the WebView and sends that image to the panel
 * server. captureAndUpload first checks that the upload URL matches the panel's scheme and
 * authority. It then copies the WebView's window area into a bitmap with PixelCopy on the UI
 * thread. Only after a successful copy does upload take the bitmap, encode it as a JPEG data URI
 * inside JSON and POST it on a new thread. Each call uses its own bitmap and connection, so
 * concurrent calls share no state.
 */
package br.com.melvilio.telaelevador.kiosk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.webkit.JavascriptInterface
import android.webkit.WebView
import br.com.melvilio.telaelevador.core.Config
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Ponte JavaScript exposta ao site ({@code window.AndroidNative}). Captura o que de
 * fato renderiza no WebView usando a API de captura nativa do Android (PixelCopy).
 *
 * {@link #captureAndUpload} captura o WebView inteiro como bitmap na thread da UI,
 * codifica em JPEG e faz o POST em uma thread de background. A chamada é
 * best-effort: qualquer falha é engolida.
 */
class NativeCaptureBridge(
    private val activity: Activity,
    private val webView: WebView,
) {

    /**
     * Captura o WebView inteiro como bitmap na thread da UI e, se a cópia der certo,
     * envia a imagem para {@code uploadUrl}, que tem de estar no servidor do painel
     * (mesmo esquema e endereço de [Config.HOST]). Best-effort: qualquer falha é engolida.
     */
    @JavascriptInterface
    fun captureAndUpload(deviceId: String, uploadUrl: String) {
        if (!isPanelUrl(uploadUrl)) return
        // JavaScript interface methods are called off the main thread, while view size, window
        // position and PixelCopy are read here on the UI thread.
        activity.runOnUiThread {
            val width = webView.width
            val height = webView.height
            // A WebView that has not been laid out yet reports zero size, and createBitmap would
            // reject that, so the call does nothing.
            if (width <= 0 || height <= 0) return@runOnUiThread
            try {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // PixelCopy copia a área da janela ocupada pelo WebView — não a página toda.
                val location = IntArray(2)
                webView.getLocationInWindow(location)
                // Example: a 1080x1872 WebView placed at (0, 48) in the window gives Rect(0, 48,
                // 1080, 1920).
                val rect = Rect(
                    location[0],
                    location[1],
                    location[0] + width,
                    location[1] + height,
                )
                PixelCopy.request(
                    activity.window,
                    rect,
                    bitmap,
                    PixelCopy.OnPixelCopyFinishedListener { result ->
                        if (result == PixelCopy.SUCCESS) {
                            // Ownership of the bitmap passes to upload, which recycles it after
                            // compressing; on a failed copy it is recycled here instead.
                            upload(bitmap, deviceId, uploadUrl)
                        } else {
                            bitmap.recycle()
                        }
                    },
                    Handler(Looper.getMainLooper()),
                )
            } catch (e: Throwable) {
                // best-effort
            }
        }
    }

    private fun isPanelUrl(url: String): Boolean {
        val target = runCatching { URI(url) }.getOrNull() ?: return false
        val panel = URI(Config.HOST)
        // The comparison ignores case, and rawAuthority includes any port and user info, so the
        // same host on a different port is refused.
        return target.scheme.equals(panel.scheme, ignoreCase = true) &&
            target.rawAuthority.equals(panel.rawAuthority, ignoreCase = true)
    }

    /**
     * Comprime o bitmap em JPEG, recicla-o e faz o POST do JSON em uma thread de
     * background.
     */
    private fun upload(bitmap: Bitmap, deviceId: String, uploadUrl: String) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                bitmap.recycle()
                // NO_WRAP keeps line breaks out of the Base64, so the data URI is one unbroken
                // string.
                val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                // Envia a imagem como Data URI
                val payload = JSONObject()
                    .put("deviceId", deviceId)
                    .put("imageBase64", "data:image/jpeg;base64,$b64")
                    .toString()
                conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(payload.toByteArray()) }
                // Reading the response waits for the server to finish the request; an HTTP error
                // status makes getInputStream throw, which lands in the catch.
                conn.inputStream.use { it.readBytes() }
            } catch (e: Throwable) {
                // best-effort
            } finally {
                // Runs on both the success and failure paths, so the connection is released either
                // way.
                conn?.disconnect()
            }
        }.start()
    }

    companion object {
        /** Nome da interface no site. */
        const val NAME = "AndroidNative"
    }
}
