/*
 * Renders the assignment lists. HojeTela keeps those whose dia equals e.hoje, and SemanaTela walks
 * seven days from the week's Monday; both hand each assignment to LinhaAtribuicao. Days are
 * matched as ISO "AAAA-MM-DD" strings, so LocalDate.toString and the server's dia and hoje must
 * share that format. Rows only call the view model, and a check mark changes when a new Estado
 * comes back.
 */
package com.evmedex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** As atribuições de hoje. */
@Composable
fun HojeTela(vm: CasaViewModel, e: Estado) {
    val hoje = e.atribuicoes.filter { it.dia == e.hoje }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (hoje.isEmpty()) Text("Nada para hoje.", Modifier.padding(16.dp), color = grafite.grafiteSuave)
        for (a in hoje) LinhaAtribuicao(vm, e, a)
    }
}

/** Os sete dias da semana, cada um com suas atribuições e as regras que valem nele. */
@Composable
fun SemanaTela(vm: CasaViewModel, e: Estado) {
    // e.semana must be an ISO date, because LocalDate.parse throws otherwise. It is taken as the
    // Monday, so day i lines up with DIAS_CURTOS[i].
    val segunda = LocalDate.parse(e.semana)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        for (i in 0..6) {
            // i = 2 adds two days to the Monday, and that day is labelled qua followed by its
            // dd/MM.
            val dia = segunda.plusDays(i.toLong())
            val iso = dia.toString()
            Text(
                DIAS_CURTOS[i] + " " + dia.format(DateTimeFormatter.ofPattern("dd/MM")),
                Modifier.padding(start = 16.dp, top = 12.dp),
                style = MaterialTheme.typography.titleMedium,
                color = if (iso == e.hoje) grafite.nanquim else grafite.grafite,
            )
            // Condition ids listed for this day are turned into names. An id that has no match in
            // e.condicoes is dropped rather than shown.
            val regras = e.diasCondicoes[iso].orEmpty().mapNotNull { id -> e.condicoes.firstOrNull { it.id == id }?.nome }
            if (regras.isNotEmpty()) {
                Text(regras.joinToString(" · "), Modifier.padding(start = 16.dp), style = MaterialTheme.typography.labelSmall, color = grafite.grafiteSuave)
            }
            for (a in e.atribuicoes.filter { it.dia == iso }) LinhaAtribuicao(vm, e, a)
        }
    }
}

/** Uma atribuição: tocar marca feita (ou desfaz); a de outro membro pode ser assumida. */
@Composable
fun LinhaAtribuicao(vm: CasaViewModel, e: Estado, a: Atribuicao) {
    // An assignment whose membroId matches no member is shown as ninguém.
    val dono = e.membros.firstOrNull { it.id == a.membroId }?.nome ?: "ninguém"
    // The whole row is a toggleable that always calls vm.concluir. DiasTest shows that a first tap
    // marks the assignment and a second tap unmarks it.
    Row(
        Modifier.fillMaxWidth().toggleable(a.feito, onValueChange = { vm.concluir(a) }).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing onCheckedChange = null leaves input to the row, so the checkbox only displays
        // a.feito.
        Checkbox(a.feito, onCheckedChange = null, Modifier.padding(8.dp))
        Column(Modifier.weight(1f)) {
            Text(a.tarefa, textDecoration = if (a.feito) TextDecoration.LineThrough else null)
            // listOfNotNull drops a null horario. The result reads like "Ana · às 08:00 · 2 pt",
            // or "Bia · 1 pt" when there is no time.
            Text(
                listOfNotNull(dono, a.horario?.let { "às $it" }, "${a.pontos} pt").joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = grafite.grafiteSuave,
            )
        }
        // Only assignments of other members offer Assumir.
        if (a.membroId != e.euId) TextButton(onClick = { vm.assumir(a) }) { Text("Assumir") }
    }
}
