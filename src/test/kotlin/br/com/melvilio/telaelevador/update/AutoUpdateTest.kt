/*
 * Tests the update flow against local panel servers. serve() places an optional version.json and
 * an APK file in a new server and records it so the @After method stops it. Because each serve()
 * redirects the host, AutoUpdate.check() always talks to the newest server. The tests cover the
 * kiosk offering and installing a newer build, which versions count as newer, rejected downloads,
 * and the five-minute install-pending window.
 */
package br.com.melvilio.telaelevador.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import br.com.melvilio.telaelevador.R
import br.com.melvilio.telaelevador.core.Config
import br.com.melvilio.telaelevador.kiosk.KioskActivity
import br.com.melvilio.telaelevador.painel
import br.com.melvilio.telaelevador.trustApk
import br.com.melvilio.telaelevador.until
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class AutoUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val updates = File(app.cacheDir, "updates")
    private val servers = ArrayList<com.sun.net.httpserver.HttpServer>()

    @After
    fun stop() = servers.forEach { it.stop(0) }

    /**
     * A null version leaves version.json out, which covers a server with no version file.
     */
    private fun serve(version: String?) = painel(
        *listOfNotNull(version?.let { "version.json" to it }, "tela-elevador.apk" to "APK bytes").toTypedArray(),
    ).also { servers += it.first }

    @Test
    fun kioskOffersNewerVersionAndInstallsIt() {
        serve("""{"versionCode":10,"versionName":"1.10"}""")
        // Trust is set before the kiosk starts, on the path where version 10 is downloaded, so the
        // fresh file passes the signature check.
        trustApk(File(updates, "tela-elevador-10.apk"))
        updates.mkdirs()
        // An older leftover APK, which the update is expected to delete.
        val old = File(updates, "tela-elevador-8.apk").apply { writeText("old") }
        val kiosk = Robolectric.buildActivity(
            KioskActivity::class.java,
            Intent(app, KioskActivity::class.java).putExtra(KioskActivity.EXTRA_SLUG, "torre-norte"),
        ).setup().get()
        val button = kiosk.findViewById<Button>(R.id.updateButton)
        // Looper time moves forward 60 s so delayed work the kiosk scheduled can run. until then
        // waits for the download thread to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        until { button.isShown }
        assertEquals(app.getString(R.string.update_ready, "1.10"), button.text)
        assertFalse(old.exists())

        button.performClick()
        // Without install permission, the first click opens the unknown-sources settings screen
        // instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        button.performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a FileProvider URI rather than a file path.
        assertEquals("${app.packageName}.fileprovider", installer.data?.authority)
    }

    @Test
    fun checkCountsOnlyNewerVersionsAndFallsBack() = runBlocking {
        serve("""{"versionCode":9,"versionName":"1.9"}""")
        // Version code 9 does not count as newer, and a file with no versionCode gives null as
        // well.
        assertNull(AutoUpdate.check())
        serve("""{"versionName":"2.0"}""")
        assertNull(AutoUpdate.check())
        serve("""{"versionCode":11}""")
        // With no versionName, the code is used as the name, so 11 becomes "11", and the APK URL
        // comes from Config.
        assertEquals(UpdateInfo(11, "11", Config.apkUrl), AutoUpdate.check())
        serve(null)
        assertNull(AutoUpdate.check())
    }

    @Test
    fun downloadRejectsShortBodyAndForeignSignature() = runBlocking {
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            // This server handles one connection. It declares 100 bytes, sends only the 5 bytes of
            // "short" and then closes.
            socket.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nshort".toByteArray()) }
        }
        assertNull(AutoUpdate.download(app, UpdateInfo(10, "1.10", "http://127.0.0.1:${socket.localPort}/x.apk")))
        socket.close()
        // list() returns null when the folder does not exist, which counts here as zero files.
        assertEquals(0, updates.list()?.size ?: 0)

        serve("""{"versionCode":10}""")
        // The APK served here was never trusted, so the signature check rejects it and the
        // downloaded file is removed.
        assertNull(AutoUpdate.download(app, AutoUpdate.check()!!))
        assertFalse(File(updates, "tela-elevador-10.apk").exists())
    }

    @Test
    fun installPendingIsClearedByKioskResumeAndLastsFiveMinutes() {
        val apk = File(updates.apply { mkdirs() }, "tela-elevador-10.apk").apply { writeText("apk") }
        trustApk(apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without install permission, install returns false and marks an install as pending.
        assertFalse(AutoUpdate.install(app, apk))
        assertTrue(AutoUpdate.isInstallPending())
        // Reaching resume in the kiosk clears the pending mark.
        Robolectric.buildActivity(KioskActivity::class.java).setup()
        assertFalse(AutoUpdate.isInstallPending())

        // The window runs on the wall clock, which Robolectric leaves real: its end is read instead.
        AutoUpdate.install(app, apk)
        // The field is read by reflection, and getLong(null) works because it is static.
        val until = AutoUpdate::class.java.getDeclaredField("installPendingUntil").apply { isAccessible = true }
        // Five minutes is 300 000 ms. The lower bound allows up to one second between the install
        // call and this read.
        assertTrue(until.getLong(null) - System.currentTimeMillis() in 299_000L..300_000L)
    }
}
