package br.com.melvilio.telaelevador.data

/** Prédio disponível no kiosk ([slug] alimenta a URL /{slug}). */
data class Predio(
    val id: Int,
    val slug: String,
    val nome: String,
    val cidade: String,
)
