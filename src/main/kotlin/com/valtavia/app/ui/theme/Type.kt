/*
 * Builds two font families from bundled font resources and a Material 3 Typography from them. The
 * family getters and fpTypography are composable because the resource Font calls are composable,
 * so they can only be read during composition, as ValtaViaTheme does. Sora carries the large
 * styles and Inter the smaller titles, body and labels.
 */
package com.valtavia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valtavia.app.resources.Res
import com.valtavia.app.resources.inter_400
import com.valtavia.app.resources.inter_500
import com.valtavia.app.resources.inter_600
import com.valtavia.app.resources.inter_700
import com.valtavia.app.resources.sora_600
import com.valtavia.app.resources.sora_700
import com.valtavia.app.resources.sora_800
import org.jetbrains.compose.resources.Font

/** Sora — display / headline / large title text. */
val Sora: FontFamily
    /**
     * Each Font binds one resource file to one weight, so a TextStyle reaches a file through its
     * fontWeight; Sora has no Normal entry, and its styles ask only for Bold or ExtraBold.
     */
    @Composable get() = FontFamily(
        Font(Res.font.sora_600, FontWeight.SemiBold),
        Font(Res.font.sora_700, FontWeight.Bold),
        Font(Res.font.sora_800, FontWeight.ExtraBold),
    )

/** Inter — body / UI text. */
val Inter: FontFamily
    /**
     * A new FontFamily is built on every read of this getter.
     */
    @Composable get() = FontFamily(
        Font(Res.font.inter_400, FontWeight.Normal),
        Font(Res.font.inter_500, FontWeight.Medium),
        Font(Res.font.inter_600, FontWeight.SemiBold),
        Font(Res.font.inter_700, FontWeight.Bold),
    )

/**
 * Type roles:
 * display/headline/titleLarge -> Sora, other titles, body and labels -> Inter.
 */
@Composable
fun fpTypography(): Typography {
    // Each getter is read once, so all thirteen styles share the same two FontFamily instances.
    val sora = Sora
    val inter = Inter
    // Sora styles get a line height 6sp above their size (48 to 54, 20 to 26); bodyLarge uses 1.5
    // times (16 to 24). Material roles not set here, such as displaySmall and headlineSmall, keep
    // library defaults without these fonts.
    return Typography(
        displayLarge = TextStyle(fontFamily = sora, fontWeight = FontWeight.ExtraBold, fontSize = 48.sp, lineHeight = 54.sp),
        displayMedium = TextStyle(fontFamily = sora, fontWeight = FontWeight.ExtraBold, fontSize = 40.sp, lineHeight = 46.sp),
        headlineLarge = TextStyle(fontFamily = sora, fontWeight = FontWeight.ExtraBold, fontSize = 32.sp, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontFamily = sora, fontWeight = FontWeight.Bold, fontSize = 26.sp, lineHeight = 32.sp),
        titleLarge = TextStyle(fontFamily = sora, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp),
        titleMedium = TextStyle(fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp),
        titleSmall = TextStyle(fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
        bodyLarge = TextStyle(fontFamily = inter, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontFamily = inter, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
        bodySmall = TextStyle(fontFamily = inter, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
        labelLarge = TextStyle(fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
        labelMedium = TextStyle(fontFamily = inter, fontWeight = FontWeight.Bold, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 1.6.sp),
        labelSmall = TextStyle(fontFamily = inter, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 14.sp),
    )
}
