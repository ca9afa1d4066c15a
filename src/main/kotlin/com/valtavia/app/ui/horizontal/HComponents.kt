package com.valtavia.app.ui.horizontal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CategoryCount
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.MainTab
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.br

/**
 * A focusable, clickable surface of the TV layout. Focus (or the mouse over it) draws the bright
 * border and grows it by [focusedScale]; [selected] fills it with [focusedBackground] (the brand
 * blue when null) and [primary] marks the main action. Content is centred and white by default.
 */
@Composable
fun HFocusable(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    primary: Boolean = false,
    containerColor: Color = FpColors.surface,
    selected: Boolean = false,
    focusedScale: Float = 1.04f,
    focusedBackground: Color? = null,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val lit = focused || hovered
    val scale by animateFloatAsState(if (lit) focusedScale else 1f)
    val background = when {
        selected -> focusedBackground ?: FpColors.primary
        primary -> if (lit) FpColors.primaryBright else FpColors.primary
        else -> containerColor
    }
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(background, shape)
            .border(2.dp, if (lit) FpColors.primaryBright else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides Color.White) { content() }
    }
}

/** The round back button at the top left of every TV screen. */
@Composable
fun HBackButton(onBack: () -> Unit) {
    HFocusable(onBack, Modifier.size(52.dp), CircleShape) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = tr("Voltar"), tint = FpColors.textPrimary)
    }
}

/** A row of a side list: a label and its item count. */
@Composable
fun HSideItem(label: String, count: Int, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    HFocusable(
        onClick,
        modifier.fillMaxWidth().height(54.dp),
        RoundedCornerShape(14.dp),
        selected = selected,
        focusedScale = 1.02f,
    ) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                count.br(),
                color = if (selected) Color.White else FpColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** A category of the catalog's side list, with how many titles it holds. */
@Composable
fun CategoryItem(item: CategoryCount, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    HSideItem(item.category.name, item.count, selected, onClick, modifier)
}

/**
 * Top bar of a TV section: back to the home, the section tabs (live, movies, series) and the
 * section's own [content] (search, counters) filling the rest.
 */
@Composable
fun HSectionTop(
    section: MainTab,
    onBack: () -> Unit,
    onSelectSection: (MainTab) -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HBackButton(onBack)
        Spacer(Modifier.width(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(MainTab.Live, MainTab.Movies, MainTab.Series).forEach { tab ->
                HFocusable(
                    onClick = { if (tab != section) onSelectSection(tab) },
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    selected = tab == section,
                ) {
                    Text(tr(tab.label), Modifier.padding(horizontal = 18.dp), style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        Spacer(Modifier.width(20.dp))
        content()
    }
}

/** A pill of counters, each a value and its unit, e.g. "1.234 FILMES". */
@Composable
fun HStatsPill(chips: List<Pair<String, String>>) {
    Row(
        Modifier
            .background(FpColors.surface, RoundedCornerShape(99.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { (value, unit) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = FpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(6.dp))
                Text(unit, color = FpColors.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** The window size the TV layout is drawn for: a 1080p TV screen in dp. */
private val DesignWidth = 960.dp
private val DesignHeight = 540.dp

/**
 * Scales the TV layout to the window: its density is set so the design size fills the window
 * (the smaller of the two ratios), keeping the proportions of the TV screens on any window.
 */
@Composable
fun HorizontalScale(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val base = LocalDensity.current
        val factor = minOf(maxWidth / DesignWidth, maxHeight / DesignHeight)
        CompositionLocalProvider(LocalDensity provides Density(base.density * factor, base.fontScale)) {
            content()
        }
    }
}
