/*
 * Immutable value record; fixoId, condicaoId and horario may be null, and equality compares all
 * eight fields.
 */
package com.evmedex.app

data class Tarefa(
    val id: Int, val nome: String, val pontos: Int, val vezes: Int,
    val fixoId: Int?, val condicaoId: Int?, val horario: String?, val duracao: Int,
)
