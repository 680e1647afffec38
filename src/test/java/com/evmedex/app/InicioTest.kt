/*
 * Opens the app on the welcome screen and checks that every bundled font loads and every R id
 * matches its compiled resource.
 */
package com.evmedex.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class InicioTest : TesteComServidor() {
    @Test
    fun abreNasBoasVindasComFontesEIds() {
        tela.onNodeWithText("Criar casa").assertExists()
        tela.onNodeWithText("Código de convite").assertExists()
        val res = tela.activity.resources
        // Each R.font field's id is read by reflection, and a null font fails with that field's
        // name.
        for (f in R.font::class.java.fields) assertNotNull(f.name, res.getFont(f.getInt(null)))
        // Cada id de R.java é o id do recurso compilado de mesmo nome.
        for (tipo in R::class.java.classes) for (f in tipo.fields) {
            assertEquals("${tipo.simpleName}/${f.name}", res.getIdentifier(f.name, tipo.simpleName, "com.evmedex.app"), f.getInt(null))
        }
    }
}
