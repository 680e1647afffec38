package com.evmedex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base dos testes de tela: o MainActivity contra o servidor da casa de stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class TesteComServidor {
    /**
     * Robolectric keeps one class loader for every test: the statics that hold the first test's
     * Application (the view model factory, Registro's context) are cleared before each one.
     */
    @get:Rule(order = 0) val limpar = object : ExternalResource() {
        override fun before() {
            for ((classe, campo) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", Registro::class.java to "app")) {
                classe.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
            }
        }
    }
    @get:Rule(order = 1) val tela = createAndroidComposeRule<MainActivity>()
    val servidor = CasaServidor().iniciar()

    @After fun pararServidor() = servidor.parar()

    val vm get() = ViewModelProvider(tela.activity)[CasaViewModel::class.java]
    val estado get() = vm.estado!!

    fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (true) {
            tela.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            Thread.sleep(10)
        }
    }

    /** Aciona (mesmo fora da área visível) e espera a resposta do servidor. */
    fun clicar(texto: String) = clicar(tela.onNodeWithText(texto))
    fun clicar(no: SemanticsNodeInteraction) {
        no.performSemanticsAction(SemanticsActions.OnClick)
        esperar { !vm.carregando }
    }

    /** Preenche a tela de boas-vindas com o endereço do servidor e clica em botao. */
    fun boasVindas(botao: String, vararg campos: Pair<String, String>) {
        tela.onNodeWithText("Servidor").performTextReplacement(servidor.url)
        for ((rotulo, valor) in campos) tela.onNodeWithText(rotulo).performTextInput(valor)
        clicar(botao)
    }

    /** Um nó dentro do diálogo aberto (um campo pelo rótulo, um botão pelo texto). */
    fun dialogo(texto: String) = tela.onNode(hasText(texto) and hasAnyAncestor(isDialog()))

    /** Rola a lista da aba até o texto. */
    fun rolarAte(texto: String) = tela.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))

    fun criarCasa() = boasVindas("Criar casa", "Seu nome" to "Ana", "Nome da casa" to "Casa Azul")

    /** A API como outro celular; token null entra pelo código da casa. */
    fun api(token: String?, metodo: String, caminho: String, corpo: JSONObject? = null) =
        runBlocking { Api(servidor.url, token).chamar(metodo, caminho, corpo) }

    fun outroMembro(nome: String) =
        api(null, "POST", "/api/entrar", JSONObject().put("codigo", estado.codigo).put("nome", nome)).getString("token")

    /** Cria uma tarefa como eu, pela API, e mostra o novo estado. */
    fun tarefa(nome: String, vezes: Int, fixoId: Int? = null, condicaoId: Int? = null, pontos: Int = 1, horario: String = "") {
        api(vm.api.token, "POST", "/api/tarefas", JSONObject().put("nome", nome).put("pontos", pontos).put("vezes", vezes)
            .put("fixoId", fixoId ?: JSONObject.NULL).put("condicaoId", condicaoId ?: JSONObject.NULL).put("horario", horario).put("duracao", 45))
        atualizar()
    }

    fun atualizar() = clicar(tela.onNodeWithContentDescription("Atualizar"))
}
