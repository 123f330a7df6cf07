/*
 * Robolectric tests for the kiosk watchdog. A foreground service and a self-rescheduling
 * three-minute alarm bring MainActivity back, but only while no activity is resumed and no update
 * install is pending. Boot broadcasts start the service, the alarm and the app. The notification
 * listener cancels notifications from other packages, and Do Not Disturb is applied only once
 * policy access is granted. The tests share the process-wide AppState and AutoUpdate install flag,
 * and they read launches through started(), which consumes the shadow's queue of started
 * activities.
 */
package br.com.melvilio.telaelevador.watchdog

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import br.com.melvilio.telaelevador.MainActivity
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.AppState
import br.com.melvilio.telaelevador.core.KioskUi
import br.com.melvilio.telaelevador.setup.OrientationActivity
import br.com.melvilio.telaelevador.trustApk
import br.com.melvilio.telaelevador.update.AutoUpdate
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current AlarmManager instead of holding one.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun background() {
        // AppState and the install flag are process-wide: screens of earlier tests may still count.
        while (AppState.isAppInForeground()) AppState.onActivityPaused()
        AutoUpdate.clearInstallPending()
    }

    /**
     * Pulls started activities until the shadow returns null, so each call drains the queue. Later
     * calls see only launches made since the previous call, and calling it just to clear the queue
     * is also valid.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun serviceRunsInForegroundAndRelaunchesFromBackgroundEveryThreeMinutes() {
        val controller = Robolectric.buildService(WatchdogService::class.java).create()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.watchdog_notification), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_launcher, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = nm.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.watchdog_channel), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)
        // A null intent still returns START_STICKY, so the system restarts the service after
        // killing it.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        // Advances the main looper by three minutes of virtual time. With no activity resumed,
        // this single tick launches MainActivity once.
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(listOf(MainActivity::class.java.name), started())
        // setup() drives OrientationActivity through resume, so AppState counts the app as in the
        // foreground and the next tick launches nothing.
        Robolectric.buildActivity(OrientationActivity::class.java).setup()
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun alarmFiresThreeMinutesAheadAndChainsItself() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        WatchdogAlarm.schedule(app)
        val first = alarms.scheduledAlarms.single()
        // The trigger time minus 180000 ms must lie between the clock readings taken before and
        // after scheduling. For example, before = 1000 and after = 1005 require a trigger time of
        // 181000 to 181005.
        assertTrue(first.triggerAtMs - 180_000L in before..System.currentTimeMillis())
        assertTrue(first.isAllowWhileIdle)

        // Firing starts WatchdogService and relaunches MainActivity. It must also schedule the
        // next alarm, otherwise the count below would be zero.
        alarms.fireAlarm(first)
        looper.idle()
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(listOf(MainActivity::class.java.name), started())
        // Exactly one alarm remains, so the fired alarm is replaced by its successor and not
        // stacked with it.
        assertEquals(1, alarms.scheduledAlarms.size)

        // When exact alarms are not permitted, the alarm is scheduled without allow-while-idle.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        WatchdogAlarm.schedule(app)
        assertFalse(alarms.scheduledAlarms.single().isAllowWhileIdle)
    }

    @Test
    fun receiverRelaunchesOnlyFromBackgroundWithNoInstallPending() {
        val receiver = WatchdogReceiver()
        AppState.onActivityResumed()
        receiver.onReceive(app, Intent())
        assertEquals(emptyList<String>(), started())
        AppState.onActivityPaused()

        val apk = File(app.cacheDir, "updates/tela-elevador-10.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        trustApk(apk)
        // Denying unknown-source installs makes the install request stay pending, which keeps the
        // flag set for the receiver.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        AutoUpdate.install(app, apk)
        // Drains whatever the install attempt launched, so the next assertion sees only the
        // receiver's launches.
        started()
        receiver.onReceive(app, Intent())
        assertEquals(emptyList<String>(), started())

        // Only after the pending flag is cleared does the receiver relaunch MainActivity.
        AutoUpdate.clearInstallPending()
        receiver.onReceive(app, Intent())
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun bootStartsServiceAlarmAndAppOnlyForBootActions() {
        val actions = listOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
        for (action in actions) {
            BootReceiver().onReceive(app, Intent(action))
            // The action is the assertion message, so a failure names the broadcast that broke.
            assertEquals(action, WatchdogService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
            assertEquals(action, listOf(MainActivity::class.java.name), started())
        }
        // Three boot broadcasts leave a single alarm, so scheduling again replaces the earlier
        // alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        // A non-boot action starts neither the service nor the app.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun silencerCancelsOtherAppsNotificationsOnly() {
        val service = Robolectric.buildService(NotificationSilencerService::class.java).create().get()
        val shadow = shadowOf(service)
        val notification = Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_launcher).build()
        shadow.addActiveNotification("com.outro.app", 1, notification)
        shadow.addActiveNotification(app.packageName, 2, notification)
        // Connecting the listener cancels notifications already active from other packages and
        // keeps the app's own.
        service.onListenerConnected()
        assertEquals(listOf(app.packageName), service.activeNotifications.map { it.packageName })

        shadow.addActiveNotification("com.outro.app", 3, notification)
        // A notification posted after connection is cancelled the same way.
        service.onNotificationPosted(service.activeNotifications.first { it.packageName != app.packageName })
        assertEquals(listOf(app.packageName), service.activeNotifications.map { it.packageName })
    }

    @Test
    fun doNotDisturbOnlyWithPolicyAccess() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        KioskUi.applyDndIfPermitted(app)
        // Without policy access the filter stays at ALL, so applyDndIfPermitted changes nothing.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        KioskUi.applyDndIfPermitted(app)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
    }
}
