/*
 * Runs SelectorActivity against a local panel server. One test lists a two-building catalogue
 * whose entries use both key casings and checks that a tap saves the choice and opens the kiosk.
 * The other walks through a missing catalogue, an empty one, and then a one-entry one, retrying in
 * between and checking the message shown at each stage. Because the catalogue loads off the main
 * thread, each check first waits with until.
 */
package br.com.melvilio.telaelevador.selector

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.kiosk.KioskActivity
import br.com.melvilio.telaelevador.painel
import br.com.melvilio.telaelevador.until
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectorActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsCatalogueAndOpensChosenBuilding() {
        val (server) = painel(
            "predios.json" to """[{"id":1,"slug":"torre-norte","nome":"Torre Norte","cidade":"São Paulo"},
                {"Id":2,"Slug":"edificio-aurora","Nome":"Edifício Aurora","Cidade":"Curitiba"}]""",
        )
        val activity = Robolectric.buildActivity(SelectorActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.predioList)
        // Waiting for position 1 to be bound means both entries have arrived.
        until { list.findViewHolderForAdapterPosition(1) != null }
        // The server is stopped once the data is on screen; the assertions after this need no
        // network.
        server.stop(0)
        val item = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Curitiba", item.findViewById<TextView>(R.id.predioCidade).text)
        // The grid's column count comes from the selector_span integer resource.
        assertEquals(app.resources.getInteger(R.integer.selector_span), (list.layoutManager as GridLayoutManager).spanCount)

        item.performClick()
        assertEquals("edificio-aurora", Prefs(app).selectedSlug)
        assertEquals("Edifício Aurora", Prefs(app).selectedNome)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(KioskActivity::class.java.name, next.component?.className)
        assertEquals("edificio-aurora", next.getStringExtra(KioskActivity.EXTRA_SLUG))
    }

    @Test
    fun failureAndEmptyCatalogueShowMessageAndRetryLoadsAgain() {
        // The folder starts with no predios.json, so the first load fails.
        val (server, folder) = painel()
        val activity = Robolectric.buildActivity(SelectorActivity::class.java).setup().get()
        val message = activity.findViewById<TextView>(R.id.errorMessage)
        val list = activity.findViewById<RecyclerView>(R.id.predioList)
        until { message.isShown }
        assertEquals(app.getString(R.string.selector_error), message.text)

        // The server serves the folder as it is at the time of each request, so rewriting the file
        // changes what the retry receives.
        Files.writeString(folder.resolve("predios.json"), "[]")
        activity.findViewById<View>(R.id.retryButton).performClick()
        until { message.text == app.getString(R.string.selector_empty) }
        assertEquals(app.getString(R.string.selector_empty), message.text)

        // An entry with only a slug is still listed, as the parse test also shows.
        Files.writeString(folder.resolve("predios.json"), """[{"slug":"torre-norte"}]""")
        activity.findViewById<View>(R.id.retryButton).performClick()
        until { list.findViewHolderForAdapterPosition(0) != null }
        server.stop(0)
        // The error box hides once the list has entries.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorBox).visibility)
        assertEquals(1, list.adapter!!.itemCount)
    }
}
