/*
 * Renders one task row in a lazy list, looked up by index in items. The row takes the task's
 * preference level, fixed member and condition from estado. Tapping the row writes the task into
 * the shared editando state. The two icon buttons send preference changes through vm.preferencia.
 * The UI reflects a new level only once estado is updated.
 */
package com.evmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class TarefaItemContent(
    private val items: List<Tarefa>,
    private val estado: Estado,
    private val editando: MutableState<Tarefa?>,
    private val vm: CasaViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must be within items; the lazy list supplies it.
        val t = items[index]
        // A task with no stored preference counts as level 0, so neither icon is highlighted.
        val nivel = estado.preferencias[t.id] ?: 0
        // Yields null when no member matches fixoId, which drops the "sempre" part from the
        // summary.
        val fixo = estado.membros.firstOrNull { m -> m.id == t.fixoId }?.nome
        val regra = estado.condicoes.firstOrNull { c -> c.id == t.condicaoId }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { editando.value = t }
                .heightIn(min = 52.dp)
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(t.nome, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val partes = listOfNotNull(
                    "${t.pontos} pt",
                    if (t.vezes == 7) "todo dia" else "${t.vezes}x/sem",
                    t.horario?.let { "às $it" },
                    fixo?.let { "sempre $it" },
                    regra?.let { rotuloRegra(it) },
                )
                Text(partes.joinToString(" · "), color = grafite.grafiteSuave, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Toggles between "preferred" (1) and no preference (0)
            IconButton(onClick = { vm.preferencia(t.id, if (nivel == 1) 0 else 1) }, modifier = Modifier.size(40.dp)) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = "preferência",
                    tint = if (nivel == 1) Color(0xFFF4A261) else grafite.grafiteSuave,
                )
            }
            // Toggles between "avoids" (2) and no preference (0)
            IconButton(onClick = { vm.preferencia(t.id, if (nivel == 2) 0 else 2) }, modifier = Modifier.size(40.dp)) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "evita",
                    tint = if (nivel == 2) MaterialTheme.colorScheme.error else grafite.grafiteSuave,
                )
            }
        }
    }
}
