/*
 * Opens the system share chooser with a plain-text message naming the house and its code, both
 * read from estado when invoked.
 */
package com.evmedex.app

import android.content.Context
import android.content.Intent

class CopiarConviteAction(private val estado: Estado, private val context: Context) : () -> Unit {
    override fun invoke() {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Entre na casa \"${estado.casaNome}\" no app Casa com o código ${estado.codigo}")
        context.startActivity(Intent.createChooser(i, "Convidar"))
    }
}
