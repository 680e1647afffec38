/*
 * Wraps JSON calls to the house API and turns its state reply into Estado. chamar runs on the IO
 * dispatcher and reads servidor and token on each call. It sends the app version and, when token
 * is set, a bearer header, and it turns any status of 400 or more into ApiErro. paraEstado maps a
 * reply through the private JSONObject helpers into typed lists and maps.
 */
package com.evmedex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Cliente HTTP mínimo da API da casa. */
class Api(var servidor: String, var token: String?) {

    suspend fun chamar(metodo: String, caminho: String, corpo: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // trimEnd drops every trailing slash, so servidor "srv/" with caminho "/estado"
            // becomes "srv/estado".
            val url = servidor.trimEnd('/') + caminho
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.apply {
                    requestMethod = metodo
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-App-Versao", BuildConfig.VERSION_NAME)
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (corpo != null) {
                        // doOutput has to be set before outputStream is opened, and the body goes
                        // out as UTF-8 bytes.
                        doOutput = true
                        outputStream.use { it.write(corpo.toString().toByteArray()) }
                    }
                }
                // For a status of 400 and above the body is read from errorStream, which can be
                // null; a null stream yields "{}".
                val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
                val txt = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                // A body that is not a JSON object throws JSONException here, before the status
                // check.
                val json = JSONObject(txt)
                if (c.responseCode >= 400) {
                    // The message comes from the "erro" field, or else is, for example, "Erro 404"
                    // for a 404 with no such field.
                    throw ApiErro(json.optString("erro", "Erro ${c.responseCode}"), c.responseCode)
                }
                json
            } finally {
                c.disconnect()
            }
        }
}

/** Mapeia um JSONArray percorrendo todos os índices. */
private inline fun <T> JSONArray.mapa(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/** Lê um campo da API como tipo opcional preservando null explícito. */
private fun JSONObject.intOuNull(k: String): Int? = if (isNull(k)) null else getInt(k)
/**
 * JSONObject.isNull is true for an absent key as well as for an explicit null, so both give null.
 */
private fun JSONObject.strOuNull(k: String): String? = if (isNull(k)) null else getString(k)

private fun JSONObject.optIntOuNull(k: String): Int? =
    if (has(k) && !isNull(k)) getInt(k) else null
private fun JSONObject.optStrOuNull(k: String): String? =
    if (has(k) && !isNull(k)) getString(k) else null

/** Converte o JSON do servidor no Estado fortemente tipado. */
fun JSONObject.paraEstado(): Estado {
    // Keys read with get* are required and throw JSONException when absent, while opt* reads fall
    // back to defaults.
    val eu = getJSONObject("eu")
    val casa = getJSONObject("casa")
    return Estado(
        euId = eu.getInt("id"),
        admin = eu.getBoolean("admin"),
        agendaUrl = eu.optStrOuNull("agendaUrl"),
        casaNome = casa.getString("nome"),
        codigo = casa.getString("codigo"),
        modo = casa.getString("modo"),
        semana = getString("semana"),
        hoje = getString("hoje"),
        membros = getJSONArray("membros").mapa {
            // optDouble's default pads short arrays, so [0.5, 0] gives [0.5, 0, 1, 1, 1, 1, 1],
            // and values past the seventh are ignored.
            val dispArr = it.optJSONArray("disponibilidade")
            // Here admin arrives as an integer and only 1 counts as true, unlike eu.admin, which
            // is a boolean.
            Membro(
                id = it.getInt("id"),
                nome = it.getString("nome"),
                peso = it.getDouble("peso"),
                ausenteAte = it.strOuNull("ausente_ate"),
                admin = it.getInt("admin") == 1,
                // Sete valores; ausente no JSON → 1.0 em todos.
                disponibilidade = List(7) { i -> dispArr?.optDouble(i, 1.0) ?: 1.0 },
            )
        },
        tarefas = getJSONArray("tarefas").mapa {
            Tarefa(
                id = it.getInt("id"),
                nome = it.getString("nome"),
                pontos = it.getInt("pontos"),
                vezes = it.getInt("vezes"),
                fixoId = it.intOuNull("fixo_id"),
                condicaoId = it.optIntOuNull("condicao_id"),
                horario = it.optStrOuNull("horario"),
                duracao = it.optInt("duracao", 30),
            )
        },
        atribuicoes = getJSONArray("atribuicoes").mapa {
            // feito only checks that feito_em holds a value, and duracao defaults to 30 when
            // absent.
            Atribuicao(
                id = it.getInt("id"),
                tarefaId = it.getInt("tarefa_id"),
                tarefa = it.getString("tarefa"),
                membroId = it.intOuNull("membro_id"),
                dia = it.getString("dia"),
                pontos = it.getInt("pontos"),
                feito = !it.isNull("feito_em"),
                horario = it.optStrOuNull("horario"),
                duracao = it.optInt("duracao", 30),
            )
        },
        placar = getJSONArray("placar").mapa {
            Placar(
                membroId = it.getInt("membroId"),
                nome = it.getString("nome"),
                feitos = it.getInt("feitos"),
                previstos = it.getInt("previstos"),
                saldo = it.getDouble("saldo"),
            )
        },
        preferencias = getJSONArray("preferencias")
            .mapa { it.getInt("tarefa_id") to it.getInt("nivel") }
            .toMap(),
        // Lista de condições e, por dia, os ids das condições daquele dia.
        condicoes = optJSONArray("condicoes")?.mapa {
            // A missing dias gives an empty list, so the !! only runs when condDias is non-null.
            val condDias = it.optJSONArray("dias")
            Condicao(
                id         = it.getInt("id"),
                nome       = it.getString("nome"),
                tipo       = it.getString("tipo"),
                referencia = it.strOuNull("referencia"),
                dias       = List(condDias?.length() ?: 0) { i -> condDias!!.getInt(i) },
            )
        } ?: emptyList(),
        diasCondicoes = (optJSONArray("diasCondicoes")
            ?.mapa {
                // toMap keeps the last entry when the same dia appears twice.
                val c = it.getJSONArray("condicoes")
                it.getString("dia") to List(c.length()) { i -> c.getInt(i) }
            } ?: emptyList()).toMap(),
    )
}
