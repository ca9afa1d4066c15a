package com.valtavia.app.ui.horizontal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.app.ui.components.FpArtwork

// Artwork fills the right two thirds of the screen under a translucent dark scrim.
@Composable
private fun DetailBackdrop(imageUrl: String?, seed: String) {
    Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
        // The weights sum to 1, so on a 1920px-wide row the spacer takes about 653px and the
        // artwork about 1267px.
        Spacer(Modifier.weight(0.34f))
        Box(
            Modifier
                .weight(0.66f)
                .fillMaxHeight()
                .graphicsLayer {
                    shadowElevation = 32.dp.toPx()
                    shape = RoundedCornerShape(topStart = 40.dp, bottomStart = 40.dp)
                    // Clipping makes the artwork, scrim and gradient follow the rounded left
                    // corners instead of spilling past them square.
                    clip = true
                }
                .drawWithContent {
                    // Content is drawn first so the gradient lands on top of the artwork and
                    // scrim; drawing it first would leave it hidden underneath.
                    drawContent()
                    // Black fades to clear over a 26dp band at the left edge, softening the
                    // artwork's border; at density 2 the band is 52px. The width is capped so a
                    // box narrower than the band is not overdrawn.
                    val fade = 26.dp.toPx()
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.Black, Color.Transparent),
                            startX = 0f,
                            endX = fade,
                        ),
                        topLeft = Offset.Zero,
                        size = Size(fade.coerceAtMost(size.width), size.height),
                    )
                },
        ) {
            FpArtwork(imageUrl, seed, RoundedCornerShape(0.dp), Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(Color(0x66050A14)))
        }
    }
}

@Composable
private fun DetailButton(
    text: String,
    icon: ImageVector,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = Color.White,
) {
    // Translucent-white resting fill for every button.
    val bg = Color.White.copy(alpha = 0.08f)
    HFocusable(
        onClick,
        modifier.height(52.dp),
        RoundedCornerShape(14.dp),
        primary,
        bg,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the text beside the icon already names the action.
            Icon(icon, null, Modifier.size(18.dp), tint = iconTint)
            Spacer(Modifier.size(10.dp))
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
