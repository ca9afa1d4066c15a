/*
 * Shared Compose building blocks for the app's screens: a backdrop, a card, two buttons, two text
 * fields, a badge and a QR code, most of them coloured from FpColors. FpCard reads focus from an
 * interaction source it owns, and FpTextField keeps its own reveal flag; every other component is
 * drawn only from its arguments. The buttons and both text fields share one corner shape, and both
 * fields share fpFieldColors. QrCode encodes a link with ZXing and paints the matrix on a Canvas,
 * while siteLinkFor builds that link from the site URL and a device identity, returning the URL
 * unchanged when it does not parse.
 */
package com.valtavia.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valtavia.app.data.DeviceIdentity
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.FpRadius
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

val fpCardShape: Shape = RoundedCornerShape(FpRadius.card)
/**
 * Shared by both buttons and both text fields, so changing it reshapes all four together.
 */
val fpButtonShape: Shape = RoundedCornerShape(12.dp)

/** Screen background: the dark base with a soft brand glow at the top. */
@Composable
fun FpBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    // Backgrounds draw in modifier order, so the gradient lies over the solid base: the glow
    // starts at 55% alpha at the top and is fully transparent from 45% of the height down.
    Box(
        modifier
            .fillMaxSize()
            .background(FpColors.background)
            .background(Brush.verticalGradient(0f to FpColors.backgroundGlow.copy(alpha = 0.55f), 0.45f to Color.Transparent)),
        content = content,
    )
}

/** A clickable card; focus and [selected] draw the brand border. */
@Composable
fun FpCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    shape: Shape = fpCardShape,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; Surface reports its focus into it, and
    // the next line turns that into state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus outranks selection when choosing the border, so a focused selected card shows
    // primaryBright; only the colour changes between states, the width stays 2dp.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = if (selected) FpColors.surfaceRaised else FpColors.surface,
        border = BorderStroke(2.dp, if (focused) FpColors.primaryBright else if (selected) FpColors.primary else FpColors.border),
        interactionSource = interaction,
    ) {
        Column(Modifier.padding(contentPadding), content = content)
    }
}

/**
 * Filled brand button at a fixed 48dp height; while loading it is disabled and shows a spinner
 * before the text.
 */
@Composable
fun FpPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // Disabling while loading blocks repeat clicks, and it also makes the disabled colours apply,
    // so a loading button is drawn on surfaceRaised.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = fpButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = FpColors.primary,
            contentColor = FpColors.textPrimary,
            disabledContainerColor = FpColors.surfaceRaised,
            disabledContentColor = FpColors.textSecondary,
        ),
    ) {
        // Loading is checked first, so when both loading and an icon are given only the spinner
        // shows.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = FpColors.textPrimary, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Outlined counterpart of FpPrimaryButton with the same height and shape, but without a loading
 * state.
 */
@Composable
fun FpSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // The 1dp border keeps the same colour in every state, disabled included.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = fpButtonShape,
        border = BorderStroke(1.dp, FpColors.border),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = FpColors.surface,
            contentColor = FpColors.textPrimary,
            disabledContentColor = FpColors.textMuted,
        ),
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Composable because OutlinedTextFieldDefaults.colors is; the container is surface in every state,
 * so a disabled field keeps the same fill.
 */
@Composable
private fun fpFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = FpColors.textPrimary,
    unfocusedTextColor = FpColors.textPrimary,
    disabledTextColor = FpColors.textSecondary,
    focusedBorderColor = FpColors.primaryBright,
    unfocusedBorderColor = FpColors.border,
    focusedContainerColor = FpColors.surface,
    unfocusedContainerColor = FpColors.surface,
    disabledContainerColor = FpColors.surface,
    cursorColor = FpColors.primaryBright,
    focusedPlaceholderColor = FpColors.textMuted,
    unfocusedPlaceholderColor = FpColors.textMuted,
)

/** A search box with a clear ("Limpar") button while it holds text. */
@Composable
fun FpSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The clear button exists only while the query is non-empty, and it clears by sending an empty
    // string to onQueryChange, so the caller's state does the clearing.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = FpColors.textSecondary) },
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Outlined.Close, contentDescription = tr("Limpar"), tint = FpColors.textSecondary) } }
        },
        shape = fpButtonShape,
        colors = fpFieldColors(),
    )
}

/** A labelled text field with its error line; a password field can be shown with the eye button. */
@Composable
fun FpTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    onSubmit: (() -> Unit)? = null,
    isPassword: Boolean = false,
) {
    // Starts hidden and is held only by remember, so a revealed password is masked again once the
    // field leaves the composition.
    var shown by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, color = FpColors.textSecondary, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        // Any non-null error marks the field, even an empty string; a password field always gets
        // the password keyboard whatever keyboardType says, and every IME action calls onSubmit,
        // which does nothing when it is null.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = singleLine,
            isError = error != null,
            placeholder = placeholder?.let { { Text(it) } },
            visualTransformation = if (isPassword && !shown) PasswordVisualTransformation() else VisualTransformation.None,
            trailingIcon = if (!isPassword) null else {
                {
                    // The icon and its description name the action the next click performs: the
                    // crossed eye hides, the open eye shows.
                    IconButton(onClick = { shown = !shown }) {
                        Icon(
                            if (shown) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = if (shown) tr("Ocultar senha") else tr("Mostrar senha"),
                            tint = FpColors.textSecondary,
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onAny = { onSubmit?.invoke() }),
            shape = fpButtonShape,
            colors = fpFieldColors(),
        )
        // The error text appears only when error is non-null, so the field's height grows by one
        // line when an error arrives.
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = FpColors.live, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A small coloured tag, e.g. "EM BREVE". */
@Composable
fun FpBadge(text: String, color: Color) {
    // Border and tinted fill share the same 6dp shape, and the padding comes after both so the
    // text sits inside them.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** Draws [link] as a QR code, dark modules on a white square. */
@Composable
fun QrCode(link: String, modifier: Modifier = Modifier) {
    // Re-encoded only when link changes; a requested size of 0 by 0 yields the smallest matrix,
    // one cell per module with the quiet zone included, and encode throws if the link cannot fit
    // in a QR code.
    val matrix = remember(link) { QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 0, 0) }
    // The white fill is applied before the padding, so the code sits inside an 8dp white margin.
    Canvas(modifier.background(Color.White).padding(8.dp)) {
        // The smaller ratio is used for both axes so modules stay square: a 200 by 240 area with a
        // 25-cell matrix gives a cell of 8, and the unused 40 at the bottom stays white.
        val cell = minOf(size.width / matrix.width, size.height / matrix.height)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Only set cells are drawn; unset ones show the white background.
            if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/** The site's address for display: no scheme and no trailing slash. */
fun siteHost(siteUrl: String): String = siteUrl.substringAfter("://").trimEnd('/')

/** The site's pairing page, filled in with this device's MAC and key: what the QR code opens. */
fun siteLinkFor(siteUrl: String, identity: DeviceIdentity): String =
    siteUrl.toHttpUrlOrNull()?.newBuilder()
        ?.addPathSegment("device")
        ?.addQueryParameter("mac", identity.deviceId)
        ?.addQueryParameter("key", identity.deviceKey.replace(" ", ""))
        ?.build()?.toString()
        ?: siteUrl
