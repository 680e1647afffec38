/*
 * Hosts the signed-in app. Principal keeps the selected Aba and draws that tab's screen with the
 * current Estado, and Progresso and Escolha are small widgets the screens share. The tab choice
 * lives only here, and every screen gets vm and the same snapshot e. The top bar's refresh button
 * and any vm.erro message stay above whichever tab is open.
 */
package com.evmedex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A casa de quem está conectado: uma aba por Aba, com a barra de navegação embaixo. */
@Composable
fun Principal(vm: CasaViewModel) {
    // Nothing is drawn until vm.estado exists. After that, each new Estado recomposes the open tab
    // from it.
    val e = vm.estado ?: return
    // The app opens on Hoje. An enum value can be saved as it is, so the tab survives
    // configuration changes.
    var aba by rememberSaveable { mutableStateOf(Aba.Hoje) }
    Scaffold(
        topBar = {
            Row(Modifier.padding(start = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(e.casaNome, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.atualizar() }) { Icon(Icons.Filled.Refresh, "Atualizar") }
            }
        },
        bottomBar = {
            NavigationBar {
                // There is one item per Aba entry, in declaration order. Tapping an item only
                // changes aba, and no request is made.
                for (a in Aba.entries) NavigationBarItem(
                    selected = a == aba, onClick = { aba = a },
                    icon = { Icon(a.icone, null) }, label = { Text(a.titulo) },
                )
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad)) {
            // Errors from any action appear above the tab content without replacing it.
            vm.erro?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
            // This when has one branch per Aba value, so adding an entry to Aba needs a branch
            // here.
            when (aba) {
                Aba.Hoje -> HojeTela(vm, e)
                Aba.Semana -> SemanaTela(vm, e)
                Aba.Tarefas -> TarefasTela(vm, e)
                Aba.Casa -> CasaTela(vm, e)
            }
        }
    }
}

/** Barra da fração feita, de 0 a 1. */
@Composable
fun Progresso(frac: Float, modifier: Modifier = Modifier) =
    LinearProgressIndicator(progress = { frac }, modifier = modifier, color = grafite.nanquim, trackColor = grafite.linha)

/** Uma escolha entre opções, em chips lado a lado. */
@Composable
fun <T> Escolha(rotulo: String, opcoes: List<Pair<T, String>>, atual: T, escolher: (T) -> Unit) {
    // The label is drawn above the chips. T may be nullable, so null can be one of the options, as
    // in the task editor.
    Text(rotulo, style = MaterialTheme.typography.labelSmall, color = grafite.grafiteSuave)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An option is selected when its value is == atual, so two options with equal values would
        // both show as selected. A tap only reports the value, and the caller must update atual.
        for ((v, nome) in opcoes) FilterChip(selected = v == atual, onClick = { escolher(v) }, label = { Text(nome) })
    }
}
