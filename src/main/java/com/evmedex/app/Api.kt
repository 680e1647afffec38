package com.evmedex.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cliente HTTP mínimo da API da casa. */
class Api(var servidor: String, var token: String?) {

    suspend fun chamar(metodo: String, caminho: String, corpo: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // trimEnd avoids a double slash when caminho starts with "/".
            val url = servidor.trimEnd('/') + caminho
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.apply {
                    requestMethod = metodo
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-App-Versao", "1.6")
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (corpo != null) {
                        doOutput = true
                        outputStream.use { it.write(corpo.toString().toByteArray()) }
                    }
                }
                // The error stream can be null, and the body then becomes "{}".
                val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
                val txt = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                // A body that is not JSON throws JSONException instead of ApiErro.
                val json = JSONObject(txt)
                if (c.responseCode >= 400) {
                    // Uses the server's "erro" field if present, otherwise something like "Erro
                    // 500".
                    throw ApiErro(json.optString("erro", "Erro ${c.responseCode}"), c.responseCode)
                }
                json
            } finally {
                c.disconnect()
            }
        }
}
