package br.com.melvilio.telaelevador.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import br.com.melvilio.telaelevador.MainActivity
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.update.AutoUpdate

class WatchdogReceiver : BroadcastReceiver() {
    /**
     * Each alarm fires once. Rescheduling at the end of every call is what keeps the pulse going.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // 0) garante que o serviço watchdog continue rodando; se o sistema
        //    matou o processo, reanima aqui
        WatchdogService.start(context)

        // 1) rede de segurança: se o app não está em primeiro plano e não há
        //    instalação pendente, sobe a activity
        if (!AppState.isAppInForeground() && !AutoUpdate.isInstallPending()) {
            // A refused background start is swallowed, so the reschedule below still runs.
            runCatching {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            }
        }
        // 2) reagenda o próximo pulso
        WatchdogAlarm.schedule(context)
    }
}
