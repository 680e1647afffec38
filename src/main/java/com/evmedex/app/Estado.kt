package com.evmedex.app

/** O estado da casa como o servidor manda, visto por quem está conectado. */
data class Estado(
    val euId: Int,
    val admin: Boolean,
    val agendaUrl: String?,
    val casaNome: String,
    val codigo: String,
    val modo: String,
    val semana: String,   // segunda-feira da semana, "AAAA-MM-DD"
    val hoje: String,
    val membros: List<Membro>,
    val tarefas: List<Tarefa>,
    val atribuicoes: List<Atribuicao>,
    val placar: List<Placar>,
    val preferencias: Map<Int, Int>,          // id da tarefa → nível (1 prefere, 2 evita)
    val condicoes: List<Condicao>,
    val diasCondicoes: Map<String, List<Int>>, // dia → ids das condições que valem nele
)

/** Uma regra de dias: "semanal" nos dias dados, "quinzenal" neles a cada duas semanas. */
data class Condicao(
    val id: Int, val nome: String, val tipo: String,
    val referencia: String?,
    val dias: List<Int>,   // 0 = segunda
)

/** Nomes curtos dos dias, a partir da segunda, como os índices da API. */
val DIAS_CURTOS = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")

/** Rótulo curto da regra: os dias dela, marcado quando é quinzenal. */
fun rotuloRegra(c: Condicao): String =
    c.dias.joinToString(", ", transform = DiasCurtosLabel) + if (c.tipo == "quinzenal") " (quinzenal)" else ""
