/*
 * Wraps one private SharedPreferences file that holds the chosen building slug and name, the
 * screen orientation, and whether the notification prompt was already shown. Each setter writes
 * with apply, so a later read in the same process sees the new value at once, while the write to
 * disk may finish later.
 */
package br.com.melvilio.telaelevador.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferências do kiosk: prédio selecionado e orientação da tela.
 */
class Prefs(context: Context) {

    /**
     * Uses the application context, so holding a Prefs instance does not keep an Activity alive.
     */
    private val sp =
        context.applicationContext.getSharedPreferences("tela_elevador", Context.MODE_PRIVATE)

    var selectedSlug: String?
        get() = sp.getString(KEY_SLUG, null)
        set(value) = sp.edit().apply {
            // A null or blank value removes the key, so the getter then returns null rather than
            // an empty string.
            if (value.isNullOrBlank()) remove(KEY_SLUG) else putString(KEY_SLUG, value)
        }.apply()

    var selectedNome: String?
        get() = sp.getString(KEY_NOME, null)
        set(value) = sp.edit().apply {
            if (value.isNullOrBlank()) remove(KEY_NOME) else putString(KEY_NOME, value)
        }.apply()

    var orientation: String?
        get() = sp.getString(KEY_ORIENTATION, null)
        set(value) = sp.edit().apply {
            if (value.isNullOrBlank()) remove(KEY_ORIENTATION) else putString(KEY_ORIENTATION, value)
        }.apply()

    /** Se o convite para liberar o acesso às notificações já foi mostrado. */
    var notifAccessPrompted: Boolean
        get() = sp.getBoolean(KEY_NOTIF_PROMPTED, false)
        set(value) = sp.edit().putBoolean(KEY_NOTIF_PROMPTED, value).apply()

    /** Esquece o prédio atual. */
    fun clearSelection() = sp.edit().remove(KEY_SLUG).remove(KEY_NOME).apply()

    companion object {
        private const val KEY_SLUG = "selected_slug"
        private const val KEY_NOME = "selected_nome"
        private const val KEY_ORIENTATION = "orientation"
        private const val KEY_NOTIF_PROMPTED = "notif_access_prompted"

        // These are the values meant for orientation, but the setter itself accepts any non-blank
        // string.
        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_PORTRAIT = "portrait"
    }
}
