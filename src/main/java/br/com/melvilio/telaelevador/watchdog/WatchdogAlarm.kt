package br.com.melvilio.telaelevador.watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Agenda um despertar para checar/reabrir o app; o WatchdogReceiver
 * reagenda o próximo a cada disparo.
 *
 * Usa setExactAndAllowWhileIdle e cai para set() se a permissão de
 * alarme exato não estiver concedida.
 */
object WatchdogAlarm {

    private const val INTERVAL_MS = 3 * 60 * 1000L  // 3 min
    private const val REQUEST_CODE = 2002

    fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Same request code and target every time, so rescheduling replaces the pending alarm
        // instead of adding a second one.
        val pi = PendingIntent.getBroadcast(
            context, REQUEST_CODE,
            Intent(context, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // This is wall-clock time to match RTC_WAKEUP, 3 minutes from now.
        val triggerAt = System.currentTimeMillis() + INTERVAL_MS
        runCatching {
            // canScheduleExactAlarms exists only from API 31. Below that, the exact call is tried
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !am.canScheduleExactAlarms()
            ) {
                // sem permissão de exato: usa alarme inexato
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                // If this throws, one plain set() is tried. If that also fails, no alarm is left
                // and the chain stops until something else schedules one.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        }.onFailure {
            // última tentativa barata
            runCatching { am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi) }
        }
    }
}
