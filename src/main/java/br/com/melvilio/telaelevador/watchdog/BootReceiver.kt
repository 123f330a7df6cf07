/*
 * Restarts the kiosk chain after a device reboot. It starts the watchdog service, arms the
 * recurring alarm, and then opens MainActivity directly.
 */
package br.com.melvilio.telaelevador.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import br.com.melvilio.telaelevador.MainActivity

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only these three actions are handled, and any other broadcast is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                WatchdogService.start(context)   // sobe o watchdog
                WatchdogAlarm.schedule(context)
                // If the activity start throws, runCatching swallows the error, and the service
                // and alarm started just above still relaunch the app later.
                runCatching {                    // abre o app já no boot
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}
