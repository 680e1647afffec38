/*
 * Shows the task list and the day rules in one lazy list, and opens dialogs to create, edit or
 * remove them. Four holders decide which dialog shows: editando or novaTarefa for EditorTarefa,
 * and regra or novaRegra for EditorRegra. Each dialog's fechar resets both of its holders. The
 * editors keep their own text state, parse it only on Salvar and send it through vm, so the list
 * changes once a new Estado arrives.
 */
package com.evmedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** As tarefas da casa e as regras de dias; tocar abre o editor. */
@Composable
fun TarefasTela(vm: CasaViewModel, e: Estado) {
    // This is kept as a State object rather than a delegated var, so it can be handed to
    // TarefaItemContent as it is.
    val editando = remember { mutableStateOf<Tarefa?>(null) }
    var novaTarefa by remember { mutableStateOf(false) }
    var regra by remember { mutableStateOf<Condicao?>(null) }
    var novaRegra by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys are task ids, so each row keeps its identity when tasks are added, removed or
        // reordered.
        items(e.tarefas.size, key = { e.tarefas[it].id }) {
            with(TarefaItemContent(e.tarefas, e, editando, vm)) { Content(it) }
        }
        item { TextButton(onClick = { novaTarefa = true }, Modifier.padding(start = 8.dp)) { Text("Nova tarefa") } }
        item { Text("Regras", Modifier.padding(start = 16.dp, top = 12.dp), style = MaterialTheme.typography.titleMedium) }
        // Rule keys get a "regra" prefix so they cannot clash with the task ids in the same list.
        // A task with id 3 is keyed 3, and a rule with id 3 is keyed "regra3".
        items(e.condicoes, key = { "regra${it.id}" }) { c ->
            Column(Modifier.fillMaxWidth().clickable { regra = c }.padding(horizontal = 16.dp, vertical = 6.dp)) {
                Text(c.nome)
                Text(rotuloRegra(c), style = MaterialTheme.typography.bodySmall, color = grafite.grafiteSuave)
            }
        }
        item { TextButton(onClick = { novaRegra = true }, Modifier.padding(start = 8.dp)) { Text("Nova regra") } }
    }
    // If a task is being edited, it is passed even when novaTarefa is also set. Because the editor
    // leaves the composition when closed, its remembered fields start over from t the next time it
    // opens.
    if (novaTarefa || editando.value != null) EditorTarefa(vm, e, editando.value) { novaTarefa = false; editando.value = null }
    // The same holds for rules. A regra that is set opens it for editing, and closing resets both
    // holders.
    if (novaRegra || regra != null) EditorRegra(vm, regra) { novaRegra = false; regra = null }
}

/** Editor de uma tarefa; t null é tarefa nova. */
@Composable
private fun EditorTarefa(vm: CasaViewModel, e: Estado, t: Tarefa?, fechar: () -> Unit) {
    var nome by remember { mutableStateOf(t?.nome ?: "") }
    // A new task starts with 1 point, once a week and 30 minutes. A null fixo or condicao means no
    // fixed member and no rule.
    var pontos by remember { mutableStateOf("${t?.pontos ?: 1}") }
    var vezes by remember { mutableStateOf("${t?.vezes ?: 1}") }
    var fixo by remember { mutableStateOf(t?.fixoId) }
    var condicao by remember { mutableStateOf(t?.condicaoId) }
    var horario by remember { mutableStateOf(t?.horario ?: "") }
    var duracao by remember { mutableStateOf("${t?.duracao ?: 30}") }
    // On Salvar, unparsable points become 1 and an unparsable duration becomes 30. Times per week
    // are clamped to 1..7, so "9" is sent as 7 and "0" as 1. The time goes trimmed, possibly
    // empty, and a null t?.id asks for a new task. Remover is offered only for an existing task.
    AlertDialog(
        onDismissRequest = fechar,
        title = { Text(if (t == null) "Nova tarefa" else "Editar tarefa") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Campo("Nome", nome) { nome = it }
                Campo("Pontos", pontos) { pontos = it }
                Campo("Vezes por semana (1 a 7)", vezes) { vezes = it }
                // null is the first option, so a task with no fixed member shows ninguém as
                // selected.
                Escolha("Sempre com", listOf(null to "ninguém") + e.membros.map { it.id to it.nome }, fixo) { fixo = it }
                Escolha("Regra", listOf(null to "nenhuma") + e.condicoes.map { it.id to it.nome }, condicao) { condicao = it }
                Campo("Horário (HH:MM)", horario) { horario = it }
                Campo("Duração (min)", duracao) { duracao = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.salvarTarefa(
                    t?.id, nome.trim(), pontos.toIntOrNull() ?: 1, (vezes.toIntOrNull() ?: 1).coerceIn(1, 7),
                    fixo, condicao, horario.trim(), duracao.toIntOrNull() ?: 30,
                )
                fechar()
            }) { Text("Salvar") }
        },
        dismissButton = { if (t != null) TextButton(onClick = { vm.removerTarefa(t.id); fechar() }) { Text("Remover") } },
    )
}

/** Editor de uma regra de dias; c null é regra nova. */
@Composable
private fun EditorRegra(vm: CasaViewModel, c: Condicao?, fechar: () -> Unit) {
    var nome by remember { mutableStateOf(c?.nome ?: "") }
    var tipo by remember { mutableStateOf(c?.tipo ?: "semanal") }
    var referencia by remember { mutableStateOf(c?.referencia ?: "") }
    // Days are held as a set of indexes, with 0 = Monday, so a toggle is a plain add or remove and
    // never duplicates a day.
    var dias by remember { mutableStateOf(c?.dias.orEmpty().toSet()) }
    // On Salvar the days are sent sorted, so tapping sex and then seg sends [0, 4]. The reference
    // is sent only for quinzenal rules, and a blank one becomes null.
    AlertDialog(
        onDismissRequest = fechar,
        title = { Text(if (c == null) "Nova regra" else "Editar regra") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Campo("Nome", nome) { nome = it }
                Escolha("Tipo", listOf("semanal" to "semanal", "quinzenal" to "quinzenal"), tipo) { tipo = it }
                // The field shows only for quinzenal rules. Its text is kept when the type
                // changes, but it is dropped on save unless the type is quinzenal.
                if (tipo == "quinzenal") Campo("Semana de referência (AAAA-MM-DD)", referencia) { referencia = it }
                Text("Dias", style = MaterialTheme.typography.labelSmall, color = grafite.grafiteSuave)
                // Cada dia liga e desliga.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (d in DIAS_CURTOS.indices) FilterChip(
                        d in dias, onClick = { dias = if (d in dias) dias - d else dias + d }, label = { Text(DIAS_CURTOS[d]) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.salvarRegra(c?.id, nome.trim(), tipo, referencia.trim().takeIf { tipo == "quinzenal" && it.isNotEmpty() }, dias.sorted())
                fechar()
            }) { Text("Salvar") }
        },
        dismissButton = { if (c != null) TextButton(onClick = { vm.removerRegra(c.id); fechar() }) { Text("Remover") } },
    )
}
