/*
 * Shared screen and system settings for the kiosk activities, as stateless functions that each
 * call reads or writes on its own. Orientation is re-read from Prefs on every call. The WebView
 * service-worker setting and the do-not-disturb filter are changed only when the device supports
 * them or grants access. The notification-listener check reads the system's secure list of enabled
 * listeners directly. The settings opener lets a caller send the user to grant that access when
 * the check returns false.
 */
package br.com.melvilio.telaelevador.core

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.View
import android.view.Window
import android.webkit.ServiceWorkerController
import android.webkit.WebSettings

import androidx.webkit.WebViewFeature

import br.com.melvilio.telaelevador.watchdog.NotificationSilencerService

/** Ajustes de tela e de sistema comuns às telas do kiosk. */
object KioskUi {

    /** Aplica a orientação salva; sem orientação salva, deixa a decisão para o sistema. */
    fun applyOrientation(activity: Activity) {
        // Prefs is read on every call, so a choice saved elsewhere takes effect the next time this
        // runs. Any value other than the two known constants, null included, maps to UNSPECIFIED.
        activity.requestedOrientation = when (Prefs(activity).orientation) {
            Prefs.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Prefs.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** Tela cheia imersiva: esconde barra de status e de navegação. */
    @Suppress("DEPRECATION")
    fun applyImmersive(window: Window) {
        // The flags are OR-ed into one mask. IMMERSIVE_STICKY lets a swipe show the bars only for
        // a moment before they hide again. The LAYOUT_* flags lay the content out as if the bars
        // were already hidden, so the page does not resize when they appear.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    /** Libera os service workers do site (cache offline do painel). */
    fun enableServiceWorker() {
        // When the WebView does not offer the feature, this returns before
        // ServiceWorkerController.getInstance() is reached, so nothing is changed.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) return
        // These settings apply to the service workers of every WebView in the app's process, not
        // to a single view. LOAD_DEFAULT follows normal HTTP cache rules, and unblocking network
        // loads lets the workers fetch and refresh their cache.
        ServiceWorkerController.getInstance().serviceWorkerWebSettings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            blockNetworkLoads = false
        }
    }

    /** Liga o não-perturbe, se o app tiver acesso à política de notificações. */
    fun applyDndIfPermitted(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Setting the interruption filter without policy access throws a SecurityException. When
        // access is missing, the filter is left unchanged and the caller is not told.
        if (nm.isNotificationPolicyAccessGranted) {
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
        }
    }

    /** Se o NotificationSilencerService tem acesso às notificações. */
    fun isNotificationListenerEnabled(context: Context): Boolean {
        val silencer = ComponentName(context, NotificationSilencerService::class.java)
        // The setting holds flattened component names joined by ':'. When it is unset, orEmpty()
        // gives "", which splits to [""] and unflattens to null, so the result is false. Comparing
        // ComponentName objects rather than strings lets both the short ".Class" form and the
        // fully qualified form match.
        return Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == silencer }
    }

    /**
     * NEW_TASK lets a non-activity context start the screen. runCatching swallows any failure,
     * such as a device without this settings screen, so the caller gets no signal either way.
     */
    fun openNotificationAccessSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
