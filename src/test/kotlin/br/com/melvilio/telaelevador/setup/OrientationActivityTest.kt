/*
 * Checks the orientation setup screen. Continue is disabled until a choice is made. Picking a side
 * applies it at once and highlights that button in the accent color, but saves nothing. Only
 * Continue saves the choice, opens the selector and finishes the screen.
 */
package br.com.melvilio.telaelevador.setup

import android.content.pm.ActivityInfo
import android.widget.Button
import androidx.core.content.ContextCompat
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.selector.SelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrientationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun choiceAppliesLiveAndContinueSavesIt() {
        val activity = Robolectric.buildActivity(OrientationActivity::class.java).setup().get()
        val confirm = activity.findViewById<Button>(R.id.confirmButton)
        assertFalse(confirm.isEnabled)
        // Clicking the disabled button saves nothing and starts nothing.
        confirm.performClick()
        assertNull(Prefs(app).orientation)
        assertNull(shadowOf(app).nextStartedActivity)

        val landscape = activity.findViewById<Button>(R.id.landscapeButton)
        landscape.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The chosen button is tinted with the accent color.
        assertEquals(ContextCompat.getColor(app, R.color.accent), landscape.backgroundTintList!!.defaultColor)
        assertNull(Prefs(app).orientation)
        assertTrue(confirm.isEnabled)

        // The saved value and the selector start both appear only after this click.
        confirm.performClick()
        assertEquals(Prefs.ORIENTATION_LANDSCAPE, Prefs(app).orientation)
        assertEquals(SelectorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
