/*
 * Starts logging, creates the reminder notification channel, asks for notification permission on
 * Android 13 and later, and schedules reminders, then picks a Compose screen from the view model's
 * state. The view model comes from viewModels(), so it outlives configuration changes. A logged-in
 * user with a refresh on every resume.
 */
package com.evmedex.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    private val vm: CasaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Registro.iniciar(this)
        // Canal dos lembretes e, a partir do Android 13, o pedido de permissão
        // de notificações; a resposta do pedido é ignorada.
        Lembretes.criarCanal(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Scheduling runs right after the permission request is launched and does not wait for the
        // answer.
        Lembretes.agendar(this)

        setContent {
            TemaGrafite(false) {
                Surface(Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background) {
                    // Login is checked first, so a leftover estado never shows Principal to a
                    // logged-out user.
                    when {
                        !vm.logado -> Boas_vindas(vm)
                        vm.estado != null -> Principal(vm)
                        else -> Carregando(vm)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so a logged-in start refreshes once here.
        if (vm.logado) vm.atualizar()
    }
}
