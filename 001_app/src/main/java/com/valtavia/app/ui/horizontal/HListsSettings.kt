package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.lists.ListActionsDialog
import com.valtavia.app.ui.theme.FpColors

@Composable
fun HLists(
    lists: List<SavedList>,
    active: SavedList?,
    account: AccountState,
    identity: DeviceIdentity?,
    onBack: () -> Unit,
    onActivate: (SavedList) -> Unit,
    onRename: (SavedList, String) -> Unit,
    onDelete: (SavedList) -> Unit,
    onEdit: (SavedList) -> Unit,
    onAddList: () -> Unit,
    onRefresh: () -> Unit,
    onAddWithCode: (() -> Unit)?,
    siteUrl: String?,
) {
    // List whose actions dialog is open, or null when no dialog is shown.
    var manage by remember { mutableStateOf<SavedList?>(null) }
    FpBackground {
        // The trailing lambda stores the chosen list, which opens its actions dialog.
        HListsContent(identity, onRefresh, onAddWithCode, siteUrl, lists, active, account, onActivate, onAddList, onBack) { manage = it }
    }
    // Every action runs its handler and then clears manage, so the dialog closes after any choice
    // as well as on dismiss.
    manage?.let { l ->
        val hActive = l.id == active?.id
        ListActionsDialog(
            list = l, active = hActive, isTv = true,
            onDismiss = { manage = null },
            onActivate = { onActivate(l); manage = null },
            onEdit = { onEdit(l); manage = null },
            onRename = { name -> onRename(l, name); manage = null },
            onDelete = { onDelete(l); manage = null },
        )
    }
}

@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background and border share one shape so the outline follows the fill; padding comes last so
    // content sits inside the border.
    Column(
        modifier = modifier
            .background(FpColors.surface, RoundedCornerShape(20.dp))
            .border(1.dp, FpColors.border, RoundedCornerShape(20.dp))
            .padding(22.dp),
        content = content,
    )
}
