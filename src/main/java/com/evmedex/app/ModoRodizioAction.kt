/*
 * No-argument callback that sets the view model's mode to "rodizio".
 */
package com.evmedex.app

class ModoRodizioAction(private val vm: CasaViewModel) : () -> Unit {
    override fun invoke() {
        vm.modo("rodizio")
    }
}
