/*
 * Stand-in for the house's HTTP server, which can't be had here: a small working replacement
 * that serves the API the app calls (JDK HttpServer and org.json), with the state in memory.
 * It plans the week for real (rules, fixed members, absences, availability, turns or points with
 * preferences); the tests and the start run the app against it on 127.0.0.1.
 */
package com.evmedex.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CasaServidor(porta: Int = 0) {
    private class Falha(val status: Int, msg: String) : Exception(msg)

    private class Membro(val id: Int, var nome: String, val admin: Boolean) {
        var peso = 1.0
        var ausenteAte: String? = null
        var disponibilidade = MutableList(7) { 1.0 }
        var agendaUrl: String? = null
        val preferencias = mutableMapOf<Int, Int>()
    }

    private class Casa(val nome: String, val codigo: String) {
        var modo = "pontos"
        var vez = 0   // de quem é a vez no rodízio
        val membros = mutableListOf<Membro>()
        val tarefas = mutableListOf<JSONObject>()
        val condicoes = mutableListOf<JSONObject>()
        var atribuicoes = listOf<JSONObject>()
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    private val casas = mutableListOf<Casa>()
    private val tokens = mutableMapOf<String, Pair<Casa, Membro>>()
    private var ultimoId = 0

    /** Cada POST /api/logs recebido, na ordem. */
    val lotesDeLogs = mutableListOf<JSONArray>()
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { ex -> responder(ex) }
    }

    fun iniciar() = apply { http.start() }
    fun parar() = http.stop(0)

    private fun responder(ex: HttpExchange) {
        val (status, corpo) = try {
            val texto = ex.requestBody.bufferedReader().readText()
            200 to synchronized(this) { tratar(ex, if (texto.isBlank()) JSONObject() else JSONObject(texto)) }
        } catch (f: Falha) {
            f.status to JSONObject().put("erro", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("erro", "Pedido inválido: ${e.message}")
        }
        val bytes = corpo.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun tratar(ex: HttpExchange, b: JSONObject): JSONObject {
        val metodo = ex.requestMethod
        val partes = ex.requestURI.path.removePrefix("/api/").split("/")
        val id = partes.getOrNull(1)?.toIntOrNull()
        when ("$metodo ${partes[0]}") {
            "POST casas" -> {
                val casa = Casa(nomeValido(b.optString("nome"), "Informe o nome da casa"), novoCodigo())
                casas.add(casa)
                return novoMembro(casa, b.optString("membroNome"), admin = true)
            }
            "POST entrar" -> {
                val casa = casas.firstOrNull { it.codigo.equals(b.optString("codigo").trim(), true) }
                    ?: throw Falha(404, "Código de convite não encontrado")
                return novoMembro(casa, b.optString("nome"), admin = false)
            }
            "POST logs" -> {
                lotesDeLogs.add(b.getJSONArray("logs"))
                return JSONObject().put("ok", true)
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (casa, eu) = tokens[token] ?: throw Falha(401, "Sessão inválida; entre de novo")
        when ("$metodo ${partes[0]}") {
            "GET estado" -> return estado(casa, eu)
            "POST atribuicoes" -> {
                val a = casa.atribuicoes.firstOrNull { it.getInt("id") == id } ?: throw Falha(404, "Atribuição não encontrada")
                when (partes.getOrNull(2)) {
                    "concluir" -> a.put("feito_em", Instant.now().toString())
                    "desfazer" -> a.put("feito_em", JSONObject.NULL)
                    "assumir" -> a.put("membro_id", eu.id)
                    else -> throw Falha(404, "Ação desconhecida")
                }
                return estado(casa, eu)
            }
            "POST distribuir" -> exigirAdmin(eu)
            "PUT casa" -> {
                exigirAdmin(eu)
                casa.modo = if (b.optString("modo") == "rodizio") "rodizio" else "pontos"
            }
            "POST tarefas", "PUT tarefas" -> {
                val nome = nomeValido(b.optString("nome"), "Informe o nome da tarefa")
                val t = if (id == null) JSONObject().put("id", ++ultimoId).also { casa.tarefas.add(it) } else achar(casa.tarefas, id)
                t.put("nome", nome)
                    .put("pontos", b.optInt("pontos", 1)).put("vezes", b.optInt("vezes", 1).coerceIn(1, 7))
                    .put("fixo_id", b.opt("fixoId") ?: JSONObject.NULL).put("condicao_id", b.opt("condicaoId") ?: JSONObject.NULL)
                    .put("horario", b.optString("horario").ifEmpty { null } ?: JSONObject.NULL).put("duracao", b.optInt("duracao", 30))
            }
            "DELETE tarefas" -> casa.tarefas.remove(achar(casa.tarefas, id))
            "PUT preferencias" -> for (k in b.keys()) {
                val nivel = b.getInt(k)
                if (nivel == 0) eu.preferencias.remove(k.toInt()) else eu.preferencias[k.toInt()] = nivel
            }
            "PUT membros" -> membro(casa, id).apply {
                peso = b.optDouble("peso", peso)
                ausenteAte = b.optString("ausenteAte").ifEmpty { null }
                b.optJSONArray("disponibilidade")?.let { d -> disponibilidade = MutableList(7) { d.optDouble(it, 1.0) } }
            }
            "DELETE membros" -> {
                val m = membro(casa, id)
                if (m != eu) exigirAdmin(eu)
                casa.membros.remove(m)
                tokens.values.removeIf { it.second == m }
                casa.tarefas.filter { it.opt("fixo_id") == m.id }.forEach { it.put("fixo_id", JSONObject.NULL) }
                // Quem sai não recebe o estado: planeja aqui; os outros casos planejam abaixo.
                if (m == eu) {
                    planejar(casa)
                    return JSONObject().put("saiu", true)
                }
            }
            "POST condicoes", "PUT condicoes" -> {
                val nome = nomeValido(b.optString("nome"), "Informe o nome da regra")
                val c = if (id == null) JSONObject().put("id", ++ultimoId).also { casa.condicoes.add(it) } else achar(casa.condicoes, id)
                c.put("nome", nome)
                    .put("tipo", if (b.optString("tipo") == "quinzenal") "quinzenal" else "semanal")
                    .put("referencia", b.optString("referencia").ifEmpty { null } ?: JSONObject.NULL)
                    .put("dias", b.optJSONArray("dias") ?: JSONArray())
            }
            "DELETE condicoes" -> {
                casa.condicoes.remove(achar(casa.condicoes, id))
                casa.tarefas.filter { it.opt("condicao_id") == id }.forEach { it.put("condicao_id", JSONObject.NULL) }
            }
            "POST agenda" -> eu.agendaUrl = "$url/agenda/${UUID.randomUUID()}.ics"
            "DELETE agenda" -> eu.agendaUrl = null
            else -> throw Falha(404, "Não encontrado")
        }
        planejar(casa)
        return estado(casa, eu)
    }

    private fun nomeValido(nome: String, erro: String) = nome.trim().ifEmpty { throw Falha(400, erro) }

    private fun exigirAdmin(eu: Membro) {
        if (!eu.admin) throw Falha(403, "Só quem administra a casa pode fazer isso")
    }

    private fun achar(lista: List<JSONObject>, id: Int?) = lista.firstOrNull { it.getInt("id") == id } ?: throw Falha(404, "Não encontrado")
    private fun membro(casa: Casa, id: Int?) = casa.membros.firstOrNull { it.id == id } ?: throw Falha(404, "Membro não encontrado")

    private fun novoCodigo(): String {
        val letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..6).map { letras.random() }.joinToString("")
            if (casas.none { it.codigo == c }) return c
        }
    }

    private fun novoMembro(casa: Casa, nome: String, admin: Boolean): JSONObject {
        val m = Membro(++ultimoId, nomeValido(nome, "Informe seu nome"), admin)
        casa.membros.add(m)
        val token = UUID.randomUUID().toString()
        tokens[token] = casa to m
        planejar(casa)
        return JSONObject().put("token", token)
    }

    private fun hoje() = LocalDate.now(ZoneId.of("America/Sao_Paulo"))
    private fun segunda(d: LocalDate) = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    /** Os sete dias desta semana, de segunda a domingo. */
    private fun diasDaSemana() = segunda(hoje()).let { s -> (0L..6L).map { s.plusDays(it) } }

    /** Se a regra vale no dia: semanal nos dias dela; quinzenal neles, nas semanas pares desde a referência. */
    private fun vale(c: JSONObject, dia: LocalDate): Boolean {
        val dias = c.getJSONArray("dias")
        if ((0 until dias.length()).none { dias.getInt(it) == dia.dayOfWeek.value - 1 }) return false
        if (c.getString("tipo") != "quinzenal" || c.isNull("referencia")) return true
        return ChronoUnit.WEEKS.between(segunda(LocalDate.parse(c.getString("referencia"))), segunda(dia)) % 2 == 0L
    }

    /** Planeja a semana de novo, mantendo o que já foi feito. */
    private fun planejar(casa: Casa) {
        val dias = diasDaSemana()
        val feitas = casa.atribuicoes.filter { !it.isNull("feito_em") && LocalDate.parse(it.getString("dia")) in dias }
        val novas = feitas.toMutableList()
        // Pontos de cada membro na semana, para o modo por pontos.
        val carga = casa.membros.associateWith { m -> feitas.filter { it.opt("membro_id") == m.id }.sumOf { it.getInt("pontos") }.toDouble() }.toMutableMap()
        // Os dias de cada tarefa: vezes dias espalhados entre os que a regra permite.
        val diasDaTarefa = casa.tarefas.associateWith { t ->
            val regra = casa.condicoes.firstOrNull { it.getInt("id") == t.optInt("condicao_id", -1) }
            val validos = dias.filter { regra == null || vale(regra, it) }
            val vezes = t.getInt("vezes")
            if (vezes >= validos.size) validos else (0 until vezes).map { validos[it * validos.size / vezes] }
        }
        for (dia in dias) for ((t, dd) in diasDaTarefa) {
            if (dia !in dd || feitas.any { it.getInt("tarefa_id") == t.getInt("id") && it.getString("dia") == dia.toString() }) continue
            val pontos = t.getInt("pontos")
            val fixo = casa.membros.firstOrNull { it.id == t.opt("fixo_id") }
            val livres = casa.membros.filter { m ->
                (m.ausenteAte == null || m.ausenteAte!! < dia.toString()) && m.disponibilidade[dia.dayOfWeek.value - 1] > 0
            }
            val quem = fixo ?: if (livres.isEmpty()) null else if (casa.modo == "rodizio") {
                // A vez passa ao próximo membro livre, na ordem da casa.
                val ordem = casa.membros.indices.map { (casa.vez + it) % casa.membros.size }
                val i = ordem.first { casa.membros[it] in livres }
                casa.vez = i + 1
                casa.membros[i]
            } else livres.minBy { m ->
                // Quem tem menos pontos para o seu peso e disponibilidade; estrela ajuda, evitar pesa.
                val fator = when (m.preferencias[t.getInt("id")]) { 1 -> 0.5; 2 -> 2.0; else -> 1.0 }
                (carga.getValue(m) + pontos) * fator / (m.peso * m.disponibilidade[dia.dayOfWeek.value - 1])
            }
            if (quem != null) carga[quem] = carga.getValue(quem) + pontos
            novas.add(JSONObject().put("id", ++ultimoId).put("tarefa_id", t.getInt("id")).put("tarefa", t.getString("nome"))
                .put("membro_id", quem?.id ?: JSONObject.NULL).put("dia", dia.toString()).put("pontos", pontos)
                .put("feito_em", JSONObject.NULL).put("horario", t.opt("horario")).put("duracao", t.getInt("duracao")))
        }
        casa.atribuicoes = novas.sortedWith(compareBy({ it.getString("dia") }, { it.isNull("horario") }, { it.optString("horario") }))
    }

    private fun estado(casa: Casa, eu: Membro): JSONObject {
        val dias = diasDaSemana()
        val feitoTotal = casa.atribuicoes.filter { !it.isNull("feito_em") }.sumOf { it.getInt("pontos") }
        val pesoTotal = casa.membros.sumOf { it.peso }
        return JSONObject()
            .put("eu", JSONObject().put("id", eu.id).put("admin", eu.admin).put("agendaUrl", eu.agendaUrl ?: JSONObject.NULL))
            .put("casa", JSONObject().put("nome", casa.nome).put("codigo", casa.codigo).put("modo", casa.modo))
            .put("semana", dias[0].toString()).put("hoje", hoje().toString())
            .put("membros", JSONArray(casa.membros.map { m ->
                JSONObject().put("id", m.id).put("nome", m.nome).put("peso", m.peso).put("ausente_ate", m.ausenteAte ?: JSONObject.NULL)
                    .put("admin", if (m.admin) 1 else 0).put("disponibilidade", JSONArray(m.disponibilidade))
            }))
            .put("tarefas", JSONArray(casa.tarefas))
            .put("atribuicoes", JSONArray(casa.atribuicoes))
            .put("placar", JSONArray(casa.membros.map { m ->
                val minhas = casa.atribuicoes.filter { it.opt("membro_id") == m.id }
                val feitos = minhas.filter { !it.isNull("feito_em") }.sumOf { it.getInt("pontos") }
                JSONObject().put("membroId", m.id).put("nome", m.nome).put("feitos", feitos)
                    .put("previstos", minhas.sumOf { it.getInt("pontos") })
                    .put("saldo", if (pesoTotal > 0) Math.round((feitos - feitoTotal * m.peso / pesoTotal) * 10) / 10.0 else 0.0)
            }))
            .put("preferencias", JSONArray(eu.preferencias.map { (t, n) -> JSONObject().put("tarefa_id", t).put("nivel", n) }))
            .put("condicoes", JSONArray(casa.condicoes))
            .put("diasCondicoes", JSONArray(dias.map { d ->
                JSONObject().put("dia", d.toString()).put("condicoes", JSONArray(casa.condicoes.filter { vale(it, d) }.map { it.getInt("id") }))
            }))
    }
}
