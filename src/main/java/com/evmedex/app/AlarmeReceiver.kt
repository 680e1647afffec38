package com.evmedex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o alarme agendado e o boot/atualização do app. O alarme dispara o
 * lembrete do tipo pedido e reagenda; boot/atualização só reagenda. Roda numa
 * thread fora da UI.
 */
class AlarmeReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Registro.iniciar(c)
        // goAsync keeps the broadcast alive while the thread runs. finish must always be called,
        // hence the finally.
        val pending = goAsync()
        Thread {
            try {
                when (i.action) {
                    Intent.ACTION_BOOT_COMPLETED,
                    Intent.ACTION_MY_PACKAGE_REPLACED ->
                        // boot/atualização: só reagenda
                        Lembretes.agendar(c)
                    else -> {
                        // A missing "tipo" extra defaults to 1.
                        Lembretes.disparar(c, i.getIntExtra("tipo", 1))
                        Lembretes.agendar(c)
                    }
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
