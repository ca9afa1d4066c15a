/*
 * Shows the portrait "Minhas listas" screen as one scrolling column: a header, a card for each
 * saved list, and an add button. Tapping a card calls onOpen directly. Its Opções button stores
 * the list with the Options step in one nullable pair, which drives a dialog drawn after the
 * background. Each dialog action either calls a handler and clears the pair, or replaces the pair
 * to move to the Rename or Delete step. The list in use is found by comparing ids with active,
 * both for card highlighting and for the choices and wording shown in the dialog.
 */
package com.valtavia.app.ui.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.FpTextField
import com.valtavia.app.ui.theme.FpColors

/** What the options dialog of one list shows. */
private enum class ListDialog { Options, Rename, Delete }

/**
 * "Minhas listas" for the portrait layout: tapping a list uses it; "Opções" edits, renames or
 * removes it; the last row adds a list. [active] is the list in use.
 */
@Composable
fun VListsScreen(
    lists: List<SavedList>,
    active: SavedList?,
    onBack: () -> Unit,
    onOpen: (SavedList) -> Unit,
    onSave: (SavedList, String) -> Unit,
    onDelete: (SavedList) -> Unit,
    onEdit: (SavedList) -> Unit,
    onAdd: () -> Unit,
) {
    // The list whose dialog is open and which step of it is shown; null shows no dialog.
    var manage by remember { mutableStateOf<Pair<SavedList, ListDialog>?>(null) }
    // The dialog is drawn outside this background, below the LazyColumn.
    FpBackground {
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is the first lazy item, so it scrolls away with the cards.
            // statusBarsPadding applies only to it.
            item {
                Column(Modifier.statusBarsPadding().padding(top = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Voltar"), tint = FpColors.textPrimary)
                        }
                        Spacer(Modifier.width(4.dp))
                        Text(tr("Minhas listas"), color = FpColors.textPrimary, style = MaterialTheme.typography.headlineLarge)
                    }
                    Text(
                        tr("Toque numa lista para usar. Em Opções você edita os dados, renomeia ou remove."),
                        color = FpColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
            // Cards are keyed by list id, so a rename keeps each card's identity and position
            // state.
            items(lists, key = { it.id }) { list ->
                val inUse = list.id == active?.id
                // Tapping the card body uses the list at once, and the in-use card is drawn as
                // selected.
                FpCard(onClick = { onOpen(list) }, modifier = Modifier.fillMaxWidth(), selected = inUse) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(list.name, color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            // Shows only the first four characters of the username followed by
                            // dots, then the server label. For example, "maria123" gives
                            // "mari••••". A name shorter than four characters is shown whole.
                            Text(
                                listOf(tr("Usuário {0}••••", list.username.take(4)), list.serverLabel).joinToString("  ·  "),
                                color = FpColors.textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (inUse) Text(tr("● Em uso"), color = FpColors.success, style = MaterialTheme.typography.labelLarge)
                        }
                        // Opens the dialog at its first step for this list.
                        TextButton(onClick = { manage = list to ListDialog.Options }) { Text(tr("Opções")) }
                    }
                }
            }
            item {
                FpSecondaryButton(tr("Adicionar lista"), onAdd, Modifier.fillMaxWidth(), leadingIcon = Icons.Outlined.Add)
            }
        }
    }
    // Every choice runs its handler and closes the dialog.
    manage?.let { (list, step) ->
        val close = { manage = null }
        when (step) {
            ListDialog.Options -> AlertDialog(
                onDismissRequest = close,
                title = { Text(list.name) },
                text = {
                    Column {
                        // The list already in use has no "use" action. Edit, Rename and Remove are
                        // offered for every list.
                        if (list.id != active?.id) {
                            TextButton(onClick = { onOpen(list); close() }) { Text(tr("Usar esta lista")) }
                        }
                        TextButton(onClick = { onEdit(list); close() }) { Text(tr("Editar usuário, senha e URL")) }
                        // Moving to another step replaces the whole pair and keeps the same list,
                        // so the dialog stays open.
                        TextButton(onClick = { manage = list to ListDialog.Rename }) { Text(tr("Renomear")) }
                        TextButton(onClick = { manage = list to ListDialog.Delete }) { Text(tr("Remover do aparelho"), color = FpColors.live) }
                    }
                },
                confirmButton = { TextButton(onClick = close) { Text(tr("Fechar")) } },
                containerColor = FpColors.surface,
            )
            ListDialog.Rename -> {
                // Remembered per list.id inside the Rename branch, so a fresh rename always starts
                // from the saved name.
                var name by remember(list.id) { mutableStateOf(list.name) }
                AlertDialog(
                    onDismissRequest = close,
                    title = { Text(tr("Renomear lista")) },
                    text = { FpTextField(value = name, onValueChange = { name = it }, label = tr("Nome da lista"), onSubmit = { onSave(list, name); close() }) },
                    confirmButton = { TextButton(onClick = { onSave(list, name); close() }) { Text(tr("Salvar")) } },
                    dismissButton = { TextButton(onClick = close) { Text(tr("Cancelar")) } },
                    containerColor = FpColors.surface,
                )
            }
            // The in-use sentence appears only when the list being removed matches active.
            ListDialog.Delete -> AlertDialog(
                onDismissRequest = close,
                title = { Text(tr("Remover \"{0}\"?", list.name)) },
                text = {
                    Text(
                        tr("A lista sai deste aparelho, junto com os favoritos e o \"Continuar assistindo\" dela. ") +
                            tr("A sua assinatura no servidor não é afetada; dá para adicionar de novo depois.") +
                            (if (list.id == active?.id) tr("\n\nComo ela está em uso, o app passa para a próxima lista salva.") else ""),
                    )
                },
                confirmButton = { TextButton(onClick = { onDelete(list); close() }) { Text(tr("Remover"), color = FpColors.live) } },
                dismissButton = { TextButton(onClick = close) { Text(tr("Cancelar")) } },
                containerColor = FpColors.surface,
            )
        }
    }
}
