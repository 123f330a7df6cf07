package br.com.melvilio.telaelevador

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import br.com.melvilio.telaelevador.core.KioskUi
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.kiosk.KioskActivity
import br.com.melvilio.telaelevador.selector.SelectorActivity
import br.com.melvilio.telaelevador.setup.OrientationActivity
import br.com.melvilio.telaelevador.watchdog.WatchdogService

/** Ponto de entrada: roteia para seleção de prédio, kiosk ou gate de orientação. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Garante watchdog e modo não-perturbe assim que o APK inicia.
        WatchdogService.start(this)
        KioskUi.applyDndIfPermitted(this)

        val prefs = Prefs(this)

        // Primeira execução: precisa saber a orientação ANTES de qualquer UI.
        if (prefs.orientation == null) {
            startActivity(Intent(this, OrientationActivity::class.java))
            finish()
            return
        }

        val slug = prefs.selectedSlug
        val dest = if (slug.isNullOrBlank())
            Intent(this, SelectorActivity::class.java)
        else
            Intent(this, KioskActivity::class.java)
                .putExtra(KioskActivity.EXTRA_SLUG, slug)
        startActivity(dest)

        // Convite único para liberar o acesso às notificações.
        if (!slug.isNullOrBlank() &&
            !prefs.notifAccessPrompted &&
            !KioskUi.isNotificationListenerEnabled(this)
        ) {
            prefs.notifAccessPrompted = true
            KioskUi.openNotificationAccessSettings(this)
        }
        finish()
    }
}
