package com.evmedex.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Integração com a agenda do celular: as atribuições do membro logado viram
 * eventos na agenda escolhida. A escolha e o mapa de eventos ficam por
 * aparelho, nas SharedPreferences. Só aparecem as agendas visíveis em que se
 * pode escrever (acesso >= CONTRIBUTOR).
 **/
object Agenda {

    /** uma agenda selecionável: id, nome de exibição e conta. */
    data class Calendario(val id: Long, val nome: String, val conta: String)

    /** as duas permissões de agenda, pedidas juntas. */
    val PERMISSOES = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    )

    /** os eventos com horário são sempre no fuso de São Paulo. */
    private val FUSO = ZoneId.of("America/Sao_Paulo")

    private fun prefs(c: Context) = c.getSharedPreferences("casa", Context.MODE_PRIVATE)

    fun temPermissao(c: Context) =
        PERMISSOES.all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }

    /** id da agenda escolhida, ou null se nenhuma foi escolhida ou se falta a
     *  permissão. */
    fun calendarioEscolhido(c: Context): Long? =
        prefs(c).getLong("agenda_calendario", -1).takeIf { it >= 0 && temPermissao(c) }

    /**
     * Agendas visíveis em que este celular pode escrever, na ordem que o
     * Android entrega. Sem permissão, a lista vem vazia.
     */
    fun calendarios(c: Context): List<Calendario> {
        if (!temPermissao(c)) return emptyList()
        val out = mutableListOf<Calendario>()
        c.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
            ),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND " +
                "${CalendarContract.Calendars.VISIBLE} = 1",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        )?.use { cur ->
            while (cur.moveToNext()) {
                out.add(Calendario(
                    id = cur.getLong(0),
                    nome = cur.getString(1) ?: "Agenda",
                    conta = cur.getString(2) ?: "",
                ))
            }
        }
        return out
    }

    /** Guarda a agenda escolhida e despeja a semana nela. Trocar de agenda limpa
     *  os eventos da anterior. */
    fun escolher(c: Context, id: Long, e: Estado?) {
        val anterior = calendarioEscolhido(c)
        // Read the old id before saving the new one: apagarTodos removes the events listed in the
        // map, which belong to the previous calendar.
        if (anterior != null && anterior != id) apagarTodos(c)
        prefs(c).edit().putLong("agenda_calendario", id).apply()
        // A null state only saves the choice; events appear on the next sincronizar.
        if (e != null) sincronizar(c, e)
    }

    /** Desliga a integração e tira da agenda os eventos criados por ela. */
    fun desligar(c: Context) {
        // Delete before dropping the key. Without permission apagarTodos returns early and the
        // event map is kept.
        apagarTodos(c)
        prefs(c).edit().remove("agenda_calendario").apply()
    }

    // id da atribuição → [id do evento na agenda, dia] (por este aparelho)

    private fun mapa(c: Context): JSONObject =
        JSONObject(prefs(c).getString("agenda_eventos", "{}") ?: "{}")

    private fun salvarMapa(c: Context, m: JSONObject) =
        prefs(c).edit().putString("agenda_eventos", m.toString()).apply()

    /**
     * Sincroniza as atribuições do membro logado com a agenda: a nova vira
     * evento novo, a que já tem evento é atualizada nele; a que sumiu tem o
     * evento apagado, menos as de semanas anteriores, que ficam como histórico.
     */
    @Synchronized
    fun sincronizar(c: Context, e: Estado) {
        // With no calendar chosen or no permission, nothing is touched and the stored map stays as
        // it was.
        val cal = calendarioEscolhido(c) ?: return
        try {
            val cr = c.contentResolver
            val map = mapa(c)
            val novo = JSONObject()
            val minhas = e.atribuicoes.filter { it.membroId == e.euId }
            for (a in minhas) {
                val values = valores(a, e, cal)
                val evId = map.optJSONArray(a.id.toString())?.optLong(0)
                // A result other than 1, such as for an event deleted in the calendar app, falls
                // through to inserting a new event.
                val atualizado = evId != null && cr.update(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, evId),
                    values, null, null,
                ) == 1
                val idEvento = if (atualizado) evId else {
                    // A failed insert leaves the assignment out of the new map, so the next run
                    // tries the insert again.
                    val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values) ?: continue
                    ContentUris.parseId(uri)
                }
                // o dia entra junto pra limpeza saber se o evento é desta
                // semana ou de uma anterior
                novo.put(a.id.toString(), JSONArray().put(idEvento).put(a.dia))
            }
            // o que sumiu da lista é apagado da agenda, a não ser que seja de
            // uma semana que já passou
            for (k in map.keys()) {
                if (novo.has(k)) continue
                val antigo = map.getJSONArray(k)
                // Days are compared as strings. For ISO dates this matches chronological order.
                // Older entries stay in the calendar but are left out of the new map, so they are
                // never touched again.
                if (antigo.optString(1) >= e.semana) {
                    cr.delete(ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, antigo.getLong(0)), null, null)
                }
            }
            // The map is replaced as a whole and keeps only this run's assignments.
            salvarMapa(c, novo)
        } catch (ex: Exception) {
            // falha na agenda só é registrada
            Registro.aviso("agenda_falhou", ex)
        }
    }

    /** Com horário: evento no fuso de São Paulo, com a duração da atribuição.
     *  Sem horário: evento de dia inteiro em UTC. */
    private fun valores(a: Atribuicao, e: Estado, cal: Long): ContentValues {
        val v = ContentValues()
        // Expects an ISO date. A parse error is caught by sincronizar.
        val dia = LocalDate.parse(a.dia)
        v.put(CalendarContract.Events.CALENDAR_ID, cal)
        // The title is rewritten on every update, so marking the task done shows up on the
        // existing event.
        v.put(CalendarContract.Events.TITLE, (if (a.feito) "✓ " else "") + a.tarefa)
        v.put(
            CalendarContract.Events.DESCRIPTION,
            "${a.pontos} pt · casa ${e.casaNome} (app Casa)",
        )
        if (a.horario != null) {
            // For example, horario "19:30" with duracao 45 gives an event from 19:30 to 20:15
            // local time.
            val inicio = dia.atTime(LocalTime.parse(a.horario)).atZone(FUSO)
            v.put(CalendarContract.Events.DTSTART, inicio.toInstant().toEpochMilli())
            v.put(
                CalendarContract.Events.DTEND,
                inicio.plusMinutes(a.duracao.toLong()).toInstant().toEpochMilli(),
            )
            v.put(CalendarContract.Events.EVENT_TIMEZONE, FUSO.id)
            v.put(CalendarContract.Events.ALL_DAY, 0)
        } else {
            // The calendar provider expects all-day events to run from UTC midnight to the next
            // UTC midnight.
            val inicio = dia.atStartOfDay(ZoneOffset.UTC)
            v.put(CalendarContract.Events.DTSTART, inicio.toInstant().toEpochMilli())
            v.put(
                CalendarContract.Events.DTEND,
                dia.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            v.put(CalendarContract.Events.ALL_DAY, 1)
        }
        // Marked free so these events do not block time as busy.
        v.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
        return v
    }

    /** Apaga da agenda tudo que foi mandado para ela e zera o mapa. */
    private fun apagarTodos(c: Context) {
        if (!temPermissao(c)) return
        val m = mapa(c)
        for (k in m.keys()) {
            // One failed delete does not stop the rest, and the map is cleared either way.
            runCatching {
                c.contentResolver.delete(ContentUris.withAppendedId(
                    CalendarContract.Events.CONTENT_URI, m.getJSONArray(k).getLong(0)), null, null)
            }
        }
        salvarMapa(c, JSONObject())
    }
}
