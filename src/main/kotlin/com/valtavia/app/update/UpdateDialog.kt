/*
 * Turns the updater's state flow into one dialog or a one-shot message at a time. Each UpdateState
 * value picks a branch, and the buttons call back into the updater (start, dismiss) or its
 * installer (canInstall, openInstallPermission, install). A remembered needsPermission flag
 * switches the Ready state between an install-permission prompt and the install prompt. A resume
 * effect clears that flag once the installer reports it can install. All visible text goes through
 * tr with positional {0} arguments, and every dialog except the download one is built by the
 * private Box helper.
 */
package com.valtavia.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtavia.app.i18n.tr
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.ui.theme.FpColors

/**
 * Diálogo de atualização do ValtaVia: mostra o anúncio da nova versão,
 * o progresso do download, o pedido de permissão para instalar, a
 * confirmação da instalação e o erro de download. Os resultados da
 * checagem (já em dia / falhou) viram apenas uma mensagem.
 */
@Composable
fun UpdateDialog(updater: AppUpdater) {
    // With its default settings, collectAsStateWithLifecycle collects only while the lifecycle is
    // at least STARTED, so state changes made in the background show up on return.
    val state by updater.state.collectAsStateWithLifecycle()
    val platform = LocalPlatformActions.current
    // Ao retomar a tela (por exemplo, voltando das configurações), confere
    // de novo se a permissão de instalar apps já foi dada.
    var needsPermission by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect is set up once, and its block runs on every resume. Clearing the
    // flag only swaps the permission prompt back to the install prompt; the user still has to tap
    // Install.
    LifecycleResumeEffect(Unit) {
        if (needsPermission && updater.installer.canInstall()) {
            needsPermission = false
        }
        // LifecycleResumeEffect requires a pause/dispose block, and there is nothing to undo here.
        onPauseOrDispose {}
    }

    // Binding the delegated value to s lets the is-branches smart-cast it, which a by-delegated
    // property does not allow.
    when (val s = state) {
        UpdateState.Idle -> Unit
        UpdateState.UpToDate, UpdateState.CheckFailed -> {
            // Keyed on s, the message is shown once each time the state becomes UpToDate or
            // CheckFailed, not on every recomposition. dismiss is called only after showMessage
            // returns.
            LaunchedEffect(s) {
                val msg = if (s == UpdateState.UpToDate) {
                    tr("Você já está na versão mais recente ({0}).", updater.currentVersion)
                } else {
                    tr("Não foi possível verificar agora. Confira a internet e tente de novo.")
                }
                platform.showMessage(msg)
                updater.dismiss()
            }
        }
        is UpdateState.Available -> Box(
            title = tr("Atualização disponível"),
            body = tr(
                "A versão {0} do ValtaVia está pronta. Suas listas, favoritos e progresso continuam.",
                s.release.versionName,
            ),
            notes = updater.notesFor(s.release),
            confirm = tr("Atualizar agora") to { updater.start() },
            dismiss = tr("Depois") to { updater.dismiss() },
        )
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            dismissButton = { TextButton(onClick = updater::dismiss) { Text(tr("Depois")) } },
            title = { Text(tr("Baixando a atualização")) },
            text = {
                Column {
                    // The lambda form reads progress at draw time. Values are treated as a 0..1
                    // fraction, which the percentage text below also assumes.
                    LinearProgressIndicator(
                        progress = { s.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = FpColors.primaryBright,
                        trackColor = FpColors.surfaceRaised,
                    )
                    Spacer(Modifier.height(10.dp))
                    // toInt truncates, so a progress of 0.427 shows 42%, and 0.999 shows 99%
                    // rather than 100%.
                    Text(
                        "${(s.progress * 100).toInt()}%",
                        color = FpColors.textSecondary,
                    )
                }
            },
            containerColor = FpColors.surface,
        )
        is UpdateState.Ready -> {
            // needsPermission becomes true only when Install is tapped without permission. The
            // state stays Ready while this prompt is shown.
            if (needsPermission) {
                Box(
                    title = tr("Permitir a instalação"),
                    body = tr(
                        "Para instalar a atualização, o Android pede que você permita que o ValtaVia instale apps. Na próxima tela, ative a opção e volte aqui.",
                    ),
                    notes = null,
                    confirm = tr("Abrir configuração") to {
                        // A false result means the settings screen could not be opened, so the
                        // user is told where to grant the permission by hand. needsPermission
                        // stays true either way.
                        if (!updater.installer.openInstallPermission()) {
                            platform.showMessage(
                                tr("Abra as configurações do aparelho e permita instalar apps de fontes desconhecidas para o ValtaVia."),
                            )
                        }
                    },
                    dismiss = tr("Depois") to { updater.dismiss() },
                )
            } else {
                // The body text depends on installer.restartsApp: one version for an installer
                // that restarts the app itself, one for a system confirmation screen.
                Box(
                    title = tr("Pronto para instalar"),
                    body = if (updater.installer.restartsApp) {
                        tr(
                            // O instalador fecha e reabre o app sozinho.
                            "A versão {0} foi baixada e conferida. Clique em Instalar: o ValtaVia fecha, instala a nova versão e abre de novo sozinho.",
                            s.release.versionName,
                        )
                    } else {
                        tr(
                            // O sistema pede confirmação da instalação.
                            "A versão {0} foi baixada e conferida. Toque em Instalar e confirme na tela do Android.",
                            s.release.versionName,
                        )
                    },
                    notes = null,
                    confirm = tr("Instalar") to {
                        // Order matters here: permission is checked before install is tried.
                        // Without permission, install is never called, and the flag recomposes
                        // this branch into the permission prompt. A true result from install
                        // triggers nothing in this block.
                        when {
                            !updater.installer.canInstall() -> needsPermission = true
                            !updater.installer.install(s.file) ->
                                platform.showMessage(
                                    tr("Este aparelho não abriu o instalador. Tente de novo mais tarde."),
                                )
                        }
                    },
                    dismiss = tr("Depois") to { updater.dismiss() },
                )
            }
        }
        is UpdateState.Failed -> Box(
            title = tr("Não foi possível baixar"),
            body = tr(
                "A atualização não chegou completa. Confira a internet e tente de novo.",
            ),
            notes = null,
            confirm = tr("Tentar de novo") to { updater.start() },
            dismiss = tr("Depois") to { updater.dismiss() },
        )
    }
}

/**
 * Builds a two-button AlertDialog from label/action pairs. The dismiss action is also used as
 * onDismissRequest, so back or an outside tap behaves like the dismiss button.
 */
@Composable
private fun Box(
    title: String,
    body: String,
    notes: String?,
    confirm: Pair<String, () -> Unit>,
    dismiss: Pair<String, () -> Unit>,
) {
    AlertDialog(
        onDismissRequest = dismiss.second,
        confirmButton = { TextButton(onClick = confirm.second) { Text(confirm.first) } },
        dismissButton = { TextButton(onClick = dismiss.second) { Text(dismiss.first) } },
        title = { Text(title) },
        text = {
            Column {
                Text(body, color = FpColors.textSecondary)
                // Only null hides the "what changed" heading and its spacers; an empty string
                // would still show the heading over blank notes.
                if (notes != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        tr("O QUE MUDOU"),
                        color = FpColors.accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(notes, color = FpColors.textPrimary)
                }
            }
        },
        containerColor = FpColors.surface,
    )
}
