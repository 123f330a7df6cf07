package br.com.melvilio.telaelevador.core

import java.net.URI

/**
 * Política de navegação do WebView: só o host alvo é permitido,
 * bloqueando /master, /preview e caminhos terminados em /admin.
 */
object UrlPolicy {
    fun isAllowedNavigation(targetHost: String, url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        if (!host.equals(targetHost, ignoreCase = true)) return false

        val path = (uri.path ?: "").lowercase().trimEnd('/')
        if (path == "/master" || path.startsWith("/master/")) return false
        if (path == "/preview" || path.startsWith("/preview/")) return false
        if (path.endsWith("/admin")) return false
        return true
    }
}
