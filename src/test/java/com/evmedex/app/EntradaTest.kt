/*
 * Tests getting in. It covers creating a house, a second member joining by code, server errors
 * shown on the welcome screen, and the fall back to that screen when the server no longer knows
 * the stored token.
 */
package com.evmedex.app

import androidx.compose.ui.test.onNodeWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EntradaTest : TesteComServidor() {
    @Test
    fun criaCasaEOutroMembroEntraPeloCodigo() {
        criarCasa()
        // Once signed in, every tab title is present on the navigation bar.
        for (aba in Aba.entries) tela.onNodeWithText(aba.titulo).assertExists()
        assertEquals("Casa Azul", estado.casaNome)
        outroMembro("Bia")
        // Bia joins through the API, so the app sees her only after a refresh.
        atualizar()
        assertEquals(listOf("Ana", "Bia"), estado.membros.map { it.nome })
    }

    @Test
    fun nomeVazioECodigoDesconhecidoMostramOErroDoServidor() {
        // No name was typed, so the text shown is the server's own error.
        boasVindas("Criar casa", "Nome da casa" to "Casa Azul")
        tela.onNodeWithText("Informe seu nome").assertExists()
        boasVindas("Entrar", "Seu nome" to "Bia", "Código de convite" to "ZZZZZZ")
        tela.onNodeWithText("Código de convite não encontrado").assertExists()
        assertFalse(vm.logado)
    }

    @Test
    fun tokenQueOServidorNaoConheceVoltaParaAsBoasVindas() {
        // Ana cria a casa em outro celular; este entra como Bia, e Ana a remove.
        val ana = api(null, "POST", "/api/casas", JSONObject().put("nome", "Casa Azul").put("membroNome", "Ana")).getString("token")
        val codigo = api(ana, "GET", "/api/estado").getJSONObject("casa").getString("codigo")
        boasVindas("Entrar", "Seu nome" to "Bia", "Código de convite" to codigo)
        // estado.euId is Bia's id on this phone. Ana deletes that member with her own token, and
        // the next refresh logs this phone out.
        api(ana, "DELETE", "/api/membros/${estado.euId}")
        atualizar()
        assertFalse(vm.logado)
        tela.onNodeWithText("Criar casa").assertExists()
    }
}
