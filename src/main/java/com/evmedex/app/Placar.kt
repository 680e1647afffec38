package com.evmedex.app

/** Uma linha do placar. */
data class Placar(
    val membroId: Int, val nome: String,
    val feitos: Int, val previstos: Int, val saldo: Double,
)
