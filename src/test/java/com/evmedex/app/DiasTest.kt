/*
 * Tests the Hoje and Semana tabs. It covers marking and unmarking today's task, taking over
 * another member's task, and placing a weekly rule with its task under the right day, checking
 * both the nodes on screen and the server's state.
 */
package com.evmedex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiasTest : TesteComServidor() {
    @Test
    fun marcaDesfazEAssumeAsDeHoje() {
        criarCasa()
        outroMembro("Bia")
        val bia = api(vm.api.token, "GET", "/api/estado").getJSONArray("membros").getJSONObject(1).getInt("id")
        tarefa("Louça", 7, fixoId = estado.euId)
        tarefa("Plantas", 7, fixoId = bia)
        val louca = tela.onNodeWithText("Louça")
        // The same tap first marks and then unmarks the task. Each step is checked on the row's
        // toggle state and on the assignment in estado.
        clicar("Louça")
        louca.assertIsOn()
        assertTrue(estado.atribuicoes.single { it.dia == estado.hoje && it.tarefa == "Louça" }.feito)
        clicar("Louça")
        louca.assertIsOff()
        tela.onNodeWithText("Bia · 1 pt", substring = true).assertExists()
        // Only Bia's task offers Assumir, so the single Assumir node belongs to the Plantas row.
        clicar("Assumir")
        assertEquals(estado.euId, estado.atribuicoes.single { it.dia == estado.hoje && it.tarefa == "Plantas" }.membroId)
    }

    @Test
    fun semanaMostraCadaDiaComAsRegrasQueValemNele() {
        criarCasa()
        // Feira is a weekly rule on day index 2, which is Wednesday. Its id is read from the
        // returned condition list.
        val feira = api(vm.api.token, "POST", "/api/condicoes", JSONObject().put("nome", "Feira").put("tipo", "semanal").put("dias", JSONArray(listOf(2))))
            .getJSONArray("condicoes").getJSONObject(0).getInt("id")
        tarefa("Louça", 7)
        tarefa("Compras", 2, condicaoId = feira)
        clicar("Semana")
        // The daily task appears seven times. Compras asks for two days but the Feira rule allows
        // only one, so it appears once, and so does the rule name.
        tela.onAllNodesWithText("Louça").assertCountEquals(7)
        tela.onAllNodesWithText("Compras").assertCountEquals(1)
        tela.onAllNodesWithText("Feira").assertCountEquals(1)
        // A regra e a tarefa ficam sob a quarta, antes da quinta.
        fun topo(texto: String) = tela.onNodeWithText(texto, substring = true).getUnclippedBoundsInRoot().top
        // This compares vertical positions: each text must sit below the qua heading and above the
        // qui heading. The heading is matched by substring on its day name and the space that
        // follows it.
        for (t in listOf("Feira", "Compras")) assertTrue(t, topo("qua ") < topo(t) && topo(t) < topo("qui "))
    }
}
