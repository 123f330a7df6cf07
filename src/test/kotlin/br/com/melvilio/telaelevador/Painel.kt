/*
 * Test helpers shared by the activity and update tests. painel serves a fresh temporary folder
 * over local HTTP and redirects the app's host to that server. until pumps the main looper while
 * background threads finish their work. trustApk gives the installed package and a given archive
 * path one identical signature, so signature comparisons between them succeed.
 */
package br.com.melvilio.telaelevador

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the panel server's stand-in (stubs/) on a free port with [files] in its folder and points the app at it. */
fun painel(vararg files: Pair<String, String>): Pair<HttpServer, Path> {
    // Every call gets a new folder. The folder is returned so tests can change its files while the
    // server is running.
    val folder = Files.createTempDirectory("painel")
    files.forEach { (name, text) -> Files.writeString(folder.resolve(name), text) }
    // Port 0 lets the OS pick a free port, which is then read back from server.address.
    val server = PainelServer.start(0, folder)
    // The property is overwritten on every call, so the most recently started server is the one in
    // effect.
    System.setProperty("telaelevador.host", "http://127.0.0.1:${server.address.port}")
    return server to folder
}

/** Runs the main looper, giving background work real time, until [done] holds (or 5 s pass). */
fun until(done: () -> Boolean) {
    // 250 rounds with a 20 ms sleep come to about five seconds. On timeout the function returns
    // silently, and the caller's next assertion is what fails.
    repeat(250) {
        // The looper runs before each check so callbacks posted by background threads have already
        // executed.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

/** Tells the host that the installed app and the archive at [apk] carry one same certificate. */
fun trustApk(apk: File) {
    val app = RuntimeEnvironment.getApplication()
    // The same signature serves as both the current and the past signing certificate of one
    // SigningInfo object.
    val signing = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(Signature("c0ffee")))
        shadowOf(it).setPastSigningCertificates(arrayOf(Signature("c0ffee")))
    }
    val pm = shadowOf(app.packageManager)
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
    // Archive info is registered for this exact path, so the code under test must open the file at
    // that same path for the signatures to match.
    pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing })
}
