/*
 * Fetches the building list from the server as a JSON array on the IO dispatcher and turns it into
 * Predio objects. fetchPredios uses the override endpoint when it is set and rejects non-2xx
 * responses with an IOException. It then hands the body to parse, which skips entries that have no
 * slug. firstString and firstInt try each given key in order, so lowercase keys win over
 * PascalCase ones when both are present.
 */
package br.com.melvilio.telaelevador.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import br.com.melvilio.telaelevador.core.Config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente mínimo da API pública de prédios (HttpURLConnection, sem libs extras).
 * Aceita campos em minúsculas (slug/nome/cidade) ou em PascalCase (Slug/Nome/Cidade).
 */
object PredioApi {

    /** Override do endpoint; `null` = endpoint padrão. */
    @Volatile var endpointOverride: String? = null

    suspend fun fetchPredios(): List<Predio> = withContext(Dispatchers.IO) {
        val endpoint = endpointOverride ?: Config.prediosEndpoint
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // Any status outside 2xx, for example 404, becomes IOException("HTTP 404") before the
            // body is read.
            if (code !in 200..299) throw IOException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(JSONException::class)
    fun parse(body: String): List<Predio> {
        val arr = JSONArray(body)
        val out = ArrayList<Predio>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val slug = firstString(o, "slug", "Slug")
            // Entries whose slug is missing, null or blank are dropped, and a blank nome falls
            // back to the slug.
            if (slug.isBlank()) continue
            out.add(
                Predio(
                    id = firstInt(o, "id", "Id"),
                    slug = slug,
                    nome = firstString(o, "nome", "Nome").ifBlank { slug },
                    cidade = firstString(o, "cidade", "Cidade"),
                ),
            )
        }
        return out
    }

    private fun firstString(o: JSONObject, vararg keys: String): String {
        // A key present with a JSON null value is skipped, so {"slug":null,"Slug":"a"} yields "a".
        for (k in keys) if (o.has(k) && !o.isNull(k)) return o.optString(k)
        return ""
    }

    private fun firstInt(o: JSONObject, vararg keys: String): Int {
        for (k in keys) if (o.has(k) && !o.isNull(k)) return o.optInt(k)
        return 0
    }
}
