/*
 * Checks PredioApi.parse: keys are read in both capitalized and lowercase form, and entries
 * without a slug are dropped. When the name is missing, the slug is used in its place: entry 9
 * becomes Predio(9, "ipe", "ipe", "Recife"), while entry 8 is skipped.
 */
package br.com.melvilio.telaelevador.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PredioApiTest {
    @Test
    fun parseReadsBothCasesSkipsEntriesWithoutSlugAndFallsBackToSlug() {
        val predios = PredioApi.parse(
            """[{"Id":7,"Slug":"aurora","Nome":"Aurora","Cidade":"Curitiba"},
                {"id":8,"nome":"Sem slug"},
                {"id":9,"slug":"ipe","cidade":"Recife"}]""",
        )
        assertEquals(listOf(Predio(7, "aurora", "Aurora", "Curitiba"), Predio(9, "ipe", "ipe", "Recife")), predios)
    }
}
