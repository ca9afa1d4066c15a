/*
 * Shared helpers and Compose building blocks for the vertical UI. The number and rating formatters
 * read I18n.locale through appLocale on every call, so a locale change applies to the next
 * composition. PosterCard layers RatingBadge, SmallTag and ThinProgress over an FpArtwork inside
 * an FpCard. ChipRow renders CategoryChip items in a LazyRow. ChannelLogo shows channelInitials on
 * a logoColors background until AsyncImage reports success.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.valtavia.app.i18n.I18n
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpArtwork
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.Sora

import java.text.NumberFormat
import java.util.Locale

/**
 * Eight-color palette for ChannelLogo placeholders, indexed by the channel name's hash, so the
 * same name always gets the same color.
 */
private val logoColors = listOf(
    Color(0xFFD4501E), Color(0xFF2756D9), Color(0xFF167786), Color(0xFF248A3D),
    Color(0xFF7A3FD6), Color(0xFFC02A2A), Color(0xFF1677B8), Color(0xFFB8741A),
)

/** Locale do app para formatação de números. */
val appLocale: Locale
    get() = I18n.locale

/** Formata um inteiro com separador de milhar pela locale do app (e.g. 1.234 em pt vs 1,234 em en). */
fun Int.br(): String = NumberFormat.getIntegerInstance(appLocale).format(this)
/**
 * The Int.br extension and this function both become a static br(int) on the JVM, so JvmName gives
 * this one a separate JVM name to avoid a signature clash.
 */
@JvmName("brOf") fun br(n: Int): String = n.br()

/** Formata uma nota com 1 casa decimal pela locale do app. */
fun Double.rating(): String = "%.1f".format(appLocale, this)
/**
 * Same JVM-name separation as brOf, here against the Double.rating extension.
 */
@JvmName("ratingOf") fun rating(value: Double): String = value.rating()

/** Nome sem o ano entre parênteses no fim. */
fun displayTitle(name: String): String =
    name.replace(Regex("\\s*\\(\\d{4}\\)\\s*$"), "").ifBlank { name }

/**
 * Integer division drops leftover seconds. For example, 5400 gives h=1 and m=30, 7200 gives h=2
 * and m=0, and 59 gives h=0 and m=0, so it falls to the minutes-only case.
 */
fun formatDuration(seconds: Int): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    // Formatos separados para h+min, só h e só min.
    return when {
        // Only the combined form and the minutes form go through tr.
        h > 0 && m > 0 -> tr("{0}h {1}min", h, m)
        // The whole-hours case is built directly, with no translation pattern.
        h > 0 -> "${h}h"
        else -> tr("{0} min", m)
    }
}
/**
 * JvmName avoids a JVM signature clash with formatDuration(seconds: Int), which also compiles to a
 * static method taking an int.
 */
@JvmName("formatDurationOf") fun Int.formatDuration(): String = formatDuration(this)

/** Cartão vertical 2:3. */
@Composable
fun PosterCard(
    title: String,
    imageUrl: String?,
    rating: Double?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    progress: Float? = null,
) {
    // Zero content padding and the same 16dp corner on card and artwork let the 2:3 image fill the
    // card edge to edge.
    FpCard(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(16.dp), contentPadding = PaddingValues(0.dp)) {
        FpArtwork(
            url = imageUrl,
            title = displayTitle(title),
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            titleStyle = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Sora, lineHeight = 20.sp),
        ) {
            // These overlays sit in the artwork's box scope. The rating goes top-right and the
            // badge top-left, each inset 8dp.
            if (rating != null) RatingBadge(rating, Modifier.align(Alignment.TopEnd).padding(8.dp))
            if (badge != null) SmallTag(badge, Modifier.align(Alignment.TopStart).padding(8.dp))
            // A null or non-positive progress hides the bar. Values above 1 are clamped inside
            // ThinProgress.
            if (progress != null && progress > 0f) {
                ThinProgress(progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            }
        }
    }
}

/**
 * Dark translucent rounded pill with a star glyph and the rating at one decimal in the app locale,
 * e.g. 7.25 shows as 7.3 or 7,3 depending on locale.
 */
@Composable
fun RatingBadge(rating: Double, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("★", color = FpColors.rating, fontSize = 12.sp)
        Spacer(Modifier.width(3.dp))
        Text(rating.rating(), color = FpColors.rating, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Small uppercase-style label on a dark translucent background, used for PosterCard's top-left
 * badge.
 */
@Composable
fun SmallTag(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.8.sp),
    )
}

@Composable
fun ThinProgress(fraction: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    // The outer box is the faint track. The inner box fills a share of its width, clamped to 0..1,
    // so 0.25 fills a quarter and 1.4 fills all of it.
    Box(
        modifier
            .height(height)
            .background(Color.White.copy(alpha = 0.18f)),
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(height)
                .background(FpColors.primaryBright),
        )
    }
}

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The title's weight(1f) takes the leftover width, so the action keeps its natural size and a
    // long title ellipsizes instead.
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = FpColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The action appears only when both its label and its callback are given.
        if (action != null && onAction != null) {
            Surface(
                onClick = onAction,
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
            ) {
                Text(
                    action,
                    modifier = Modifier.padding(6.dp),
                    color = FpColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Pílula de categoria. */
@Composable
fun CategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    // A 999dp radius exceeds half of any chip height, so the corners are fully rounded.
    val shape = RoundedCornerShape(999.dp)
    // Accent only matters when the chip is selected. Unselected chips always use the surface
    // color.
    val bg = when {
        selected && accent -> FpColors.primary
        selected -> FpColors.chipSelected
        else -> FpColors.surface
    }
    // The light chipSelected background gets the textOnLight color. The accent and unselected
    // backgrounds keep textPrimary.
    val contentColor = if (selected && !accent) FpColors.textOnLight else FpColors.textPrimary
    // Selected chips draw a transparent border, so their outline disappears without changing their
    // size.
    Surface(
        onClick = onClick,
        shape = shape,
        color = bg,
        contentColor = contentColor,
        border = BorderStroke(1.dp, if (selected) Color.Transparent else FpColors.border),
        modifier = modifier,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
        )
    }
}

/** Faixa horizontal genérica de chips. */
@Composable
fun <T> ChipRow(
    items: List<T>,
    label: (T) -> String,
    isSelected: (T) -> Boolean,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    accent: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp),
) {
    // Virtualizado: só compõe os chips visíveis.
    LazyRow(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each key joins the label with the item's hashCode, e.g. label "Drama" and hash 42 give
        // "Drama42". This keeps chip identity stable when the list changes.
        items(
            items = items,
            key = { label(it) + it.hashCode() },
        ) { item ->
            CategoryChip(label(item), isSelected(item), { onSelect(item) }, accent = accent)
        }
    }
}

/** Iniciais da emissora (sem marcas de qualidade/codec), até 4 caracteres. */
fun channelInitials(name: String): String {
    // Drops quality and codec tokens as whole words, then splits on spaces, hyphens, pipes or
    // colons. "BE TV 4K" becomes [BE, TV] and gives "BT". "Canal 24 Horas" keeps up to three
    // digits from the all-digit word and gives "C24H", then the result is capped at 4 characters.
    val words = name
        .replace(Regex("\\b(4K|UHD|FHD|HD|SD|H265|HEVC)\\b", RegexOption.IGNORE_CASE), "")
        .split(Regex("[\\s\\-|:]+"))
        .filter { it.isNotBlank() }
    // Fallback when every word was a stripped token, e.g. "HD" alone returns "HD".
    if (words.isEmpty()) return name.take(2).uppercase()
    return words.take(3)
        .joinToString("") { w -> if (w.all { it.isDigit() }) w.take(3) else w.take(1) }
        .uppercase()
        .take(4)
}

/** Qualidade da emissora extraída do nome ("BE TV 4K" → "4K"), ou null. */
fun channelQuality(name: String): String? =
    Regex("\\b(4K|UHD|FHD|HD|SD)\\b", RegexOption.IGNORE_CASE)
        .findAll(name).lastOrNull()?.value?.uppercase()

/**
 * Logo de emissora: iniciais sobre uma cor derivada do nome até a imagem carregar.
 */
@Composable
fun ChannelLogo(
    name: String,
    iconUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The hash picks the palette entry, so the placeholder color stays the same for a given name
    // across recompositions.
    val bg = logoColors[kotlin.math.abs(name.hashCode()) % logoColors.size]
    // Corner radius is 22% of the size, e.g. a 48dp logo gets 10.56dp corners.
    val shape = RoundedCornerShape(size * 0.22f)
    // Keyed on iconUrl, so a new URL resets the state to the placeholder until that image loads.
    var loaded by remember(iconUrl) { mutableStateOf(false) }
    Box(
        modifier
            .size(size)
            .clip(shape)
            .background(if (loaded) Color.White.copy(alpha = 0.06f) else bg),
        contentAlignment = Alignment.Center,
    ) {
        // Initials and the palette color show until a load succeeds. After that the background
        // becomes faint white behind the image.
        if (!loaded) {
            val initials = channelInitials(name)
            // Four-character initials use 24% of the size as font size, shorter ones 30%, e.g. a
            // 40dp logo gives 9.6sp or 12sp.
            Text(
                initials,
                color = Color.White,
                fontFamily = Sora,
                fontWeight = FontWeight.ExtraBold,
                fontSize = (size.value * if (initials.length >= 4) 0.24f else 0.30f).sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        // With no URL the placeholder stays. On error, loaded returns to false and the initials
        // show again.
        if (iconUrl != null) {
            // The image is inset by 8% of the size so it stays clear of the rounded corners.
            AsyncImage(
                model = iconUrl,
                contentDescription = name,
                contentScale = ContentScale.Fit,
                onSuccess = { loaded = true },
                onError = { loaded = false },
                modifier = Modifier.fillMaxSize().padding(size * 0.08f),
            )
        }
    }
}

/** Pílula "ao vivo". */
@Composable
fun LivePill(text: String = tr("AO VIVO"), modifier: Modifier = Modifier) {
    // Translucent background pill with an 8dp dot in the live color before the label. The default
    // label is the translated "AO VIVO".
    Row(
        modifier = modifier
            .background(FpColors.background.copy(alpha = 0.85f), RoundedCornerShape(999.dp))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(FpColors.live, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}
