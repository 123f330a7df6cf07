/*
 * Holds a published version's code, name and APK download link.
 */
package br.com.melvilio.telaelevador.update

data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
