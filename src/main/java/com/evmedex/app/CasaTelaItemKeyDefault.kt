/*
 * Ignores its argument and always returns null, for any input.
 */
package com.evmedex.app

object CasaTelaItemKeyDefault : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
