/*
 * Checks where MainActivity sends a start, depending on saved preferences and notification access.
 * Only create() is driven, so each test sees the activities started from onCreate, collected in
 * start order. It also checks the side effects of a start with a saved building: the watchdog
 * service is started, do-not-disturb is set, and the notification-access prompt appears on the
 * first launch only.
 */
package br.com.melvilio.telaelevador

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import br.com.melvilio.telaelevador.core.Prefs
import br.com.melvilio.telaelevador.kiosk.KioskActivity
import br.com.melvilio.telaelevador.selector.SelectorActivity
import br.com.melvilio.telaelevador.setup.OrientationActivity
import br.com.melvilio.telaelevador.watchdog.NotificationSilencerService
import br.com.melvilio.telaelevador.watchdog.WatchdogService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun start(): List<Intent> {
        Robolectric.buildActivity(MainActivity::class.java).create()
        // Robolectric hands back the most recent start first, so the list is reversed into start
        // order.
        return generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
    }

    @Test
    fun freshInstallOpensOrientationScreen() {
        // Every test starts with empty preferences, so nothing is saved here.
        assertEquals(listOf(OrientationActivity::class.java.name), start().map { it.component?.className })
    }

    @Test
    fun savedBuildingOpensKioskAndAsksForNotificationAccessOnce() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Policy access is granted so that applyDndIfPermitted can actually change the filter,
        // which is asserted below.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        prefs.orientation = Prefs.ORIENTATION_LANDSCAPE
        prefs.selectedSlug = "torre-norte"

        val first = start()
        assertEquals(KioskActivity::class.java.name, first[0].component?.className)
        assertEquals("torre-norte", first[0].getStringExtra(KioskActivity.EXTRA_SLUG))
        // The listener is not enabled in this test, so the second start is the notification-access
        // settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, first[1].action)
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)

        // A second launch with the same preferences opens only the kiosk, which shows the prompt
        // is asked for once across launches.
        assertEquals(listOf(KioskActivity::class.java.name), start().map { it.component?.className })
    }

    @Test
    fun noPromptWhenNotificationAccessIsOn() {
        val listener = ComponentName(app, NotificationSilencerService::class.java).flattenToString()
        // Writing the silencer's flattened name into the secure setting makes
        // isNotificationListenerEnabled return true, so no prompt follows.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        prefs.orientation = Prefs.ORIENTATION_PORTRAIT
        prefs.selectedSlug = "torre-norte"
        assertEquals(listOf(KioskActivity::class.java.name), start().map { it.component?.className })
    }

    @Test
    fun noBuildingOpensSelector() {
        // An orientation is saved but no building slug is.
        prefs.orientation = Prefs.ORIENTATION_PORTRAIT
        assertEquals(listOf(SelectorActivity::class.java.name), start().map { it.component?.className })
    }
}
