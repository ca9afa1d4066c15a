package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.theme.FpColors

/**
 * Two-pane layout with saved lists on the left and the device panel on the right. It must be
 * called from inside a Box because of the BoxScope receiver.
 */
@Composable
private fun BoxScope.HListsContent(
    identity: DeviceIdentity,
    onRefresh: () -> Unit,
    onAddWithCode: () -> Unit,
    siteUrl: String,
    lists: List<SavedList>,
    active: SavedList?,
    account: AccountState,
    onActivate: (SavedList) -> Unit,
    onAddList: () -> Unit,
    onBack: () -> Unit,
    manage: MutableState<SavedList?>
) {
    // The safe-drawing insets are applied before the fixed padding, so the 36dp and 20dp margins
    // sit inside the system bars. The two column weights, 0.62 and 0.38, add up to 1 and split the
    // width left after the 28dp gap.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 36.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ---------- Coluna 1: lista de listas salvas ----------
        Column(
            Modifier
                .weight(0.62f)
                .fillMaxHeight()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HBackButton(onBack)
                Spacer(Modifier.width(18.dp))
                Column {
                    Text(
                        tr("Minhas listas"),
                        style = MaterialTheme.typography.displayMedium,
                        color = FpColors.textPrimary
                    )
                    Text(
                        tr("Toque numa lista para usar. Em Opções você edita os dados, renomeia ou remove."),
                        style = MaterialTheme.typography.bodyLarge,
                        color = FpColors.textSecondary
                    )
                }
            }
            Spacer(Modifier.height(22.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 takes the free width and pushes the count badge to the right end.
                Text(
                    tr("LISTAS SALVAS"),
                    style = MaterialTheme.typography.labelMedium,
                    color = FpColors.accent,
                    modifier = Modifier.weight(1f)
                )
                // Exactly one list gets the singular label; any other count, including zero, uses
                // the plural template, so 0 gives "0 listas" and 3 gives "3 listas".
                Text(
                    if (lists.size == 1) tr("1 lista") else tr("{0} listas", lists.size),
                    style = MaterialTheme.typography.labelLarge,
                    color = FpColors.textPrimary,
                    modifier = Modifier
                        .background(FpColors.surface, RoundedCornerShape(99.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
            Spacer(Modifier.height(12.dp))

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(4.dp)
            ) {
                // This LazyColumn's scope is passed explicitly so savedListItems can add its items
                // here, and manage lets an item mark itself as the list being managed.
                savedListItems(
                    lists,
                    active,
                    account,
                    onActivate,
                    manage,
                    onAddList,
                    this
                )
            }
        }

        // ---------- Coluna 2: dispositivo + ações ----------
        DevicePanel(
            identity = identity,
            onRefresh = onRefresh,
            onAddWithCode = onAddWithCode,
            siteUrl = siteUrl,
            modifier = Modifier
                .weight(0.38f)
                .fillMaxHeight()
        )
    }
}

// Applies the new name and clears the list being managed.
private fun confirmRename(
    onRename: (SavedList, String) -> Unit,
    list: SavedList,
    manage: MutableState<SavedList?>,
    name: String
) {
    onRename(list, name)
    // Cleared only after onRename so the callback still receives the list being managed; null
    // means no list is being managed.
    manage.value = null
}
