/*
 * Checks that Prefs values live in shared storage rather than in one instance: a second Prefs sees
 * what the first wrote. clearSelection drops the building slug and name but keeps the orientation
 * and the notification-prompt flag.
 */
package br.com.melvilio.telaelevador.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun keepsChoicesAcrossInstancesAndClearSelectionForgetsOnlyTheBuilding() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply {
            selectedSlug = "torre-norte"
            selectedNome = "Torre Norte"
            orientation = Prefs.ORIENTATION_PORTRAIT
            notifAccessPrompted = true
        }
        val again = Prefs(app)
        assertEquals("torre-norte", again.selectedSlug)
        assertEquals("Torre Norte", again.selectedNome)

        again.clearSelection()
        // Each assertion reads through a new instance, so it reflects what was stored rather than
        // a cached field.
        assertNull(Prefs(app).selectedSlug)
        assertNull(Prefs(app).selectedNome)
        assertEquals(Prefs.ORIENTATION_PORTRAIT, Prefs(app).orientation)
        assertTrue(Prefs(app).notifAccessPrompted)
    }
}
