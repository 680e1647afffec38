package com.evmedex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A partida do app (mvn test -Dtest=Iniciar): o papel do aparelho e nada mais. Sobe o servidor da
 * casa de stubs/ em 127.0.0.1 (porta em -Dcasa.porta), registra a agenda substituta, guarda o
 * endereço do servidor como o salvo e abre o MainActivity; grava a tela em target/tela.png e
 * imprime os textos dela.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Iniciar {
    @get:Rule val tela = createEmptyComposeRule()

    @Test
    fun iniciar() {
        val servidor = CasaServidor(System.getProperty("casa.porta", "8095").toInt()).iniciar()
        Robolectric.setupContentProvider(AgendaProvedor::class.java, "com.android.calendar")
        RuntimeEnvironment.getApplication().getSharedPreferences("casa", Context.MODE_PRIVATE)
            .edit().putString("servidor", servidor.url).commit()
        ActivityScenario.launch(MainActivity::class.java).use { cena ->
            tela.waitForIdle()
            cena.onActivity { a ->
                val v = a.window.decorView
                val foto = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(foto))
                File("target/tela.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val textos = tela.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } }.filter { it.isNotBlank() }
            println("Tela (target/tela.png):\n" + textos.joinToString("\n"))
        }
        servidor.parar()
    }
}
