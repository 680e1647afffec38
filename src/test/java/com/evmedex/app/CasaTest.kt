/*
 * Drives the house tab against a test server through TesteComServidor's helpers. Setup goes
 * straight to the API, then the test taps the UI and checks both the screen and vm's Estado. The
 * cases cover the scoreboard and member editor, removing members including oneself, switching mode
 * and redistributing, the invite share chooser, and the calendar link with sign-out.
 */
package com.evmedex.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CasaTest : TesteComServidor() {
    @Test
    fun placarEEditorDeMembro() {
        criarCasa()
        outroMembro("Bia")
        // Louça runs every day, always with Ana, at 2 points each, which makes 7 × 2 = 14 points
        // for the week. Concluding today's one gives the 2 in "2/14 pt".
        tarefa("Louça", 7, fixoId = estado.euId, pontos = 2)
        api(vm.api.token, "POST", "/api/atribuicoes/${estado.atribuicoes.first { it.dia == estado.hoje }.id}/concluir")
        clicar("Casa")
        clicar("Redistribuir")
        tela.onNodeWithText("Ana (você)").assertExists()
        tela.onNodeWithText("2/14 pt").assertExists()
        tela.onNodeWithText("peso 1.0 · saldo +1.0").assertExists()
        tela.onNodeWithText("peso 1.0 · saldo -1.0").assertExists()
        clicar("Bia")
        dialogo("Peso").performTextReplacement("2")
        dialogo("Ausente até (AAAA-MM-DD)").performTextInput("2030-01-05")
        // Index 0 is the first nada chip in the dialog, which belongs to Monday's row.
        clicar(tela.onAllNodes(hasText("nada") and hasAnyAncestor(isDialog()))[0])
        clicar(dialogo("Salvar"))
        // The row lists weight, balance, absence and then each day that is not normal, in that
        // order.
        tela.onNodeWithText("peso 2.0 · saldo -1.3 · ausente até 2030-01-05 · menos tarefa seg (nada)").assertExists()
    }

    @Test
    fun removeOutroMembroEDepoisSaiDaCasa() {
        criarCasa()
        outroMembro("Bia")
        clicar("Casa")
        clicar("Redistribuir")
        clicar("Bia")
        clicar(dialogo("Remover da casa"))
        assertEquals(listOf("Ana"), estado.placar.map { it.nome })
        // Removing oneself acts as leaving: vm logs out and the welcome screen returns.
        clicar("Ana (você)")
        clicar(dialogo("Remover da casa"))
        assertFalse(vm.logado)
        tela.onNodeWithText("Criar casa").assertExists()
    }

    @Test
    fun modoERedistribuirMudamASemana() {
        criarCasa()
        outroMembro("Bia")
        val bia = api(vm.api.token, "GET", "/api/estado").getJSONArray("membros").getJSONObject(1).getInt("id")
        // Bia gets weight 3 and availability 1 on all seven days before the task exists, so the
        // first distribution already uses them.
        api(vm.api.token, "PUT", "/api/membros/$bia", JSONObject().put("peso", 3).put("ausenteAte", "").put("disponibilidade", JSONArray(List(7) { 1 })))
        tarefa("Louça", 7)
        // Por pontos, Bia (peso 3) fica com a maior parte.
        assertEquals(5, estado.atribuicoes.count { it.membroId == bia })
        clicar("Casa")
        clicar("Rodízio")
        assertEquals("rodizio", estado.modo)
        // In rodízio no two consecutive assignments share a member, checked pairwise over the list
        // order.
        assertTrue(estado.atribuicoes.zipWithNext().all { (a, b) -> a.membroId != b.membroId })
        val feita = estado.atribuicoes[3]
        api(vm.api.token, "POST", "/api/atribuicoes/${feita.id}/concluir")
        clicar("Redistribuir")
        // The done assignment comes through redistribution unchanged apart from feito, and it
        // stays the only one on its day.
        assertEquals(feita.copy(feito = true), estado.atribuicoes.single { it.dia == feita.dia })
        clicar("Por pontos")
        assertEquals("pontos", estado.modo)
    }

    @Test
    fun convidarAbreOSeletorComNomeECodigo() {
        criarCasa()
        clicar("Casa")
        clicar("Convidar")
        // Started activities are drained in order until one is the share chooser, skipping any
        // other intent started along the way.
        val iniciadas = generateSequence { shadowOf(tela.activity).nextStartedActivity }
        val seletor = iniciadas.first { it.action == Intent.ACTION_CHOOSER }
        // The shared text travels in the EXTRA_TEXT of the intent wrapped by the chooser.
        val texto = seletor.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto, "Casa Azul" in texto && estado.codigo in texto)
    }

    @Test
    fun linkDaAgendaESair() {
        criarCasa()
        clicar("Casa")
        // This section lies past the visible part of the lazy list, so it has to be scrolled into
        // composition before it can be clicked.
        rolarAte("Gerar link da agenda")
        clicar("Gerar link da agenda")
        assertTrue(estado.agendaUrl!!.startsWith(servidor.url))
        tela.onNodeWithText(estado.agendaUrl!!).assertExists()
        clicar("Desligar link")
        assertNull(estado.agendaUrl)
        rolarAte("Sair")
        clicar("Sair")
        tela.onNodeWithText("Criar casa").assertExists()
    }
}
