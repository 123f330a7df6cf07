package br.com.melvilio.telaelevador.core

import java.net.URI

/** Configuração central. */
object Config {

    /** Servidor do painel; a propriedade de sistema telaelevador.host aponta para outro. */
    val HOST: String
        get() = System.getProperty("telaelevador.host") ?: "https://painel.example"

    /** Lista de prédios (catálogo público da API). */
    val prediosEndpoint: String
        get() = "$HOST/api/predios"

    /** URL de exibição do prédio identificado por [slug]. */
    fun displayUrl(slug: String): String =
        "$HOST/${slug.trim().trim('/')}"

    // ---- Updater ----
    val versionUrl: String
        get() = "$HOST/app/version.json"
    val apkUrl: String
        get() = "$HOST/app/tela-elevador.apk"

    // ---- Watchdog / estado de erro ----
    /** Intervalo do watchdog. */
    const val WATCHDOG_INTERVAL_MS = 180_000L
    /** Intervalo para nova tentativa após erro. */
    const val ERROR_RETRY_MS = 8_000L
    /** Intervalo de checagem de update. */
    const val UPDATE_CHECK_MS = 60_000L

    /** Host extraído de [HOST]. */
    fun host(): String = URI(HOST).host ?: ""
}
