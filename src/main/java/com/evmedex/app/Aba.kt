/*
 * Defines the app's four tabs as an enum, where each constant carries the title string and the
 * filled Material icon that callers show for that tab.
 */
package com.evmedex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Today
import androidx.compose.ui.graphics.vector.ImageVector

/** As 4 abas do app, com título e ícone. */
enum class Aba(val titulo: String, val icone: ImageVector) {
    Hoje("Hoje", Icons.Filled.Today),
    Semana("Semana", Icons.Filled.CalendarMonth),
    Tarefas("Tarefas", Icons.Filled.Checklist),
    Casa("Casa", Icons.Filled.Home);
}
