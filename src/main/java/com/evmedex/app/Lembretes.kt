/*
 * Schedules a morning and an evening local alarm through AlarmManager, each a broadcast to
 * AlarmeReceiver. When one fires, disparar fetches the server state, syncs Agenda and notifies the
 * signed-in member of their pending tasks. Settings and the token live in the private "casa"
 * preferences, and without a token nothing is scheduled or fired.
 */
package com.evmedex.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.Calendar

import kotlinx.coroutines.runBlocking

/**
 * Lembretes do dia, de manhã e à noite, por alarme local.
 * Só avisa das tarefas atribuídas a quem está conectado.
 */
object Lembretes {
  const val CANAL = "lembretes"
  /**
   * Each kind is used as the extra, the PendingIntent request code and the notification id, so
   * every kind replaces only its own alarm and notification.
   */
  private const val MANHA = 1
  private const val NOITE = 2

  private fun prefs(c: Context) = c.getSharedPreferences("casa", Context.MODE_PRIVATE)

  fun ativo(c: Context) = prefs(c).getBoolean("lembretes", true)
  /**
   * The defaults are 8 and 20, used as HOUR_OF_DAY with no range check.
   */
  fun horaManha(c: Context) = prefs(c).getInt("hora_manha", 8)
  fun horaNoite(c: Context) = prefs(c).getInt("hora_noite", 20)

  /** Salva as preferências e (re)agenda os alarmes — só quem está conectado. */
  fun configurar(c: Context, ativo: Boolean, manha: Int, noite: Int) {
    // apply writes asynchronously but updates the in-memory values at once, so agendar already
    // reads the new settings.
    prefs(c).edit().putBoolean("lembretes", ativo).putInt("hora_manha", manha).putInt("hora_noite", noite).apply()
    agendar(c)
  }

  /** Liga os alarmes nas próximas horas escolhidas, com janela de dez minutos. */
  fun agendar(c: Context) {
    val am = c.getSystemService(AlarmManager::class.java)
    for (tipo in listOf(MANHA, NOITE)) {
      // Cancelling first means that turning reminders off or signing out still removes the pending
      // alarm.
      am.cancel(intent(c, tipo))
      if (!ativo(c) || prefs(c).getString("token", null) == null) continue
      val hora = if (tipo == MANHA) horaManha(c) else horaNoite(c)
      val alvo = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hora)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
      }
      // For example, at 20:30 with the evening hour 20, today's 20:00 has passed, so the alarm
      // moves to 20:00 tomorrow.
      if (alvo.timeInMillis <= System.currentTimeMillis()) alvo.add(Calendar.DAY_OF_MONTH, 1)
      // The alarm is one-shot and wakes the device, firing anywhere within ten minutes after the
      // target.
      am.setWindow(AlarmManager.RTC_WAKEUP, alvo.timeInMillis, 10 * 60_000L, intent(c, tipo))
    }
  }

  /**
   * FLAG_UPDATE_CURRENT refreshes the extra on an existing intent with the same request code.
   */
  private fun intent(c: Context, tipo: Int): PendingIntent =
    PendingIntent.getBroadcast(
      c, tipo,
      Intent(c, AlarmeReceiver::class.java).putExtra("tipo", tipo),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  fun criarCanal(c: Context) {
    val canal = NotificationChannel(CANAL, "Lembretes de tarefas", NotificationManager.IMPORTANCE_DEFAULT)
    c.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
  }

  /** Busca o estado atual e avisa das tarefas pendentes. */
  fun disparar(c: Context, tipo: Int) {
    val p = prefs(c)
    val token = p.getString("token", null) ?: return
    val estado = runCatching {
      // This blocks the calling thread until the request ends, and any failure is logged and ends
      // the run with no notice.
      runBlocking {
        val api = Api(p.getString("servidor", null) ?: BuildConfig.SERVIDOR, token)
        api.chamar("GET", "/api/estado").paraEstado()
      }
    }.onFailure { Registro.aviso("lembrete_falhou", it) }.getOrNull() ?: return
    // Sincroniza a agenda local com o estado recebido.
    Agenda.sincronizar(c, estado)

    // Keeps undone tasks of this member that are due today or earlier, so overdue ones count too.
    val minhas = estado.atribuicoes.filter {
      it.membroId == estado.euId && !it.feito && it.dia <= estado.hoje
    }
    if (minhas.isEmpty()) return // nada seu: a casa não fala de trabalho alheio

    // For example, one evening task gives "Ainda falta 1 tarefa", and three give "Ainda faltam 3
    // tarefas".
    val titulo = if (tipo == MANHA)
      "Hoje você tem ${minhas.size} tarefa${if (minhas.size > 1) "s" else ""}"
    else
      "Ainda falta${if (minhas.size > 1) "m" else ""} ${minhas.size} tarefa${if (minhas.size > 1) "s" else ""}"
    notificar(c, tipo, titulo, minhas.joinToString(" · ") { it.tarefa })
  }

  private fun notificar(c: Context, id: Int, titulo: String, texto: String) {
    // On API 33 and later without the notification permission, it skips the notice silently.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    criarCanal(c)
    val abrir = PendingIntent.getActivity(
      c, 0, Intent(c, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val n = NotificationCompat.Builder(c, CANAL)
      .setSmallIcon(R.drawable.ic_notificacao)
      .setColor(GrafiteCores.Dia.nanquim.toArgb())
      .setContentTitle(titulo)
      .setContentText(texto)
      .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
      .setContentIntent(abrir)
      .setAutoCancel(true)
      .build()
    // Because the id is the kind, a morning notice never replaces an evening one.
    NotificationManagerCompat.from(c).notify(id, n)
  }
}
