/*
 * Shows a dialog of actions for one saved list as a three-step flow kept in local state: options,
 * rename and confirm removal. Use and Edit call their handlers directly from the options step.
 * Rename and Remove first move to their own step, and Cancel in either step goes back to options.
 * On TV a single FocusRequester is attached to one control in each step, and it is asked for focus
 * again whenever the step changes.
 */
package com.valtavia.app.ui.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.FpTextField
import com.valtavia.app.ui.theme.FpColors

/** Which step of the dialog is shown. */
private enum class ListStep { Options, Rename, Delete }

/**
 * The options of one saved list: use it, edit its login, rename it or remove it from the device.
 * Rename and remove open their own step; every choice calls its handler, and the caller closes the
 * dialog. With [isTv] the first action takes focus, so the remote's OK works at once.
 */
@Composable
fun ListActionsDialog(
    list: SavedList,
    active: Boolean,
    isTv: Boolean,
    onDismiss: () -> Unit,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onRename: (newName: String) -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on list.id, so opening the dialog for another list starts again at Options.
    var step by remember(list.id) { mutableStateOf(ListStep.Options) }
    val first = remember { FocusRequester() }
    // Keyed on step, so every step change moves focus to that step's chosen control. runCatching
    // drops the failure when the requester is not yet attached.
    if (isTv) LaunchedEffect(step) { runCatching { first.requestFocus() } }
    // Shared by the option buttons so they line up at full width, at least 280 dp wide.
    val wide = Modifier.fillMaxWidth().widthIn(min = 280.dp)
    when (step) {
        ListStep.Options -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(list.name, color = FpColors.textPrimary) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (active) {
                        Text(tr("● Em uso"), color = FpColors.success, style = MaterialTheme.typography.labelLarge)
                    }
                    // The list in use has nothing to switch to, so the first action is Edit there.
                    if (!active) FpPrimaryButton(tr("Usar esta lista"), onActivate, wide.focusRequester(first))
                    // Edit carries the requester only when the list is active, so exactly one
                    // button in this step owns it.
                    FpSecondaryButton(tr("Editar usuário, senha e URL"), onEdit, if (active) wide.focusRequester(first) else wide)
                    FpSecondaryButton(tr("Renomear"), { step = ListStep.Rename }, wide)
                    FpSecondaryButton(tr("Remover do aparelho"), { step = ListStep.Delete }, wide)
                }
            },
            confirmButton = { FpSecondaryButton(tr("Fechar"), onDismiss) },
            containerColor = FpColors.surfaceRaised,
        )
        // The name lives inside this branch, so leaving the step by Cancel discards the edit, and
        // coming back starts again from the saved name.
        ListStep.Rename -> {
            var name by remember(list.id) { mutableStateOf(list.name) }
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text(tr("Renomear lista"), color = FpColors.textPrimary) },
                text = {
                    FpTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = tr("Nome da lista"),
                        modifier = Modifier.focusRequester(first),
                        onSubmit = { onRename(name) },
                    )
                },
                confirmButton = { FpPrimaryButton(tr("Salvar"), { onRename(name) }) },
                dismissButton = { FpSecondaryButton(tr("Cancelar"), { step = ListStep.Options }) },
                containerColor = FpColors.surfaceRaised,
            )
        }
        // The in-use sentence is appended only for the active list, whose removal changes which
        // list is in use.
        ListStep.Delete -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(tr("Remover \"{0}\"?", list.name), color = FpColors.textPrimary) },
            text = {
                Text(
                    tr("A lista sai deste aparelho, junto com os favoritos e o \"Continuar assistindo\" dela. ") +
                        tr("A sua assinatura no servidor não é afetada; dá para adicionar de novo depois.") +
                        (if (active) tr("\n\nComo ela está em uso, o app passa para a próxima lista salva.") else ""),
                    color = FpColors.textSecondary,
                )
            },
            confirmButton = { FpPrimaryButton(tr("Remover"), onDelete) },
            // Cancel takes the focus, so a stray OK on the remote removes nothing.
            dismissButton = { FpSecondaryButton(tr("Cancelar"), { step = ListStep.Options }, Modifier.focusRequester(first)) },
            containerColor = FpColors.surfaceRaised,
        )
    }
}
