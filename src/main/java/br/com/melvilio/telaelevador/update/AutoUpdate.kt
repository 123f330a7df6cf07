package br.com.melvilio.telaelevador.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import br.com.melvilio.telaelevador.core.Config

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Atualização automática direto pelo app: lê um arquivo JSON com a versão
 * e o link publicados, baixa o APK (reutiliza o APK já baixado, se existir)
 * e abre a tela de instalação do sistema.
 */
object AutoUpdate {
    /** Indica que algo ficou pendente para o usuário concluir (instalar o APK baixado
     *  ou liberar a instalação de fontes desconhecidas) enquanto saía para a tela do
     *  sistema. Fica ligado por um tempo e só é zerado por clearInstallPending().
     */
    @Volatile
    private var installPendingUntil = 0L
    /**
     * 5 × 60 000 ms = 300 000 ms, counted from the last time a system screen was opened.
     */
    private const val INSTALL_PENDING_MS = 5 * 60_000L

    /**
     * The flag is time-based: once the window passes, this reads false even without
     * clearInstallPending().
     */
    fun isInstallPending(): Boolean = System.currentTimeMillis() < installPendingUntil

    fun clearInstallPending() {
        installPendingUntil = 0L
    }

    private fun markInstallPending() {
        installPendingUntil = System.currentTimeMillis() + INSTALL_PENDING_MS
    }

    /** Consulta a versão publicada. Retorna null se não há versão mais nova ou em falha. */
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(Config.versionUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            // A non-2xx answer counts as "no update", the same as a failure.
            if (conn.responseCode !in 200..299) return@withContext null
            val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            // A missing or non-integer versionCode gives -1, which the check below discards.
            val code = json.optInt("versionCode", -1)
            // Só interessa uma versão mais nova que a instalada (9).
            if (code <= 9) return@withContext null
            UpdateInfo(
                versionCode = code,
                versionName = json.optString("versionName", code.toString()),
                url = json.optString("url").ifBlank { Config.apkUrl },
            )
        } catch (e: Exception) {
            // A network or JSON error returns null, which callers cannot tell apart from "no
            // update".
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Caminho do APK já baixado para esta versão, se existir, não estiver vazio e for deste app. */
    fun cachedApk(context: Context, versionCode: Int): File? =
        apkFile(context, versionCode).takeIf { it.exists() && it.length() > 0 && isSignedByThisApp(context, it) }

    /** Baixa o APK da versão (pula o download se já estiver em cache). Volta null em falha. */
    suspend fun download(context: Context, info: UpdateInfo): File? = withContext(Dispatchers.IO) {
        // Reuses the cached file only if it passes the same checks as cachedApk(), signature
        // included.
        cachedApk(context, info.versionCode)?.let { return@withContext it }
        val target = apkFile(context, info.versionCode)
        // Downloading into a ".part" file means a half-written file never sits under the name
        // cachedApk() looks for.
        val temp = File(target.parentFile, "${target.name}.part")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
            }
            if (conn.responseCode !in 200..299) return@withContext null
            // This is -1 when the server sends no length. Then only the non-empty check below
            // applies.
            val expected = conn.contentLengthLong
            temp.delete()
            conn.inputStream.use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
            if (temp.length() <= 0 || (expected > 0 && temp.length() != expected)) {
                temp.delete()
                return@withContext null
            }
            // The old file is removed first because renameTo onto an existing file can fail,
            // depending on the platform.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.delete()
                return@withContext null
            }
            if (!isSignedByThisApp(context, target)) {
                target.delete()
                return@withContext null
            }
            // Only after a verified APK is in place are other versions and leftover files in the
            // folder deleted.
            cleanup(context, info.versionCode)
            target
        } catch (e: Exception) {
            temp.delete()
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Abre a tela nativa de instalação do APK. Sem permissão para instalar de
     * fontes desconhecidas, abre as configurações do sistema e retorna false.
     */
    fun install(context: Context, apk: File): Boolean {
        // Checked again here, so install() never opens the installer for a file that fails the
        // signature check.
        if (!isSignedByThisApp(context, apk)) {
            apk.delete()
            return false
        }
        if (!canInstall(context)) {
            openUnknownSourcesSettings(context)
            return false
        }
        return runCatching {
            // The authority must equal the one the FileProvider is registered under. Otherwise
            // this throws and install returns false.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Marked only after startActivity returns. If it throws, this is skipped and the
            // result is false.
            markInstallPending()
        }.isSuccess
    }

    /** Confere se o APK é deste mesmo pacote e assinado pelo mesmo certificado do app instalado. */
    @Suppress("DEPRECATION")
    private fun isSignedByThisApp(context: Context, apk: File): Boolean = runCatching {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apk.path, flags)
                ?.takeIf { it.packageName == context.packageName }
            val archiveSigning = archive?.signingInfo ?: return@runCatching false
            val installed = pm.getPackageInfo(context.packageName, flags)
                .signingInfo?.apkContentsSigners.orEmpty().toSet()
            // With several signers, the current signers are compared. With one, its certificate
            // history is used. Every installed signer must appear among the candidates.
            val candidates = if (archiveSigning.hasMultipleSigners()) archiveSigning.apkContentsSigners
            else archiveSigning.signingCertificateHistory
            installed.isNotEmpty() && candidates.orEmpty().toSet().containsAll(installed)
        } else {
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apk.path, flags)
                ?.takeIf { it.packageName == context.packageName } ?: return@runCatching false
            val installed = pm.getPackageInfo(context.packageName, flags).signatures.orEmpty().toSet()
            // Before P, the two signature sets must be exactly equal.
            installed.isNotEmpty() && archive.signatures.orEmpty().toSet() == installed
        }
    }.getOrDefault(false)

    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Abre a liberação de fontes desconhecidas deste app; se não der, as configurações gerais. */
    private fun openUnknownSourcesSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the per-app screen cannot open, this falls through to the general settings
            // screen.
            if (runCatching { context.startActivity(intent) }.isSuccess) {
                markInstallPending()
                return
            }
        }
        val opened = runCatching {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        if (opened) {
            markInstallPending()
        }
    }

    private fun apkFile(context: Context, versionCode: Int) =
        File(updateDir(context), "tela-elevador-$versionCode.apk")

    private fun updateDir(context: Context) =
        File(context.cacheDir, "updates").apply { mkdirs() }

    private fun cleanup(context: Context, keepVersionCode: Int) {
        val keep = "tela-elevador-$keepVersionCode.apk"
        // listFiles() returns null on an I/O error. Then nothing is deleted.
        updateDir(context).listFiles()?.forEach { if (it.name != keep) it.delete() }
    }
}
