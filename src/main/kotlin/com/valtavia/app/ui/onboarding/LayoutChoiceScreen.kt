/*
 * Draws the screen where the user picks one of two LayoutMode values, in onboarding or from
 * Settings, with each option shown as a clickable card holding a small drawn preview. The pick
 * lives in local saveable state, seeded from `current`. Tapping a card only changes that state.
 * onChoose receives it only when the primary button is pressed. The root measures the space left
 * after system insets and uses a side-by-side arrangement when wider than tall, otherwise a
 * scrolling column. Both arrangements reuse the nested Options and ActionRow. LayoutOption draws
 * each card and delegates the preview to VerticalMock or HorizontalMock, which are built from
 * MockBlock rectangles.
 */
package com.valtavia.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.valtavia.app.data.LayoutMode
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.components.FpBackground
import com.valtavia.app.ui.components.FpCard
import com.valtavia.app.ui.components.FpPrimaryButton
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.ValtaViaLogo
import com.valtavia.app.ui.theme.FpColors

// Contorno compartilhado pelos esquemas de tela dos cartões.
private val MockShape = RoundedCornerShape(10.dp)

/**
 * Escolha do layout (Vertical ou Horizontal), no onboarding ou quando o
 * usuário quer mudar depois em Ajustes.
 */
@Composable
fun LayoutChoiceScreen(
    current: LayoutMode?,
    isChangingLater: Boolean,
    onChoose: (LayoutMode) -> Unit,
    onCancel: () -> Unit,
) {
    // A null `current` starts on Vertical. rememberSaveable keeps the pick across recomposition
    // and configuration changes such as rotation, which can switch between the two arrangements
    // below. The initial value is only used when nothing is saved, so a later change to `current`
    // does not reset the pick.
    var selected by rememberSaveable { mutableStateOf(current ?: LayoutMode.Vertical) }
    // remember keeps one requester across recompositions, so the request below targets the node it
    // is attached to: the Vertical card in Options. requestFocus throws when the requester is
    // attached to nothing, and runCatching absorbs that.
    val firstCard = remember { FocusRequester() }
    // Pede o foco pro primeiro cartão na abertura.
    LaunchedEffect(Unit) { runCatching { firstCard.requestFocus() } }
    // The Settings entry gets a short section title, while first run gets a question.
    val title = if (isChangingLater) {
        tr("Layout / Design")
    } else {
        tr("Como você prefere ver o ValtaVia?")
    }

    // Local composable that closes over `selected`, so both cards write the same state. Each
    // card's flag is a comparison against that one value, so picking one card clears the other.
    // Equal weights split the row width between the cards. The caller passes mockHeight: 110 dp
    // side by side, 150 dp stacked.
    @Composable
    fun Options(mockHeight: Dp, rowModifier: Modifier) {
        Row(modifier = rowModifier, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LayoutOption(
                mode = LayoutMode.Vertical,
                selected = selected == LayoutMode.Vertical,
                onSelect = { selected = it },
                mockHeight = mockHeight,
                modifier = Modifier.weight(1f).focusRequester(firstCard),
            )
            LayoutOption(
                mode = LayoutMode.Horizontal,
                selected = selected == LayoutMode.Horizontal,
                onSelect = { selected = it },
                mockHeight = mockHeight,
                modifier = Modifier.weight(1f),
            )
        }
    }

    // Cancel appears only when changing from Settings, so onboarding has no way back from this
    // screen. The primary button reads `selected` at click time. Its label changes with the entry
    // point, and it is kept at least 180 dp wide.
    @Composable
    fun ActionRow() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (isChangingLater) {
                FpSecondaryButton(text = tr("Cancelar"), onClick = onCancel)
            }
            FpPrimaryButton(
                text = if (isChangingLater) tr("Aplicar") else tr("Continuar"),
                onClick = { onChoose(selected) },
                modifier = Modifier.widthIn(min = 180.dp),
            )
        }
    }

    FpBackground {
        // safeDrawingPadding is applied before measuring, so maxWidth and maxHeight exclude system
        // bars and cutouts. For example, 800×360 dp gives the wide Row, while 360×800 dp gives the
        // scrolling Column.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // Tela mais larga que alta: textos e cartões lado a lado.
            // Senão: coluna rolável.
            val wide = maxWidth > maxHeight
            if (wide) {
                // After 80 dp of horizontal padding and 36 dp of spacing, the weights 0.8 and 1.2
                // split the rest 40/60. For a width of 800 dp, the text column gets 273.6 dp and
                // the cards get 410.4 dp.
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(36.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(0.8f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ValtaViaLogo()
                        Spacer(Modifier.height(20.dp))
                        Text(
                            text = title,
                            style = MaterialTheme.typography.headlineMedium,
                            color = FpColors.textPrimary,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = tr("Você pode mudar quando quiser em Ajustes → Layout / Design."),
                            style = MaterialTheme.typography.bodyMedium,
                            color = FpColors.textSecondary,
                        )
                        Spacer(Modifier.height(24.dp))
                        ActionRow()
                    }
                    // Modifier.weight is resolved in this Row's scope, and Options hands it to its
                    // own inner Row.
                    Options(mockHeight = 110.dp, rowModifier = Modifier.weight(1.2f))
                }
            } else {
                // The scroll modifier comes before padding, so the padding scrolls with the
                // content. Here the buttons follow the cards, whereas in the wide arrangement they
                // sit under the text.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    ValtaViaLogo()
                    Spacer(Modifier.height(28.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = FpColors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = tr("Você pode mudar quando quiser em Ajustes → Layout / Design."),
                        style = MaterialTheme.typography.bodyMedium,
                        color = FpColors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(28.dp))
                    Options(mockHeight = 150.dp, rowModifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(32.dp))
                    ActionRow()
                }
            }
        }
    }
}

// Cartão de um layout: esquema da tela, nome do layout e explicação.
@Composable
private fun LayoutOption(
    mode: LayoutMode,
    selected: Boolean,
    onSelect: (LayoutMode) -> Unit,
    mockHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // A click always reports this card's own mode, whether or not it is already selected.
    FpCard(
        onClick = { onSelect(mode) },
        modifier = modifier,
        selected = selected,
        contentPadding = PaddingValues(16.dp),
    ) {
        // The box has a fixed height from the caller. The preview is centred inside it, and the
        // check icon is aligned to the top-right corner, on top of the preview.
        Box(
            modifier = Modifier.fillMaxWidth().height(mockHeight),
            contentAlignment = Alignment.Center,
        ) {
            // Adding a LayoutMode value needs a branch here and in both text blocks below.
            when (mode) {
                LayoutMode.Vertical -> VerticalMock()
                LayoutMode.Horizontal -> HorizontalMock()
            }
            // Marca de seleção no canto do cartão.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = tr("Selecionado"),
                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                    tint = FpColors.primaryBright,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = when (mode) {
                LayoutMode.Vertical -> tr("Vertical")
                LayoutMode.Horizontal -> tr("Horizontal")
            },
            style = MaterialTheme.typography.titleLarge,
            color = FpColors.textPrimary,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = when (mode) {
                LayoutMode.Vertical ->
                    tr("Estilo Netflix / Prime Video, com o celular em pé.")
                LayoutMode.Horizontal ->
                    tr("Estilo TV, com o celular deitado.")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = FpColors.textSecondary,
        )
    }
}

@Composable
private fun MockBlock(color: Color, modifier: Modifier) {
    // No default modifier: all size comes from the caller, and this only adds a fill with 4 dp
    // corners.
    Box(modifier.background(color, RoundedCornerShape(4.dp)))
}

// Esquema da tela em pé: cabeçalho, destaque, linhas de cartões e barra de
// navegação com o primeiro item em destaque.
@Composable
private fun VerticalMock() {
    // The height fills the preview box, and aspectRatio 0.5 makes the width half of it. A 150 dp
    // box gives 75×150, and 59×134 inside the 8 dp padding. The five gaps of 5 dp plus the fixed
    // blocks and dots take 118 dp, leaving 16 dp for the spacer.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .aspectRatio(0.5f)
            .border(2.dp, FpColors.border, MockShape)
            .background(FpColors.background, MockShape)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MockBlock(FpColors.textPrimary.copy(alpha = 0.8f), Modifier.width(30.dp).height(6.dp))
        MockBlock(FpColors.primary, Modifier.fillMaxWidth().height(34.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            MockBlock(FpColors.surfaceRaised, Modifier.weight(1f).height(22.dp))
            MockBlock(FpColors.surfaceRaised, Modifier.weight(1f).height(22.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // These three blocks use fixed colours instead of FpColors, so they do not follow
            // theme changes.
            MockBlock(Color(0xFF8E2A2A), Modifier.weight(1f).height(26.dp))
            MockBlock(Color(0xFF8A6420), Modifier.weight(1f).height(26.dp))
            MockBlock(Color(0xFF2C6B45), Modifier.weight(1f).height(26.dp))
        }
        // The weighted spacer takes whatever height is left, which pushes the dot row to the
        // bottom edge.
        Spacer(Modifier.weight(1f))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Four dots, with index 0 drawn in the bright colour, standing for the selected first
            // tab.
            repeat(4) { i ->
                Box(
                    Modifier.size(5.dp).background(
                        if (i == 0) FpColors.primaryBright else FpColors.textSecondary,
                        CircleShape,
                    ),
                )
            }
        }
    }
}

// Tela inteira na horizontal: painel de destaque à esquerda, colunas de cartões
// à direita.
@Composable
private fun HorizontalMock() {
    // The height is 80% of the box. With matchHeightConstraintsFirst, the width is derived from
    // that height. A 110 dp box gives 88 dp high and 140.8 dp wide, when the card leaves room for
    // that width.
    Row(
        modifier = Modifier
            .fillMaxHeight(0.8f)
            .aspectRatio(1.6f, matchHeightConstraintsFirst = true)
            .border(2.dp, FpColors.border, MockShape)
            .background(FpColors.background, MockShape)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The three children share the inner width by weights 1.3, 1 and 0.8, after two 5 dp gaps.
        // At 140.8 dp wide, that leaves 114.8 dp, giving about 48, 37 and 30 dp. The panel also
        // takes 70% of the 72 dp inner height, about 50 dp.
        MockBlock(FpColors.primary, Modifier.weight(1.3f).fillMaxHeight(0.7f))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MockBlock(FpColors.surfaceRaised, Modifier.fillMaxWidth().height(24.dp))
            MockBlock(FpColors.surfaceRaised, Modifier.fillMaxWidth().height(24.dp))
        }
        // The narrower right column holds three shorter blocks, against two in the middle column.
        Column(
            modifier = Modifier.weight(0.8f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MockBlock(FpColors.surfaceRaised, Modifier.fillMaxWidth().height(14.dp))
            MockBlock(FpColors.surfaceRaised, Modifier.fillMaxWidth().height(14.dp))
            MockBlock(FpColors.surfaceRaised, Modifier.fillMaxWidth().height(14.dp))
        }
    }
}
