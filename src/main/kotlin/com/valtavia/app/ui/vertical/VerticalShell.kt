/*
 * Lays out the portrait screen. A background holds a column: the upper box fills the remaining
 * height with the caller's content for the current tab, and a bottom navigation bar holds one item
 * per MainTab entry. Selection is not stored here. The bar highlights the item equal to current
 * and reports clicks through onSelect, so the caller must pass a new current for the highlight and
 * content to change. Icons come from the private extension below, and labels pass through tr.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.theme.FpColors

/**
 * This is an exhaustive when over MainTab, so a new entry fails to compile until it is given an
 * icon here.
 */
private val MainTab.icon: ImageVector
    get() = when (this) {
        MainTab.Home -> Icons.Outlined.Home
        MainTab.Live -> Icons.Outlined.LiveTv
        MainTab.Movies -> Icons.Outlined.Movie
        MainTab.Series -> Icons.Outlined.Layers
        MainTab.More -> Icons.Outlined.Menu
    }

/** The portrait frame: the [current] tab's screen above a bottom bar with one item per [MainTab]. */
@Composable
fun VerticalShell(current: MainTab, onSelect: (MainTab) -> Unit, content: @Composable (MainTab) -> Unit) {
    FpBackground {
        Column {
            // weight(1f) gives the content all the height the bar does not take, which keeps the
            // bar pinned to the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) { content(current) }
            // navigationBarsPadding keeps the items clear of the system navigation bar.
            NavigationBar(containerColor = FpColors.surface, modifier = Modifier.navigationBarsPadding()) {
                // Items appear in the declaration order of MainTab.entries.
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == current,
                        onClick = { onSelect(tab) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tr(tab.label)) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = FpColors.primaryBright,
                            selectedTextColor = FpColors.primaryBright,
                            indicatorColor = FpColors.surfaceRaised,
                            unselectedIconColor = FpColors.textSecondary,
                            unselectedTextColor = FpColors.textSecondary,
                        ),
                    )
                }
            }
        }
    }
}
