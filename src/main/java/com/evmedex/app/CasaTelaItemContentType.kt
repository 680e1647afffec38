/*
 * Maps an index to its Placar's content type via the supplied function.
 */
package com.evmedex.app

class CasaTelaItemContentType(
    private val contentType: (Placar) -> Any?,
    private val items: List<Placar>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
