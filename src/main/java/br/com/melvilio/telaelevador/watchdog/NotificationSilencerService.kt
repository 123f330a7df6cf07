/*
 * Cancels each notification that another package posts, and on connecting clears the ones already
 * showing. The app's own notifications, including the watchdog's, are always left alone.
 */
package br.com.melvilio.telaelevador.watchdog

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class NotificationSilencerService : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        // ao conectar, limpa tudo que já estiver na tela
        val notifications = runCatching { activeNotifications }.getOrNull() ?: return
        notifications.forEach { dismiss(it) }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        dismiss(sbn)
    }

    private fun dismiss(sbn: StatusBarNotification?) {
        sbn ?: return
        if (sbn.packageName == packageName) return  // nunca mexe nas nossas
        // A failure to cancel one key is swallowed, so the onListenerConnected loop carries on
        // with the rest.
        runCatching { cancelNotification(sbn.key) }
    }
}
