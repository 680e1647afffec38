package com.evmedex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro de falhas.
 *  - Erros caem numa fila pequena em SharedPreferences e são mandados ao servidor (POST /api/logs).
 *  - Travamentos (exceção não capturada) usam gravação SÍNCRONA (commit); a fila é mandada
 *    na próxima chamada de iniciar.
 */
object Registro {
    private const val MAX_FILA = 50
    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed upload from cancelling later launches.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs get() = app.getSharedPreferences("casa_logs", Context.MODE_PRIVATE)

    @Synchronized
    fun iniciar(c: Context) {
        // The crash handler is installed only once; later calls only flush the queue.
        if (::app.isInitialized) { enviarPendentes(); return }
        app = c.applicationContext
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            enfileirar("erro", "travamento", e, sincrono = true, extra = "thread ${t.name}")
            // Chains to the previous handler so normal crash handling still runs.
            anterior?.uncaughtException(t, e)
        }
        enviarPendentes()
    }

    fun erro(evento: String, e: Throwable, extra: String? = null) = registrar("erro", evento, e, extra)
    fun aviso(evento: String, e: Throwable, extra: String? = null) = registrar("aviso", evento, e, extra)

    private fun registrar(nivel: String, evento: String, e: Throwable, extra: String?) {
        // Calls made before iniciar are dropped.
        if (!::app.isInitialized) return
        Log.w("Casa", "$evento: ${e.message}", e)
        enfileirar(nivel, evento, e, sincrono = false, extra = extra)
        enviarPendentes()
    }

    @Synchronized
    private fun enfileirar(nivel: String, evento: String, e: Throwable, sincrono: Boolean, extra: String?) {
        if (!::app.isInitialized) return
        val arr = JSONArray(prefs.getString("fila", "[]"))
        val linha = JSONObject()
            .put("nivel", nivel).put("evento", evento)
            .put("mensagem", listOfNotNull("${e.javaClass.simpleName}: ${e.message}", extra).joinToString(" — "))
            .put("pilha", e.stackTraceToString().take(6000))
            .put("aparelho", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", Build.VERSION.RELEASE)
            .put("quando", Instant.now().toString())
        arr.put(linha)
        val saida = JSONArray()
        // Keeps only the newest MAX_FILA entries and drops the oldest. With 51 entries, indices
        // 1..50 survive.
        for (i in (maxOf(0, arr.length() - MAX_FILA) until arr.length())) saida.put(arr.get(i))
        // On a crash, commit() writes synchronously because the process is about to die and
        // apply() could be lost. Normal entries use the asynchronous apply().
        prefs.edit().putString("fila", saida.toString()).apply { if (sincrono) commit() else apply() }
    }

    @Synchronized
    private fun retirar(): JSONArray {
        val arr = JSONArray(prefs.getString("fila", "[]"))
        // Empties the queue synchronously before uploading, so entries logged during the upload go
        // into a fresh queue.
        if (arr.length() > 0) prefs.edit().putString("fila", "[]").commit()
        return arr
    }

    /** Manda os pendentes ao servidor; se falhar, devolve à fila p/ tentar da próxima vez. */
    fun enviarPendentes() {
        if (!::app.isInitialized) return
        escopo.launch {
            val arr = retirar()
            if (arr.length() == 0) return@launch
            val p = app.getSharedPreferences("casa", Context.MODE_PRIVATE)
            val api = Api(p.getString("servidor", null) ?: BuildConfig.SERVIDOR, p.getString("token", null))
            var enviados = 0
            try {
                // Batches of 20, so 50 entries go as 20, 20 and 10.
                for (inicio in 0 until arr.length() step 20) {  // lotes pequenos
                    val lote = JSONArray()
                    for (i in inicio until minOf(arr.length(), inicio + 20)) lote.put(arr.get(i))
                    api.chamar("POST", "/api/logs", JSONObject().put("logs", lote))
                    enviados += lote.length()
                }
            } catch (_: Exception) {
                // Drained entries not yet sent are put back ahead of newer ones to keep the order, then
                // trimmed to the newest 50.
                synchronized(Registro) {
                    // não conseguiu mandar: devolve para a fila (e junto os que entraram enquanto tentava)
                    val atual = JSONArray(prefs.getString("fila", "[]"))
                    val junto = JSONArray()
                    for (i in enviados until arr.length()) junto.put(arr.get(i))
                    for (i in 0 until atual.length()) junto.put(atual.get(i))
                    val saida = JSONArray()
                    for (i in (maxOf(0, junto.length() - MAX_FILA) until junto.length())) saida.put(junto.get(i))
                    prefs.edit().putString("fila", saida.toString()).apply()
                }
            }
        }
    }
}
