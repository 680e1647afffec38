/*
 * Labels a day by its index in DIAS_CURTOS, adding " (nada)" when the value is zero or below.
 */
package com.evmedex.app

object DiaCurtoFormatter : (IndexedValue<Double>) -> CharSequence {
    override fun invoke(it: IndexedValue<Double>): CharSequence {
        return DIAS_CURTOS[it.index] + if (it.value <= 0.0) " (nada)" else ""
    }
}
