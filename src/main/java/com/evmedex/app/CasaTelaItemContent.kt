/*
 * Draws one row of a lazy scoreboard list: it takes the Placar at the index, finds the Estado
 * member with the same id, and shows the name, done/planned points, a one-line detail summary and
 * a progress bar. Clicking the row runs EditarMembroAction, built from that member and the shared
 * editando state.
 */
package com.evmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class CasaTelaItemContent(
    private val items: List<Placar>,
    private val e: Estado,
    private val editando: MutableState<Membro?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        // Null when no member has this id, which turns the absence and availability details into
        // null so they are dropped.
        val m = e.membros.firstOrNull { it.id == p.membroId }
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = EditarMembroAction(m, editando))
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    p.nome + if (p.membroId == e.euId) " (você)" else "",
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${p.feitos}/${p.previstos} pt",
                    color = grafite.grafiteSuave,
                    style = EstiloValor,
                )
            }
            // Each part is a string or null, and nulls are removed before joining with " · ". A
            // saldo of 3 gives "saldo +3", -2 gives "saldo -2" and 0 gives "saldo 0".
            val detalhes = listOf(
                "peso ${m?.peso}",
                "saldo " + (if (p.saldo > 0) "+" else "") + p.saldo,
                m?.ausenteAte?.let { "ausente até $it" },
                m?.disponibilidade?.withIndex()
                    ?.filter { it.value < 0.99 }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { "menos tarefa " + it.joinToString(", ", transform = DiaCurtoFormatter) },
            ).filterNotNull().joinToString(" · ")
            Text(
                detalhes,
                style = MaterialTheme.typography.bodySmall,
                color = grafite.grafiteSuave,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Fração feita do previsto; zero quando não há nada previsto.
            val frac = if (p.previstos == 0) 0f else p.feitos / p.previstos.toFloat()
            // For 3 of 4 points frac is 0.75, and nothing clamps it, so feitos above previstos
            // gives more than 1.
            Progresso(frac, Modifier.fillMaxWidth().padding(top = 4.dp))
        }
    }
}
