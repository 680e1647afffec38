/*
 * Holds the screens shown before a house state is available, plus the shared field. Boas_vindas is
 * for creating or joining a house. Carregando shows while the state loads or after loading fails.
 * Campo is the single-line text field that the other screens reuse. Both screens read
 * vm.carregando or vm.erro and only call vm; neither one switches screens itself.
 */
package com.evmedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Campo de texto de uma linha, com rótulo, ocupando a largura. */
@Composable
fun Campo(rotulo: String, valor: String, mudar: (String) -> Unit) =
    OutlinedTextField(valor, mudar, Modifier.fillMaxWidth(), label = { Text(rotulo) }, singleLine = true)

/** Tela de quem não está conectado: criar uma casa ou entrar numa com o código. */
@Composable
fun Boas_vindas(vm: CasaViewModel) {
    // rememberSaveable keeps the typed values across configuration changes. The server field
    // starts from the address vm.api already holds.
    var servidor by rememberSaveable { mutableStateOf(vm.api.servidor) }
    var nome by rememberSaveable { mutableStateOf("") }
    var casa by rememberSaveable { mutableStateOf("") }
    var codigo by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Casa", style = MaterialTheme.typography.displaySmall)
        Text("As tarefas da casa, divididas entre todos.", color = grafite.grafiteSuave)
        Campo("Servidor", servidor) { servidor = it }
        Campo("Seu nome", nome) { nome = it }
        Text("Criar uma casa", style = MaterialTheme.typography.titleMedium)
        // Creating a house sends the server trimmed but the house and user names as typed. A
        // missing name comes back as a server error shown below, as EntradaTest checks.
        Campo("Nome da casa", casa) { casa = it }
        // Os botões esperam enquanto um pedido está em curso.
        Button(onClick = { vm.criar(servidor.trim(), casa, nome) }, enabled = !vm.carregando, shape = RaioBotao) {
            Text("Criar casa")
        }
        Text("Entrar numa casa", style = MaterialTheme.typography.titleMedium)
        Campo("Código de convite", codigo) { codigo = it }
        // Joining trims both the server and the invite code, while the name is sent as typed.
        Button(onClick = { vm.entrar(servidor.trim(), codigo.trim(), nome) }, enabled = !vm.carregando, shape = RaioBotao) {
            Text("Entrar")
        }
        // Errors from either request appear under the buttons, in the theme's error color.
        vm.erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Enquanto o estado não chega; com erro, tentar de novo ou sair. */
@Composable
fun Carregando(vm: CasaViewModel) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // vm.erro is read once into a local, so the null check can narrow it and the branch and
        // the Text see the same value.
        val erro = vm.erro
        // No error means the state is still loading. An error replaces the spinner with a retry
        // button and a way to sign out.
        if (erro == null) CircularProgressIndicator()
        else {
            Text(erro, color = MaterialTheme.colorScheme.error)
            Button(onClick = { vm.atualizar() }, shape = RaioBotao) { Text("Tentar de novo") }
            TextButton(onClick = vm::sair) { Text("Sair") }
        }
    }
}
