/*
 * Replaces ServiceWorkerController.getInstance() under Robolectric with one fixed controller. The
 * settings it returns record every value written to them, so tests can assert on
 * settings.cacheMode and settings.blockNetworkLoads. reset() swaps in a fresh settings object
 * between tests so values from one test do not leak into the next.
 */
package br.com.melvilio.telaelevador.host

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Host stand-in (registered in robolectric.properties): Robolectric has no WebView provider, so
 * ServiceWorkerController.getInstance() throws there. This gives it one controller that keeps the
 * service-worker settings it is handed; null is a setting nobody made.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    /**
     * Tests read the public nullable fields. The getters fall back to LOAD_DEFAULT and false when
     * nothing was set.
     */
    class Settings : ServiceWorkerWebSettings() {
        var cacheMode: Int? = null
        var blockNetworkLoads: Boolean? = null
        /**
         * Content and file access simply keep whatever value they were given and are not inspected
         * by any test.
         */
        private var contentAccess = true
        private var fileAccess = false
        override fun setCacheMode(mode: Int) { cacheMode = mode }
        override fun getCacheMode() = cacheMode ?: WebSettings.LOAD_DEFAULT
        override fun setBlockNetworkLoads(flag: Boolean) { blockNetworkLoads = flag }
        override fun getBlockNetworkLoads() = blockNetworkLoads ?: false
        override fun setAllowContentAccess(allow: Boolean) { contentAccess = allow }
        override fun getAllowContentAccess() = contentAccess
        override fun setAllowFileAccess(allow: Boolean) { fileAccess = allow }
        override fun getAllowFileAccess() = fileAccess
    }

    companion object {
        var settings = Settings()
        /**
         * The controller is created once. Its getter reads the settings property on every call, so
         * after reset() it returns the new object.
         */
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = settings
            // A client that is handed in is ignored.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = controller

        @JvmStatic @Resetter
        fun reset() {
            settings = Settings()
        }
    }
}
