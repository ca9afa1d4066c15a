package com.valtavia.app.ui.vertical

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors

/** Shared composable lambdas for the search and favorites screen: back icon and section headers. */
internal object SearchAndFavoritesSingletons {

    /**
     * Auto-mirrored arrow flips in right-to-left layouts; the description passes through tr so
     * screen readers announce it translated.
     */
    internal val `lambda$723647175`: (@Composable () -> Unit) =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Voltar"), tint = FpColors.textPrimary) }

    /**
     * All three section headers use the same 12dp top padding; change them together to keep
     * spacing even.
     */
    internal val `lambda$1059199332`: (@Composable () -> Unit) =
        { SectionHeader(tr("Canais"), Modifier.padding(top = 12.dp)) }

    internal val `lambda$909327195`: (@Composable () -> Unit) =
        { SectionHeader(tr("Filmes"), Modifier.padding(top = 12.dp)) }

    internal val `lambda$514923356`: (@Composable () -> Unit) =
        { SectionHeader(tr("Séries"), Modifier.padding(top = 12.dp)) }

}
