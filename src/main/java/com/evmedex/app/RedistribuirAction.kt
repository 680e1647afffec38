/*
 * No-argument callback that calls redistribuir on the view model.
 */
package com.evmedex.app

class RedistribuirAction(private val vm: CasaViewModel) : () -> Unit {
    override fun invoke() {
        vm.redistribuir()
    }
}
