/*
 * Keeps a foreground service alive that brings MainActivity back every three minutes, unless the
 * app is already in the foreground or an update install is pending. onCreate posts a
 * minimal-priority notification, arms the alarm and starts the coroutine loop. The looping flag
 * stops onStartCommand from launching a second loop when start() is called again. onDestroy
 * cancels the scope and clears the flag, and the alarm then restarts the service.
 */
package br.com.melvilio.telaelevador.watchdog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import br.com.melvilio.telaelevador.MainActivity
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.update.AutoUpdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WatchdogService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, while scope.cancel() in
     * onDestroy ends the loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var looping = false

    override fun onCreate() {
        super.onCreate()
        // startForeground runs first because a service started with startForegroundService must
        // call it promptly.
        startForeground(NOTIF_ID, buildNotification())
        WatchdogAlarm.schedule(this)   // reforça o alarme ao vivo
        startLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY: se o processo cair, o sistema recria o serviço.
        if (!looping) startLoop()
        return START_STICKY
    }

    private fun startLoop() {
        looping = true
        scope.launch {
            // Each iteration waits first, so the first check comes one full interval (180000 ms)
            // after start.
            while (isActive) {
                delay(INTERVAL_MS)
                if (!AppState.isAppInForeground() && !AutoUpdate.isInstallPending()) {
                    relaunch()
                }
            }
        }
    }

    private fun relaunch() {
        runCatching {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }

    // ---- ciclo de vida do serviço -------------------------------------------

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        looping = false
        super.onDestroy()
        // o AlarmManager cuida de reviver o processo depois disso
    }

    private fun buildNotification(): Notification {
        val channelId = "tela_elevador_watchdog"
        // Notification channels exist only from API 26 on. Recreating an existing channel id on
        // later starts does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                channelId,
                getString(R.string.watchdog_channel),
                NotificationManager.IMPORTANCE_MIN        // silencioso, some da barra
            ).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            nm.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.watchdog_notification))
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }

    companion object {
        /**
         * INTERVAL_MS matches WatchdogAlarm's 3-minute interval, so the in-process loop and the
         * alarm share one period.
         */
        private const val NOTIF_ID   = 1001
        private const val INTERVAL_MS = 3 * 60 * 1000L  // checa a cada 3 min

        /** Sobe o serviço em primeiro plano. Idempotente: chamar de novo é ok. */
        fun start(context: Context) {
            // A failed start, such as the system refusing a foreground start, is swallowed, and
            // the next alarm tries again.
            runCatching {
                ContextCompat.startForegroundService(
                    context, Intent(context, WatchdogService::class.java)
                )
            }
        }
    }
}
