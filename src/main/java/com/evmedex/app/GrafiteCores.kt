/*
 * Holds a two-variant colour palette as an immutable data class with one Color per visual role.
 * The companion provides a day and a night instance that fill every role, so callers pick a
 * variant and read colours by role name.
 */
package com.evmedex.app

import androidx.compose.ui.graphics.Color

/**
 * Paleta grafite, com variante clara (dia) e escura (noite).
 */
data class GrafiteCores(
  val papel: Color,
  val folha: Color,
  val grafite: Color,
  val grafiteSuave: Color,
  val linha: Color,
  val nanquim: Color,
  val nanquimEscuro: Color,
  val nanquimTinta: Color,
  val sobreNanquim: Color,
  val positivo: Color,
  val negativo: Color,
  val atencao: Color,
  val notas: Color,
  val financas: Color,
  val tarefas: Color,
  val editor: Color,
  val cerebro: Color,
) {
  companion object {
    /**
     * Lembretes takes nanquim from this instance as the notification accent, whatever variant the
     * screen uses.
     */
    val Dia = GrafiteCores(
      papel = Color(0xFFF4F5F2),
      folha = Color(0xFFFFFFFF),
      grafite = Color(0xFF1E2523),
      grafiteSuave = Color(0xFF5E6865),
      linha = Color(0xFFDFE3DF),
      nanquim = Color(0xFF2E5E5A),
      nanquimEscuro = Color(0xFF224744),
      nanquimTinta = Color(0xFFE2ECEA),
      sobreNanquim = Color(0xFFFFFFFF),
      positivo = Color(0xFF2F7D4F),
      negativo = Color(0xFFB3403A),
      atencao = Color(0xFF9A5D0C),
      notas = Color(0xFF3D5A80),
      financas = Color(0xFF4F6B3A),
      tarefas = Color(0xFF8A5F17),
      editor = Color(0xFF9A4E4E),
      cerebro = Color(0xFF6A5A8C),
    )

    /**
     * Every role is a required constructor parameter with no default, so a new role must be set
     * here and in Dia or compilation fails.
     */
    val Noite = GrafiteCores(
      papel = Color(0xFF121514),
      folha = Color(0xFF1A1E1D),
      grafite = Color(0xFFE6EAE7),
      grafiteSuave = Color(0xFF9AA4A0),
      linha = Color(0xFF2A302E),
      nanquim = Color(0xFF7FB5AE),
      nanquimEscuro = Color(0xFFA3CDC7),
      nanquimTinta = Color(0xFF1F3331),
      sobreNanquim = Color(0xFF121514),
      positivo = Color(0xFF6FCF97),
      negativo = Color(0xFFF08A84),
      atencao = Color(0xFFF0B860),
      notas = Color(0xFF8FAAD0),
      financas = Color(0xFF9DBF83),
      tarefas = Color(0xFFD6AE62),
      editor = Color(0xFFD99A9A),
      cerebro = Color(0xFFAD9FD6),
    )
  }
}
