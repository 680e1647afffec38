/*
 * No-argument callback that sets the view model's mode to "pontos".
 */
package com.evmedex.app

class ModoPontosAction(private val vm: CasaViewModel) : () -> Unit {
    override fun invoke() {
        vm.modo("pontos")
    }
}
