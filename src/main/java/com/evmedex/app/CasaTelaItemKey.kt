/*
 * Maps an index to its Placar's key via the supplied function.
 */
package com.evmedex.app

class CasaTelaItemKey(
    private val key: (Placar) -> Any,
    private val items: List<Placar>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
