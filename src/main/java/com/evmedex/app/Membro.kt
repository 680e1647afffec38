/*
 * Holds one member's fields as a data class with value-based equality and copy.
 */
package com.evmedex.app

data class Membro(
    val id: Int, val nome: String, val peso: Double,
    val ausenteAte: String?,
    val admin: Boolean,
    val disponibilidade: List<Double>,
)
