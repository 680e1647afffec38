/*
 * Draws the invite-code row inside a card column: an uppercase label with the code from estado
 * below it on the left, and a Convidar button that passes the same estado and context to
 * CopiarConviteAction to share the code.
 */
package com.evmedex.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CartaCodigoContent(private val estado: Estado, private val context: Context) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the label column the leftover width, so the button keeps its natural
            // size at the row's end.
            Column(Modifier.weight(1f)) {
                Text("Código de convite".uppercase(), style = MaterialTheme.typography.labelSmall, color = grafite.grafiteSuave)
                Text(estado.codigo, style = EstiloValor)
            }
            TextButton(
                onClick = CopiarConviteAction(estado, context),
                shape = RaioBotao,
            ) {
                Text("Convidar")
            }
        }
    }
}
