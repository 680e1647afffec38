/*
 * Exercises the Tarefas tab. It creates, edits and removes a task through its dialog, and checks
 * that the star and avoid buttons set a preference level. It also creates, edits and removes a
 * rule. Results are checked in the list text and in the state the view model holds after the
 * server replies.
 */
package com.evmedex.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TarefasTest : TesteComServidor() {
    @Test
    fun criaEditaERemoveTarefa() {
        criarCasa()
        // A weekly rule on day 2, which the app shows as qua, created through the API and loaded
        // with atualizar.
        api(vm.api.token, "POST", "/api/condicoes", JSONObject().put("nome", "Feira").put("tipo", "semanal").put("dias", JSONArray(listOf(2))))
        atualizar()
        clicar("Tarefas")
        clicar("Nova tarefa")
        // Saving with an empty name shows the validation message instead of creating the task.
        clicar(dialogo("Salvar"))
        tela.onNodeWithText("Informe o nome da tarefa").assertExists()
        clicar("Nova tarefa")
        dialogo("Nome").performTextInput("Lixo")
        dialogo("Pontos").performTextReplacement("3")
        dialogo("Vezes por semana (1 a 7)").performTextReplacement("2")
        clicar(dialogo("Ana"))
        clicar(dialogo("Feira"))
        dialogo("Horário (HH:MM)").performTextInput("19:30")
        clicar(dialogo("Salvar"))
        // The list line joins points, times per week, time, fixed member and rule days: Ana chosen
        // as fixed member, and Feira giving qua.
        tela.onNodeWithText("3 pt · 2x/sem · às 19:30 · sempre Ana · qua").assertExists()
        clicar("Lixo")
        dialogo("Pontos").performTextReplacement("5")
        clicar(dialogo("Salvar"))
        tela.onNodeWithText("5 pt · 2x/sem · às 19:30 · sempre Ana · qua").assertExists()
        clicar("Lixo")
        clicar(dialogo("Remover"))
        tela.onNodeWithText("Lixo").assertDoesNotExist()
        assertTrue(estado.tarefas.isEmpty())
    }

    @Test
    fun estrelaEEvitarSeguemNoEstado() {
        criarCasa()
        tarefa("Lixo", 1)
        clicar("Tarefas")
        clicar(tela.onNodeWithContentDescription("preferência"))
        // The star sets preference level 1 for the task, and avoid replaces it with level 2.
        assertEquals(mapOf(estado.tarefas[0].id to 1), estado.preferencias)
        clicar(tela.onNodeWithContentDescription("evita"))
        assertEquals(mapOf(estado.tarefas[0].id to 2), estado.preferencias)
    }

    @Test
    fun criaEditaERemoveRegra() {
        criarCasa()
        clicar("Tarefas")
        clicar("Nova regra")
        dialogo("Nome").performTextInput("Feira")
        clicar(dialogo("qua"))
        clicar(dialogo("Salvar"))
        tela.onNodeWithText("qua").assertExists()
        clicar("Feira")
        // Adding sex and switching to quinzenal with a reference week makes the days [2, 4],
        // labelled "qua, sex (quinzenal)".
        clicar(dialogo("sex"))
        clicar(dialogo("quinzenal"))
        dialogo("Semana de referência (AAAA-MM-DD)").performTextInput("2026-12-07")
        clicar(dialogo("Salvar"))
        tela.onNodeWithText("qua, sex (quinzenal)").assertExists()
        assertEquals(Condicao(estado.condicoes[0].id, "Feira", "quinzenal", "2026-12-07", listOf(2, 4)), estado.condicoes.single())
        clicar("Feira")
        clicar(dialogo("Remover"))
        assertTrue(estado.condicoes.isEmpty())
    }
}
