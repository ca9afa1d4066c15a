/*
 * Draws one favourites card in Compose from an HFavoritesCard: a fixed-ratio picture area with a
 * type badge and a heart laid over it, then the title and an optional meta line below. Whether the
 * card has a channel decides between a centred channel logo and FpArtwork; the kind only picks the
 * badge text, so both are read separately.
 */
package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.FavoriteKind
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.placeholderBrush
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.vertical.ChannelLogo
import com.valtavia.core.catalog.LiveChannel

/** What one favourites card shows; [channel] is set for a channel, whose card shows its logo. */
data class HFavoritesCard(
    val channel: LiveChannel?,
    val image: String?,
    val title: String,
    val kind: FavoriteKind,
    val meta: String,
)

// ─── Cards ──────────────────────────────────────────────────────────────────
/** Card de favorito: canal usa a logo (cheia), filme/série usam o pôster — com label e coração. */
@Composable
fun HFavoritesCardContent(card: HFavoritesCard) {
    Column {
        // Box children draw in order, so the badge and heart declared after the picture sit on top
        // of it; aspectRatio 0.82 gives a 164dp-wide card a 200dp-tall picture.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.82f)
        ) {
            // Canal favoritado: logo no fundo, como no painel Vertical.
            if (card.channel != null) {
                // The brush is built from the title, and contentAlignment centres the fixed-size
                // logo over it.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(placeholderBrush(card.title)),
                    contentAlignment = Alignment.Center
                ) {
                    ChannelLogo(card.channel.name, card.channel.iconUrl, 84.dp)
                }
            } else {
                // Only the top corners are rounded, so the picture's bottom edge meets the text
                // column below with no curve.
                FpArtwork(
                    url = card.image,
                    title = card.title,
                    shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                    modifier = Modifier.fillMaxSize()
                )
            }

            // The when has no else branch, so as an expression it must cover every FavoriteKind
            // case.
            val typeLabel = when (card.kind) {
                FavoriteKind.Channel -> tr("CANAL")
                FavoriteKind.Movie -> tr("FILME")
                FavoriteKind.Series -> tr("SÉRIE")
            }
            // Modifier order matters: the first 10dp padding keeps the badge off the picture's
            // edge, and the background then covers only the inner 8dp by 3dp padding around the
            // text.
            Text(
                typeLabel,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )

            // A 99dp corner radius on a 32dp box is clamped to half the size, which makes the
            // heart's backdrop a circle.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(32.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(99.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the heart as decorative.
                Icon(Icons.Filled.Favorite, null,
                    Modifier.size(16.dp), tint = FpColors.live)
            }
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(card.title, color = FpColors.textPrimary,
                style = MaterialTheme.typography.titleSmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // A Text with a blank string still takes a line of height, so skipping it keeps the
            // card shorter.
            if (card.meta.isNotBlank()) {
                Text(card.meta, color = FpColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
}
