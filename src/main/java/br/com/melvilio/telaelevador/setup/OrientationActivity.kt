/*
 * Lets the user pick portrait or landscape display, rotating this screen at once and saving the
 * choice only when it is confirmed. The nullable selected field drives everything: onCreate seeds
 * it from Prefs, each button tap replaces it, and applyLive and updateUi then derive the requested
 * orientation, the button tints and the confirm state from it. Confirming writes the value to
 * Prefs, opens SelectorActivity and closes this screen. Resume and pause report to AppState, and
 * each resume reapplies the immersive window mode.
 */
package br.com.melvilio.telaelevador.setup

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Button

import androidx.core.content.ContextCompat

import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.core.KioskUi
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.selector.SelectorActivity

/**
 * Tela de configuração: escolha da orientação de visualização.
 * A escolha altera a orientação com efeito imediato e só é salva
 * depois de confirmada.
 */
class OrientationActivity : Activity() {

    private lateinit var portraitButton: Button
    private lateinit var landscapeButton: Button
    private lateinit var confirmButton: Button
    /**
     * Null until a saved or tapped value exists; while it is null, confirm stays disabled and
     * rotation is left to the system.
     */
    private var selected: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orientation)
        portraitButton = findViewById(R.id.portraitButton)
        landscapeButton = findViewById(R.id.landscapeButton)
        confirmButton = findViewById(R.id.confirmButton)

        portraitButton.setOnClickListener { choose(Prefs.ORIENTATION_PORTRAIT) }
        landscapeButton.setOnClickListener { choose(Prefs.ORIENTATION_LANDSCAPE) }
        confirmButton.setOnClickListener { confirm() }

        // Parte da orientação já salva, realçando a escolha atual.
        selected = Prefs(this).orientation
        // Applying the saved value at start means a stored landscape choice rotates the screen
        // before any tap.
        applyLive()
        updateUi()
    }

    private fun choose(value: String) {
        selected = value
        applyLive()
        updateUi()
    }

    private fun applyLive() {
        // Any other value, null included, becomes UNSPECIFIED, which replaces any orientation
        // requested earlier.
        requestedOrientation = when (selected) {
            Prefs.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Prefs.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private fun updateUi() {
        confirmButton.isEnabled = selected != null
        tint(portraitButton, selected == Prefs.ORIENTATION_PORTRAIT)
        tint(landscapeButton, selected == Prefs.ORIENTATION_LANDSCAPE)
    }

    private fun tint(button: Button, active: Boolean) {
        val bg = if (active) R.color.accent else R.color.surface
        val fg = if (active) R.color.black else R.color.text_primary
        button.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, bg))
        button.setTextColor(ContextCompat.getColor(this, fg))
    }

    private fun confirm() {
        // This guard stops nothing from being saved, even though the button is already disabled
        // while selected is null.
        val value = selected ?: return
        Prefs(this).orientation = value
        startActivity(Intent(this, SelectorActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        AppState.onActivityResumed()
        KioskUi.applyImmersive(window)
    }

    override fun onPause() {
        AppState.onActivityPaused()
        super.onPause()
    }
}
