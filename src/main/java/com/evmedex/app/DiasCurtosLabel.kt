/*
 * Maps a day index to its short label from DIAS_CURTOS.
 */
package com.evmedex.app

object DiasCurtosLabel : (Int) -> CharSequence {
    override fun invoke(d: Int): CharSequence = DIAS_CURTOS[d]
}
