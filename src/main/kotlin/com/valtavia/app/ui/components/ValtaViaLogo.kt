/*
 * Builds the wordmark as one single-line Text that holds two spans: the first in a solid theme
 * colour, the second painted with a three-colour gradient brush. Only the size can vary, through
 * fontSize; the weight, font family and slightly tightened letter spacing are fixed.
 */
package com.valtavia.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.Sora

/** The wordmark: "Frame" in the primary text colour + gradient "Play". */
@Composable
fun ValtaViaLogo(modifier: Modifier = Modifier, fontSize: TextUnit = 32.sp) {
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = FpColors.textPrimary)) { append("Frame") }
        // With no start or end offsets given, the gradient runs diagonally across the area being
        // drawn.
        withStyle(
            SpanStyle(
                brush = Brush.linearGradient(
                    listOf(FpColors.primaryDeep, FpColors.primary, FpColors.primaryBright),
                ),
            ),
        ) { append("Play") }
    }
    // Turning off wrapping and allowing one line keep both halves together when the width is
    // short.
    Text(
        text = annotated,
        modifier = modifier,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = Sora,
            letterSpacing = (-0.5).sp,
        ),
    )
}
