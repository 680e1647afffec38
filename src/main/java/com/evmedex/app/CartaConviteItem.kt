/*
 * Wraps the invite-code row in a full-width, padded outlined card for a lazy list item, building
 * CartaCodigoContent from the same estado and context.
 */
package com.evmedex.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CartaConviteItem(private val estado: Estado, private val context: Context) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // with() brings the ColumnScope extension Content into reach inside the card body.
            with(CartaCodigoContent(estado, context)) { Content() }
        }
    }
}
