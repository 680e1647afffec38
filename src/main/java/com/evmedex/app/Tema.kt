package com.evmedex.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * A static local recomposes everything under the provider when its value changes, rather than only
 * the readers, which suits a palette set once per theme. Reads outside TemaGrafite fall back to
 * the day palette.
 */
val LocalGrafite = staticCompositionLocalOf { GrafiteCores.Dia }
val grafite: GrafiteCores
    @Composable
    get() = LocalGrafite.current

// ---- As três famílias de tipografia ----
private val Newsreader = FontFamily(Font(R.font.newsreader_medium, FontWeight.Medium))
private val Figtree = FontFamily(
    Font(R.font.figtree_regular, FontWeight.Normal),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
)
private val PlexMono = FontFamily(Font(R.font.ibmplexmono_medium, FontWeight.Medium))

// 7 estilos nomeados.
private val tituloGrande = TextStyle(
    fontFamily = Newsreader,
    fontWeight = FontWeight.Medium,
    fontSize = 36.sp,
    lineHeight = 40.sp,
)
private val tituloMedio = TextStyle(
    fontFamily = Newsreader,
    fontWeight = FontWeight.Medium,
    fontSize = 26.sp,
    lineHeight = 32.sp,
)
private val tituloCartao = TextStyle(
    fontFamily = Figtree,
    fontWeight = FontWeight.SemiBold,
    fontSize = 17.sp,
    lineHeight = 24.sp,
)
private val corpo = TextStyle(
    fontFamily = Figtree,
    fontWeight = FontWeight.Normal,
    fontSize = 15.sp,
    lineHeight = 23.sp,
)
private val rotulo = TextStyle(
    fontFamily = Figtree,
    fontWeight = FontWeight.Medium,
    fontSize = 13.sp,
    lineHeight = 18.sp,
)
// Medium com espaçamento entre letras para marcar o rótulo.
private val legenda = TextStyle(
    fontFamily = Figtree,
    fontWeight = FontWeight.Medium,
    fontSize = 12.sp,
    lineHeight = 16.sp,
    letterSpacing = 0.06.em,
)
/**
 * This style is public and sits outside Typography, so it is reached only by referencing it
 * directly. The monospaced family keeps digits aligned across rows.
 */
val EstiloValor = TextStyle(
    fontFamily = PlexMono,
    fontWeight = FontWeight.Medium,
    fontSize = 15.sp,
    lineHeight = 22.sp,
)

/**
 * Several Material slots share one style, so editing tituloGrande changes displayLarge,
 * displayMedium, displaySmall and headlineLarge together.
 */
private val Tipos = Typography(
    // Grande e Médio são a mesma fonte em tamanhos diferentes.
    displayLarge = tituloGrande,
    displayMedium = tituloGrande,
    displaySmall = tituloGrande,
    headlineLarge = tituloGrande,
    headlineMedium = tituloMedio,
    headlineSmall = tituloMedio,
    titleLarge = tituloMedio,
    titleMedium = tituloCartao,
    titleSmall = tituloCartao,
    bodyLarge = corpo,
    bodyMedium = corpo,
    bodySmall = rotulo,
    labelLarge = rotulo,
    labelMedium = rotulo,
    labelSmall = legenda,
)

// Cantos do design system.
val RaioBotao = RoundedCornerShape(10.dp)

private val Formas = Shapes(
    extraSmall = RoundedCornerShape(10.dp),  // 10dp
    small = RoundedCornerShape(6.dp), // 6dp
    medium = RoundedCornerShape(10.dp), // 10dp
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

/**
 * O Material3 usaria as cores padrão dele em qualquer widget (ripple roxo ao
 * tocar num item, campo sublinhado, etc). Aqui as chaves do ColorScheme são
 * preenchidas com cores do design system, para o padrão do Compose não vazar
 * para a tela.
 */
private fun esquema(c: GrafiteCores, escuro: Boolean): ColorScheme {
    // The base scheme follows the mode, so any key not overridden below, such as scrim, keeps a
    // light or dark default that matches the palette.
    val casca = if (escuro) darkColorScheme() else lightColorScheme()
    return casca.copy(
        primary = c.nanquim,
        onPrimary = c.sobreNanquim,
        primaryContainer = c.nanquimTinta,
        onPrimaryContainer = c.grafite,
        inversePrimary = c.nanquimEscuro,
        secondary = c.grafiteSuave,
        onSecondary = c.folha,
        // Sem cor explícita o M3 usa um roxo lavanda que o sistema de tokens
        // não conhece.
        secondaryContainer = c.nanquimTinta,
        onSecondaryContainer = c.grafite,
        tertiary = c.grafiteSuave,
        onTertiary = c.folha,
        tertiaryContainer = c.nanquimTinta,
        onTertiaryContainer = c.grafite,
        background = c.papel,
        onBackground = c.grafite,
        surface = c.folha,
        onSurface = c.grafite,
        surfaceVariant = c.papel,
        onSurfaceVariant = c.grafiteSuave,
        surfaceTint = c.folha,
        surfaceBright = c.folha,
        surfaceContainer = c.papel,
        surfaceDim = c.folha,
        surfaceContainerLowest = c.folha,
        surfaceContainerHigh = c.folha,
        surfaceContainerHighest = c.folha,
        surfaceContainerLow = c.folha,
        inverseSurface = c.grafite,
        inverseOnSurface = c.papel,
        outline = c.linha,
        outlineVariant = c.linha,
        error = c.negativo,
        onError = c.folha,
        errorContainer = c.papel,
        onErrorContainer = c.negativo,
    )
}

/**
 * Tema raiz: fornece as cores do Grafite e aplica cores, tipografia e formas
 * ao MaterialTheme.
 */
@Composable
fun TemaGrafite(escuro: Boolean = isSystemInDarkTheme(), conteudo: @Composable () -> Unit) {
    // The palette and the escuro flag passed to esquema come from the same value; if they
    // diverged, the base scheme and the tokens would disagree.
    val cores = if (escuro) GrafiteCores.Noite else GrafiteCores.Dia
    // This is provided outside MaterialTheme so the content sees grafite and a
    // MaterialTheme.colorScheme built from the same palette.
    CompositionLocalProvider(LocalGrafite provides cores) {
        MaterialTheme(
            colorScheme = esquema(cores, escuro),
            typography = Tipos,
            shapes = Formas,
            content = conteudo,
        )
    }
}
