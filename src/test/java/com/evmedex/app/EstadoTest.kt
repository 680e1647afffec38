/*
 * Checks that paraEstado turns the server's state JSON into typed fields. The first test fills
 * every field and compares whole objects, while the second omits or nulls the optional fields to
 * pin their defaults. Both splice the shared house, week, score and preference fragment into their
 * own object.
 */
package com.evmedex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EstadoTest {
    /**
     * A bare list of keys without braces, pasted right after the opening brace of each test's JSON
     * literal and followed by a comma.
     */
    private val base = """
        "casa": {"nome": "Casa Azul", "codigo": "ABC123", "modo": "rodizio"},
        "semana": "2026-12-14", "hoje": "2026-12-16",
        "placar": [{"membroId": 1, "nome": "Ana", "feitos": 2, "previstos": 6, "saldo": -0.5}],
        "preferencias": [{"tarefa_id": 10, "nivel": 2}]"""

    @Test
    fun leTodosOsCampos() {
        val e = JSONObject("""{$base,
            "eu": {"id": 1, "admin": true, "agendaUrl": "http://x/a.ics"},
            "membros": [{"id": 1, "nome": "Ana", "peso": 1.5, "ausente_ate": "2026-12-20", "admin": 1, "disponibilidade": [1, 0.5, 0, 1, 1, 1, 1]}],
            "tarefas": [{"id": 10, "nome": "Lixo", "pontos": 3, "vezes": 2, "fixo_id": 1, "condicao_id": 5, "horario": "19:30", "duracao": 45}],
            "atribuicoes": [{"id": 7, "tarefa_id": 10, "tarefa": "Lixo", "membro_id": null, "dia": "2026-12-16", "pontos": 3, "feito_em": "2026-12-16T10:00:00Z", "horario": "19:30", "duracao": 45}],
            "condicoes": [{"id": 5, "nome": "Feira", "tipo": "quinzenal", "referencia": "2026-12-07", "dias": [2, 4]}],
            "diasCondicoes": [{"dia": "2026-12-16", "condicoes": [5]}]}""").paraEstado()
        assertEquals(listOf(1, true, "http://x/a.ics", "Casa Azul", "ABC123", "rodizio", "2026-12-14", "2026-12-16"),
            listOf(e.euId, e.admin, e.agendaUrl, e.casaNome, e.codigo, e.modo, e.semana, e.hoje))
        // The integer admin flag 1 becomes true, and the mixed integer and fraction availability
        // list becomes seven doubles.
        assertEquals(Membro(1, "Ana", 1.5, "2026-12-20", true, listOf(1.0, 0.5, 0.0, 1.0, 1.0, 1.0, 1.0)), e.membros[0])
        assertEquals(Tarefa(10, "Lixo", 3, 2, 1, 5, "19:30", 45), e.tarefas[0])
        // A non-null feito_em timestamp reads as done = true, and the null membro_id stays null.
        assertEquals(Atribuicao(7, 10, "Lixo", null, "2026-12-16", 3, true, "19:30", 45), e.atribuicoes[0])
        assertEquals(Placar(1, "Ana", 2, 6, -0.5), e.placar[0])
        assertEquals(mapOf(10 to 2), e.preferencias)
        assertEquals(listOf(Condicao(5, "Feira", "quinzenal", "2026-12-07", listOf(2, 4))), e.condicoes)
        assertEquals(mapOf("2026-12-16" to listOf(5)), e.diasCondicoes)
        // Days count from Monday as 0, so [2, 4] reads as "qua, sex", with the quinzenal type
        // added in parentheses.
        assertEquals("qua, sex (quinzenal)", rotuloRegra(e.condicoes[0]))
    }

    @Test
    fun camposOpcionaisAusentesOuNulos() {
        val e = JSONObject("""{$base,
            "eu": {"id": 2, "admin": false},
            "membros": [{"id": 2, "nome": "Bia", "peso": 1, "ausente_ate": null, "admin": 0}],
            "tarefas": [{"id": 10, "nome": "Lixo", "pontos": 3, "vezes": 7, "fixo_id": null, "horario": null}],
            "atribuicoes": [{"id": 7, "tarefa_id": 10, "tarefa": "Lixo", "membro_id": 2, "dia": "2026-12-16", "pontos": 3, "feito_em": null}],
            "condicoes": null}""").paraEstado()
        assertNull(e.agendaUrl)
        // With disponibilidade absent the member gets seven days of 1.0, the integer peso 1
        // becomes 1.0 and admin 0 becomes false.
        assertEquals(Membro(2, "Bia", 1.0, null, false, List(7) { 1.0 }), e.membros[0])
        // A missing duracao defaults to 30, and a missing condicao_id stays null, as do the null
        // fixo_id and horario.
        assertEquals(Tarefa(10, "Lixo", 3, 7, null, null, null, 30), e.tarefas[0])
        assertEquals(Atribuicao(7, 10, "Lixo", 2, "2026-12-16", 3, false, null, 30), e.atribuicoes[0])
        // A null condicoes and an absent diasCondicoes both give empty collections.
        assertTrue(e.condicoes.isEmpty() && e.diasCondicoes.isEmpty())
    }
}
