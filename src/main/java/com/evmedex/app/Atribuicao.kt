package com.evmedex.app

/** Uma atribuição de tarefa a um dia. */
data class Atribuicao(
    val id: Int,
    val tarefaId: Int,
    val tarefa: String,
    val membroId: Int?,
    val dia: String,
    val pontos: Int,
    val feito: Boolean,
    val horario: String? = null,   // horário da tarefa
    val duracao: Int = 30          // duração da tarefa
)
