/*
 * Loads the building list from PredioApi and shows exactly one of three states: a progress
 * spinner, an error box with a retry button, or a grid of buildings. load drives the flow: it
 * switches to loading, fetches in lifecycleScope, and then chooses the error or the list based on
 * the result. Choosing a building saves its slug and name in Prefs, starts KioskActivity with the
 * slug, and closes this screen. AppState is told about each resume and pause.
 */
package br.com.melvilio.telaelevador.selector

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.core.KioskUi
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.data.Predio
import br.com.melvilio.telaelevador.data.PredioApi
import br.com.melvilio.telaelevador.kiosk.KioskActivity
import kotlinx.coroutines.launch

/**
 * Seletor de prédio: lista os prédios e, ao escolher, abre o prédio no kiosk.
 *
 * D-pad: o foco cai no primeiro prédio ao abrir.
 *
 * Sempre mostra a lista (não há click automático). Lista vazia/erro: mostra o erro com
 * um botão Tentar novamente, que recebe o foco para navegação por D-pad.
 */
class SelectorActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var errorBox: View
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    /**
     * The method reference is taken at construction, but it only runs on a tap, after onCreate has
     * set up the views.
     */
    private val adapter = PredioAdapter(::onPredioSelected)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KioskUi.applyOrientation(this)
        setContentView(R.layout.activity_selector)

        recycler = findViewById(R.id.predioList)
        progress = findViewById(R.id.progress)
        errorBox = findViewById(R.id.errorBox)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)

        // The column count comes from a resource, so it can vary with the screen configuration.
        val span = resources.getInteger(R.integer.selector_span)
        recycler.layoutManager = GridLayoutManager(this, span)
        recycler.adapter = adapter

        retryButton.setOnClickListener { load() }

        load()
    }

    override fun onResume() {
        super.onResume()
        AppState.onActivityResumed()
        KioskUi.applyImmersive(window)
    }

    private fun load() {
        showLoading()
        // lifecycleScope cancels the fetch when the activity is destroyed, so the view updates do
        // not run afterwards.
        lifecycleScope.launch {
            val result = runCatching { PredioApi.fetchPredios() }
            result.onSuccess { predios ->
                if (predios.isEmpty()) showError(getString(R.string.selector_empty))
                else showList(predios)
            }
            // Any exception from fetchPredios ends up here with one generic message, and the cause
            // is not shown.
            result.onFailure { showError(getString(R.string.selector_error)) }
        }
    }

    private fun showLoading() {
        progress.visibility = View.VISIBLE
        errorBox.visibility = View.GONE
        recycler.visibility = View.GONE
    }

    private fun showError(message: String) {
        progress.visibility = View.GONE
        recycler.visibility = View.GONE
        errorBox.visibility = View.VISIBLE
        errorMessage.text = message
        // Focus moves to the retry button so a D-pad user can press it straight away.
        retryButton.requestFocus()
    }

    private fun showList(predios: List<Predio>) {
        progress.visibility = View.GONE
        errorBox.visibility = View.GONE
        recycler.visibility = View.VISIBLE
        adapter.submit(predios)
        // Foco inicial na PRIMEIRA célula ao abrir (navegação por TV via D-pad). O post
        // roda após o layout do RecyclerView aplicar; findViewByPosition devolve null com
        // segurança se a célula ainda não estiver viva.
        recycler.post {
            recycler.layoutManager?.findViewByPosition(0)?.requestFocus()
        }
    }

    /** Prédio escolhido: persiste o slug+nome como seleção padrão e abre o kiosk dele. */
    internal fun onPredioSelected(predio: Predio) {
        val prefs = Prefs(this)
        // The choice is saved before KioskActivity starts and this activity finishes.
        prefs.selectedSlug = predio.slug
        prefs.selectedNome = predio.nome

        startActivity(
            Intent(this, KioskActivity::class.java)
                .putExtra(KioskActivity.EXTRA_SLUG, predio.slug)
        )
        finish() // não mantém o seletor no back-stack
    }

    override fun onPause() {
        // AppState is notified before super.onPause, mirroring onResume, where it is notified
        // after super.
        AppState.onActivityPaused()
        super.onPause()
    }
}
