/*
 * Holds the app's session and house state for Compose screens and sends every user action to the
 * server through Api. Each action runs inside executa, which flags loading, clears the error,
 * awaits the response and then either ends the session or replaces estado and syncs the calendar.
 * The server address and token live in SharedPreferences, so a saved token signs the user back in
 * and loads the state on creation.
 */
package com.evmedex.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Estado e ações do app, com o servidor guardado para manter a sessão. */
class CasaViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Private preferences file holding the server address and token; sair removes only the token,
     * so the last server stays remembered.
     */
    private val prefs = app.getSharedPreferences("casa", Context.MODE_PRIVATE)
    val api = Api(
        // O servidor antigo guardado é trocado pelo atual.
        servidor = prefs.getString("servidor", null)
            ?.takeIf { it != "http://203.0.113.10:8095" } ?: BuildConfig.SERVIDOR,
        token = prefs.getString("token", null),
    )

    /**
     * Stays null until a response containing "casa" arrives and goes back to null on sair.
     */
    var estado by mutableStateOf<Estado?>(null)
        private set
    var carregando by mutableStateOf(false)
        private set
    var erro by mutableStateOf<String?>(null)
    var logado by mutableStateOf(api.token != null)
        private set

    init {
        if (logado) atualizar()
    }

    /**
     * A response with neither "saiu" nor "casa" is silently ignored, and so is a null result.
     */
    private fun executa(bloco: suspend () -> JSONObject?) = viewModelScope.launch {
        carregando = true
        erro = null
        try {
            val res = bloco()
            when {
                res == null -> Unit
                // Saiu da casa: limpa a sessão.
                res.optBoolean("saiu") -> sair()
                res.has("casa") -> {
                    val novo = res.paraEstado()
                    // Syncs with the new state before publishing it, passing it explicitly because
                    // the default argument would still be the old estado.
                    sincronizarAgenda(novo)
                    estado = novo
                }
            }
        } catch (e: ApiErro) {
            erro = e.message
            // A 401 logs out but leaves the error message visible, since sair does not touch erro;
            // only status 500 and above is logged as an error.
            if (e.status == 401) sair()
            if (e.status >= 500) Registro.erro("erro_api", e)
        } catch (e: IOException) {
            erro = "Sem conexão com o servidor (${e.javaClass.simpleName})"
            Registro.aviso("sem_conexao", e)
        } catch (e: Exception) {
            erro = "Erro no app: ${e.javaClass.simpleName}"
            Registro.erro("erro_app", e)
        } finally {
            // Runs even on failure, so the carregando guard in criar and entrar opens again.
            carregando = false
        }
    }

    /**
     * Saves the new session before fetching the state, so the returned JSON with "casa" is what
     * executa turns into estado.
     */
    private suspend fun guardaToken(servidor: String, r: JSONObject): JSONObject {
        api.servidor = servidor
        api.token = r.getString("token")
        logado = true
        prefs.edit().putString("servidor", servidor).putString("token", api.token).apply()
        Lembretes.agendar(getApplication())
        return api.chamar("GET", "/api/estado")
    }

    // Login
    fun criar(servidor: String, casa: String, nome: String) =
        if (carregando) null else executa {
            // Set before the request so the POST goes to the chosen server; while loading, a
            // second call returns null instead of a Job.
            api.servidor = servidor
            val r = api.chamar("POST", "/api/casas", JSONObject().put("nome", casa).put("membroNome", nome))
            guardaToken(servidor, r)
        }

    fun entrar(servidor: String, codigo: String, nome: String) =
        if (carregando) null else executa {
            api.servidor = servidor
            val r = api.chamar("POST", "/api/entrar", JSONObject().put("codigo", codigo).put("nome", nome))
            guardaToken(servidor, r)
        }

    /**
     * Reschedules reminders after the token is gone, matching the call in guardaToken after login.
     */
    fun sair() {
        api.token = null
        logado = false
        estado = null
        prefs.edit().remove("token").apply()
        Lembretes.agendar(getApplication())
    }

    // Dados
    fun atualizar() = executa { api.chamar("GET", "/api/estado") }
    /**
     * Toggles completion: an item already done is sent to "desfazer", otherwise to "concluir".
     */
    fun concluir(a: Atribuicao) = executa { api.chamar("POST", "/api/atribuicoes/${a.id}/${if (a.feito) "desfazer" else "concluir"}") }
    fun assumir(a: Atribuicao) = executa { api.chamar("POST", "/api/atribuicoes/${a.id}/assumir") }
    fun redistribuir() = executa { api.chamar("POST", "/api/distribuir") }
    fun modo(m: String) = executa { api.chamar("PUT", "/api/casa", JSONObject().put("modo", m)) }

    fun salvarTarefa(id: Int?, nome: String, pontos: Int, vezes: Int, fixoId: Int?, condicaoId: Int?, horario: String?, duracao: Int) =
        executa {
            // Missing fixoId or condicaoId becomes JSON null, while a missing horario becomes an
            // empty string.
            val b = JSONObject().put("nome", nome).put("pontos", pontos).put("vezes", vezes)
                .put("fixoId", fixoId ?: JSONObject.NULL).put("condicaoId", condicaoId ?: JSONObject.NULL)
                .put("horario", horario ?: "").put("duracao", duracao)
            // No id means a new task (POST); an id means updating that task (PUT).
            if (id == null) api.chamar("POST", "/api/tarefas", b) else api.chamar("PUT", "/api/tarefas/$id", b)
        }

    fun removerTarefa(id: Int) = executa { api.chamar("DELETE", "/api/tarefas/$id") }

    fun preferencia(tarefaId: Int, nivel: Int) =
        executa { api.chamar("PUT", "/api/preferencias", JSONObject().put(tarefaId.toString(), nivel)) }

    fun salvarMembro(m: Membro, peso: Double, ausenteAte: String?, disponibilidade: List<Double>) = executa {
        api.chamar("PUT", "/api/membros/${m.id}", JSONObject()
            .put("peso", peso).put("ausenteAte", ausenteAte ?: "")
            .put("disponibilidade", JSONArray(disponibilidade)))
    }

    fun salvarRegra(id: Int?, nome: String, tipo: String, referencia: String?, dias: List<Int>) = executa {
        val b = JSONObject().put("nome", nome).put("tipo", tipo).put("dias", JSONArray(dias))
        // Unlike the empty-string fields elsewhere, a null referencia leaves the key out of the
        // body entirely.
        if (referencia != null) b.put("referencia", referencia)
        if (id == null) api.chamar("POST", "/api/condicoes", b) else api.chamar("PUT", "/api/condicoes/$id", b)
    }

    fun removerRegra(id: Int) = executa { api.chamar("DELETE", "/api/condicoes/$id") }
    fun gerarLinkAgenda() = executa { api.chamar("POST", "/api/agenda") }
    fun desligarLinkAgenda() = executa { api.chamar("DELETE", "/api/agenda") }

    // Sincroniza a agenda com o estado dado, em segundo plano.
    fun sincronizarAgenda(e: Estado? = estado) {
        if (e == null) return
        // Runs on the IO dispatcher so the calendar write does not block the main thread.
        viewModelScope.launch(Dispatchers.IO) { Agenda.sincronizar(getApplication(), e) }
    }

    fun removerMembro(id: Int) = executa { api.chamar("DELETE", "/api/membros/$id") }
}
