/*
 * Tests the app's background work against the test server: exporting my assignments to the phone's
 * calendar, morning and evening reminder alarms with their notification, and the queue of
 * failed-connection logs. Each test sets up a house as Ana, adds tasks through the API, then works
 * the UI. It checks the calendar provider's rows, the shadow alarm and notification managers, or
 * the log batches the server received.
 */
package com.evmedex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SegundoPlanoTest : TesteComServidor() {
    private val app = RuntimeEnvironment.getApplication()

    /** Uma tarefa sempre minha (de 45 minutos). */
    private fun minha(nome: String, horario: String, vezes: Int = 7, condicaoId: Int? = null) =
        tarefa(nome, vezes, estado.euId, condicaoId, horario = horario)

    @Test
    fun agendaDoCelularRecebeMinhasAtribuicoes() {
        Robolectric.setupContentProvider(AgendaProvedor::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(*Agenda.PERMISSOES)
        val cr = app.contentResolver
        // Inserts a visible calendar row for one account and returns the new row id parsed from
        // the returned Uri.
        fun agenda(nome: String, acesso: Int) = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, nome); put(Calendars.ACCOUNT_NAME, "ana@casa")
            put(Calendars.CALENDAR_ACCESS_LEVEL, acesso); put(Calendars.VISIBLE, 1)
        })!!)
        val pessoal = agenda("Pessoal", Calendars.CAL_ACCESS_OWNER)
        // With only read access, this calendar is expected not to be offered as a choice.
        agenda("Feriados", Calendars.CAL_ACCESS_READ)
        val trabalho = agenda("Trabalho", Calendars.CAL_ACCESS_OWNER)
        // Returns each event of one calendar as [title, start millis, end millis, allDay], so
        // whole rows can be matched with in.
        fun eventos(cal: Long) = cr.query(Events.CONTENT_URI, arrayOf(Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY), "calendar_id = ?", arrayOf("$cal"), null)!!
            .use { c -> generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3)) else null }.toList() }
        criarCasa()
        minha("Louça", "19:30")
        // An empty horario leaves the task without a time, which the export is expected to write
        // as an all-day event.
        minha("Lixo", "")
        clicar("Casa")
        rolarAte("Pessoal")
        tela.onNodeWithText("Feriados").assertDoesNotExist()
        clicar("Pessoal")
        val hoje = LocalDate.parse(estado.hoje)
        // The timed task starts at 19:30 São Paulo time, and with the 45-minute duration set by
        // tarefa it ends 2,700,000 ms later.
        val inicio = hoje.atTime(19, 30).atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli()
        // All-day events are expected to run from today's UTC midnight to the next one, 86,400,000
        // ms later.
        val meiaNoite = hoje.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val ev = eventos(pessoal)
        // Two tasks at 7 times a week give 14 events.
        assertEquals(14, ev.size)
        assertTrue(listOf("Louça", inicio, inicio + 45 * 60_000, 0) in ev)
        assertTrue(listOf("Lixo", meiaNoite, meiaNoite + 86_400_000, 1) in ev)
        clicar("Hoje")
        clicar("Louça")
        // Completing the assignment on the Hoje tab should retitle its event with a check mark,
        // and esperar polls until it appears.
        esperar { eventos(pessoal).count { it[0] == "✓ Louça" } == 1 }
        clicar("Casa")
        rolarAte("Trabalho")
        clicar("Trabalho")
        // Choosing another calendar moves the events: the old one empties and the new one holds
        // all 14.
        assertEquals(0, eventos(pessoal).size)
        assertEquals(14, eventos(trabalho).size)
        clicar("Desligar")
        assertEquals(0, eventos(trabalho).size)
    }

    @Test
    fun lembretesAgendamEAvisamDasMinhasTarefasDeHoje() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Gives the local hour of each scheduled alarm, sorted, so the order they were scheduled
        // in does not matter.
        fun horas() = alarmes.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) }.sorted()
        criarCasa()
        // Uma regra que vale só hoje: as duas tarefas caem hoje.
        val hojeRegra = api(vm.api.token, "POST", "/api/condicoes", JSONObject().put("nome", "Hoje").put("tipo", "semanal")
            .put("dias", JSONArray(listOf(LocalDate.parse(estado.hoje).dayOfWeek.value - 1)))).getJSONArray("condicoes").getJSONObject(0).getInt("id")
        minha("Louça", "", 1, hojeRegra)
        minha("Lixo", "", 1, hojeRegra)
        clicar("Casa")
        rolarAte("Salvar horários")
        tela.onNodeWithText("Hora da manhã").performTextReplacement("7")
        tela.onNodeWithText("Hora da noite").performTextReplacement("21")
        clicar("Salvar horários")
        assertEquals(listOf(7, 21), horas())
        // onNode needs exactly one toggleable node, the reminders switch: off cancels both alarms,
        // on schedules them again.
        clicar(tela.onNode(isToggleable()))
        assertEquals(emptyList<Int>(), horas())
        clicar(tela.onNode(isToggleable()))
        assertEquals(listOf(7, 21), horas())

        // O alarme da manhã: o receptor busca o estado, avisa e reagenda.
        val manha = alarmes.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("tipo", 0) == 1 }.operation!!
        val nm = app.getSystemService(NotificationManager::class.java)
        val avisos = shadowOf(nm)
        fun disparar() {
            // Every alarm is cancelled first, so the later count of 2 can only come from the
            // receiver rescheduling after send.
            for (a in alarmes.scheduledAlarms.toList()) app.getSystemService(AlarmManager::class.java).cancel(a.operation)
            manha.send()
            esperar { alarmes.scheduledAlarms.size == 2 }
        }
        disparar()
        val n = avisos.allNotifications.single()
        assertEquals("Hoje você tem 2 tarefas", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Louça · Lixo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // With every assignment completed through the API nothing is left for today, so the next
        // firing posts no notification.
        for (a in estado.atribuicoes) api(vm.api.token, "POST", "/api/atribuicoes/${a.id}/concluir")
        nm.cancelAll()
        disparar()
        assertTrue(avisos.allNotifications.isEmpty())

        rolarAte("Sair")
        clicar("Sair")
        assertEquals(emptyList<Int>(), horas())
    }

    @Test
    fun registroGuardaOsUltimos50SemConexaoEMandaEmLotesDe20() {
        // Binds a free port and closes it at once, so requests to this address fail to connect.
        val morto = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val casa = app.getSharedPreferences("casa", Context.MODE_PRIVATE)
        casa.edit().putString("servidor", morto).commit()
        fun fila() = JSONArray(app.getSharedPreferences("casa_logs", Context.MODE_PRIVATE).getString("fila", "[]")).length()
        // Os envios do Registro em curso: espera cada um acabar antes do próximo aviso.
        val envios = (Registro::class.java.getDeclaredField("escopo").apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext.job
        tela.onNodeWithText("Servidor").performTextReplacement(morto)
        var antesDosUltimos = Instant.MIN
        for (i in 1..55) {
            clicar("Criar casa")
            // Each failed create adds one sem_conexao entry, and the queue grows to 50 and then
            // stays at 50.
            esperar { envios.children.none() && fila() == minOf(i, 50) }
            // Taken after the fifth attempt: the 50 entries kept should come from attempts 6 to
            // 55, all later than this.
            if (i == 5) antesDosUltimos = Instant.now()
        }
        // O servidor volta a responder: na próxima abertura do app a fila vai para ele.
        casa.edit().putString("servidor", servidor.url).commit()
        tela.activityRule.scenario.recreate()
        esperar { servidor.lotesDeLogs.sumOf { it.length() } == 50 }
        // The 50 entries go out in batches of at most 20, that is 20, 20 and 10.
        assertEquals(listOf(20, 20, 10), servidor.lotesDeLogs.map { it.length() })
        val logs = servidor.lotesDeLogs.flatMap { l -> List(l.length()) { l.getJSONObject(it) } }
        assertTrue(logs.all { it.getString("evento") == "sem_conexao" && Instant.parse(it.getString("quando")) > antesDosUltimos })
        assertEquals(0, fila())
    }
}
