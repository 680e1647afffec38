package com.evmedex.app

/**
 * Maps each Placar to its membroId.
 */
object MembroIdSeletor : (Placar) -> Any {
    override fun invoke(it: Placar) = it.membroId
}
