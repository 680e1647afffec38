/*
 * Builds the house tab as one lazy list. The list holds a header with the mode choice, one row per
 * scoreboard entry, the invite card, the calendar feed link, the phone calendar picker, the
 * reminder settings and a sign-out button. Every server action goes through CasaViewModel, and the
 * screen changes only when a fresh Estado is passed back in. The scoreboard rows receive the
 * editando holder. Whatever member it holds is shown in EditorMembro, which is drawn after the
 * list, and closing the editor sets the holder back to null.
 */
package com.evmedex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Used by the header, link, phone calendar and reminder sections so that they line up: full width,
 * 16 dp at the sides and 8 dp above and below.
 */
private val secao = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)

/** A casa: modo, placar, convite, link da agenda, agenda do celular, lembretes e sair. */
@Composable
fun CasaTela(vm: CasaViewModel, e: Estado) {
    val c = LocalContext.current
    // Holds the member whose editor is open, and null means no dialog. It lives at this level
    // rather than inside a row, so the dialog does not depend on its row staying composed.
    val editando = remember { mutableStateOf<Membro?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(secao) {
                Text(e.casaNome, style = MaterialTheme.typography.headlineSmall)
                // Modo e redistribuição só para quem administra a casa.
                if (e.admin) {
                    // Picking a chip builds the matching action for vm and calls it at once. The
                    // selected chip follows e.modo, so it moves only when a new Estado arrives
                    // with the server's answer.
                    Escolha("Modo", listOf("pontos" to "Por pontos", "rodizio" to "Rodízio"), e.modo) {
                        if (it == "pontos") ModoPontosAction(vm)() else ModoRodizioAction(vm)()
                    }
                    TextButton(onClick = RedistribuirAction(vm)) { Text("Redistribuir") }
                } else Text("Modo: " + if (e.modo == "pontos") "por pontos" else "rodízio", color = grafite.grafiteSuave)
            }
        }
        // Keys and content types come from helpers over e.placar. The row body also gets editando,
        // which is how tapping a member row opens the editor below.
        items(
            e.placar.size,
            key = CasaTelaItemKey(MembroIdSeletor, e.placar),
            contentType = CasaTelaItemContentType(CasaTelaItemKeyDefault, e.placar),
        ) { CasaTelaItemContent(e.placar, e, editando)(this, it) }
        // The card receives the context c because it starts an activity: CasaTest sees Convidar
        // open the share chooser with the house name and code.
        item { with(CartaConviteItem(e, c)) { Content() } }
        item {
            Column(secao) {
                Text("Link da agenda", style = MaterialTheme.typography.titleMedium)
                // Null means no feed link yet, so only the generate button shows. Otherwise the
                // URL is shown inside a SelectionContainer so it can be copied, with a button to
                // turn the link off.
                val url = e.agendaUrl
                if (url == null) TextButton(onClick = { vm.gerarLinkAgenda() }) { Text("Gerar link da agenda") }
                else {
                    SelectionContainer { Text(url, style = EstiloValor) }
                    TextButton(onClick = { vm.desligarLinkAgenda() }) { Text("Desligar link") }
                }
            }
        }
        item { AgendaCelular(vm) }
        item { LembretesSecao() }
        item { TextButton(onClick = vm::sair, Modifier.padding(8.dp)) { Text("Sair") } }
    }
    // The dialog sits outside the LazyColumn. Its fechar callback clears editando, which removes
    // the dialog on the next recomposition.
    editando.value?.let { m -> EditorMembro(vm, m) { editando.value = null } }
}

/** Editor de um membro: peso, ausência e disponibilidade por dia; remover (a si mesmo é sair). */
@Composable
private fun EditorMembro(vm: CasaViewModel, m: Membro, fechar: () -> Unit) {
    var peso by remember { mutableStateOf(m.peso.toString()) }
    // An empty string stands for no absence date, and it is turned back into null on save.
    var ausente by remember { mutableStateOf(m.ausenteAte ?: "") }
    var disp by remember { mutableStateOf(m.disponibilidade) }
    // On Salvar, a comma is read as a decimal point, so "1,5" becomes 1.5, and text that still
    // fails to parse keeps m.peso. A blank absence is sent as null. Remover da casa works on any
    // member, including the one signed in, which CasaTest shows ends the session.
    AlertDialog(
        onDismissRequest = fechar,
        title = { Text(m.nome) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Campo("Peso", peso) { peso = it }
                Campo("Ausente até (AAAA-MM-DD)", ausente) { ausente = it }
                // There is one chip row per weekday, where index 0 is Monday as in DIAS_CURTOS,
                // and disp needs at least seven entries or disp[d] throws. Each change copies the
                // list and replaces index d, so the state gets a new value and recomposes.
                for (d in 0..6) Escolha(DIAS_CURTOS[d], listOf(0.0 to "nada", 0.5 to "menos", 1.0 to "normal"), disp[d]) { v ->
                    disp = disp.toMutableList().also { it[d] = v }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.salvarMembro(m, peso.replace(',', '.').toDoubleOrNull() ?: m.peso, ausente.trim().ifEmpty { null }, disp)
                fechar()
            }) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = { vm.removerMembro(m.id); fechar() }) { Text("Remover da casa") } },
    )
}

/** A agenda do celular que recebe as minhas atribuições. */
@Composable
private fun AgendaCelular(vm: CasaViewModel) {
    val c = LocalContext.current
    // These are read once from Agenda and then refreshed only by the permission callback and by
    // the taps below.
    var permitido by remember { mutableStateOf(Agenda.temPermissao(c)) }
    var escolhido by remember { mutableStateOf(Agenda.calendarioEscolhido(c)) }
    // After the system dialog returns, both values are read again from Agenda rather than from the
    // result map, whatever the user granted.
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permitido = Agenda.temPermissao(c)
        escolhido = Agenda.calendarioEscolhido(c)
    }
    Column(secao) {
        Text("Agenda do celular", style = MaterialTheme.typography.titleMedium)
        // Without permission, only the request button is shown. Agenda.PERMISSOES is the set that
        // is asked for.
        if (!permitido) TextButton(onClick = { pedir.launch(Agenda.PERMISSOES) }) { Text("Permitir acesso à agenda") }
        else {
            // The calendar list is read the first time this branch composes and is then
            // remembered, so it is not reloaded later. Tapping a row passes the calendar id and
            // vm.estado to Agenda.escolher, then marks that calendar chosen locally.
            for (cal in remember { Agenda.calendarios(c) }) Row(
                Modifier.fillMaxWidth().selectable(cal.id == escolhido, onClick = {
                    Agenda.escolher(c, cal.id, vm.estado)
                    escolhido = cal.id
                }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick = null, the click is left to the selectable row, so the whole row
                // is one touch target.
                RadioButton(cal.id == escolhido, onClick = null)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(cal.nome)
                    Text(cal.conta, style = MaterialTheme.typography.bodySmall, color = grafite.grafiteSuave)
                }
            }
            // Desligar appears only when a calendar is chosen. It tells Agenda to stop and clears
            // the local choice.
            if (escolhido != null) TextButton(onClick = { Agenda.desligar(c); escolhido = null }) { Text("Desligar") }
        }
    }
}

/** Lembretes de manhã e à noite: liga, desliga e escolhe as horas. */
@Composable
private fun LembretesSecao() {
    val c = LocalContext.current
    var ativo by remember { mutableStateOf(Lembretes.ativo(c)) }
    // The hours are edited as text and parsed only when salvar runs.
    var manha by remember { mutableStateOf("${Lembretes.horaManha(c)}") }
    var noite by remember { mutableStateOf("${Lembretes.horaNoite(c)}") }
    // Every save writes all three settings together. An hour outside 0..23 is clamped, so "25"
    // becomes 23 and "-3" becomes 0. Text that is not a number falls back to the stored hour for
    // that slot.
    fun salvar() = Lembretes.configurar(
        c, ativo,
        manha.toIntOrNull()?.coerceIn(0, 23) ?: Lembretes.horaManha(c),
        noite.toIntOrNull()?.coerceIn(0, 23) ?: Lembretes.horaNoite(c),
    )
    Column(secao) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lembretes", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The switch saves at once, using whatever hours are typed. Edits to the hour fields
            // are saved only through the button below.
            Switch(ativo, onCheckedChange = { ativo = it; salvar() })
        }
        Campo("Hora da manhã", manha) { manha = it }
        Campo("Hora da noite", noite) { noite = it }
        TextButton(onClick = ::salvar) { Text("Salvar horários") }
    }
}
