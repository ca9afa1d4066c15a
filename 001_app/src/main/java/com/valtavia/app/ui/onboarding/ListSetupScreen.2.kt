package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors

@Composable
private fun MethodRow(method: SetupMethod, available: Boolean, selected: Boolean, onClick: () -> Unit) {
    FpCard(onClick, Modifier.fillMaxWidth(), highlighted = selected, contentPadding = PaddingValues(18.dp, 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column all width left after the icon, which pushes the
            // badge to the row's end.
            MethodIcon(method.icon, selected); Column(Modifier.weight(1f)) { Text(method.title, style=MaterialTheme.typography.titleMedium); if (!available) Text("Coming next", style=MaterialTheme.typography.labelSmall, color=FpColors.textMuted) }
            if (selected) StatusBadge("Selected", FpColors.primary)
        }
    }
}

@Composable
private fun MethodChip(method: SetupMethod, available: Boolean, selected: Boolean, onClick: () -> Unit) {
    // A 999.dp radius exceeds half any chip height, so Compose clamps it and the chip gets fully
    // rounded pill ends.
    FpCard(onClick, highlighted = selected, shape = RoundedCornerShape(999.dp), contentPadding = PaddingValues(16.dp, 10.dp)) {
        Text(method.shortTitle + if (!available) " (soon)" else "", style=MaterialTheme.typography.labelMedium, color=if (selected) FpColors.textPrimary else FpColors.textSecondary)
    }
}

@Composable private fun MethodIcon(icon: ImageVector, highlighted: Boolean) {
    val bg = if (highlighted) FpColors.primary else FpColors.surfaceRaised; Box(Modifier.size(40.dp).background(bg, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        // A null contentDescription keeps the icon out of screen-reader output; the title next to
        // it carries the meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = if (highlighted) FpColors.textPrimary else FpColors.accent)
    }
}

@Composable private fun MethodContent(method: SetupMethod, available: Boolean, forms: SetupForms) {
    Surface(Modifier.fillMaxWidth(), shape = fpCardShape, color = FpColors.surface, border = BorderStroke(1.dp, FpColors.border)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Numbering starts at 1, so the first form reads "format 1". With empty forms only the
            // heading shows.
            Text("What works after setup", style=MaterialTheme.typography.titleMedium); forms.forEachIndexed{i,f-> FormLine(i+1,f,available) }
        }
    }
}

@Composable private fun FormLine(i:Int,f:String,available:Boolean) {
    // Unavailable methods mute both the check icon and the text.
    val color = if (available) FpColors.primary else FpColors.textMuted; Row(horizontalArrangement=Arrangement.spacedBy(10.dp)){Icon(Icons.Filled.CheckCircle,null,Modifier.size(16.dp),tint=color) ;Text("format $i: $f",style=MaterialTheme.typography.bodySmall,color=if(available) FpColors.textSecondary else FpColors.textMuted)}
}
