/*
 * No-argument callback that sets editando to membro, or to null when membro is null.
 */
package com.evmedex.app

import androidx.compose.runtime.MutableState

class EditarMembroAction(private val membro: Membro?, private val editando: MutableState<Membro?>) : () -> Unit {
    override fun invoke() {
        editando.value = membro
    }
}
