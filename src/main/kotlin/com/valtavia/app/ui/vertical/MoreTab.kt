/*
 * Builds a scrolling account-and-settings screen as a stack of titled cards covering the account
 * plan, the list and catalog in use, settings, layout mode and favourites. MoreTab keeps no state
 * of its own beyond the scroll position. Every value it shows comes from its parameters, so the
 * screen changes only when the caller passes new account, catalog, layout or count values. Card
 * wraps each section in a bordered surface under a title, and Line draws one label/value row
 * followed by a divider. The date helper and the catalog timestamp both format with appLocale
 * rather than the system default.
 */
package com.valtavia.app.ui.vertical

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valtavia.app.data.CatalogState
import com.valtavia.app.data.LayoutMode
import com.valtavia.app.data.SavedList
import com.valtavia.app.i18n.tr
import com.valtavia.app.ui.AccountState
import com.valtavia.app.ui.components.FpSecondaryButton
import com.valtavia.app.ui.components.fpCardShape
import com.valtavia.app.ui.theme.FpColors
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every callback is only handed to a button here, so navigation, refresh and layout switching all
 * happen in the caller. list is null when no list is in use.
 */
@Composable
fun MoreTab(
    account: AccountState,
    list: SavedList?,
    catalog: CatalogState,
    layoutMode: LayoutMode,
    favoritesCount: Int,
    onFavorites: () -> Unit,
    onChangeLayout: () -> Unit,
    onRefreshCatalog: () -> Unit,
    listsCount: Int,
    onLists: () -> Unit,
    onSettings: () -> Unit,
) {
    // Status-bar padding comes after verticalScroll, so the inset is part of the scrolled content
    // and scrolls away with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tr("Mais"), color = FpColors.textPrimary, style = MaterialTheme.typography.displayMedium)

        Card(title = tr("Conta")) {
            // The failure case shows the failure's own message text in FpColors.live rather than a
            // fixed translated string.
            when (account) {
                AccountState.Checking -> Line(tr("Plano"), tr("Conferindo…"))
                is AccountState.Failed -> Line(tr("Plano"), account.message, FpColors.live)
                is AccountState.Ready -> {
                    val a = account.account
                    // Trial and active plans share the success colour. Only the text differs.
                    Line(tr("Plano"), if (a.isTrial) tr("● Teste") else tr("● Ativo"), FpColors.success)
                    // The registration row is omitted entirely when the account has no creation
                    // time.
                    a.createdAtEpochSeconds?.let { created ->
                        Line(tr("Registrado em"), date(created))
                    }
                    // Unlike the registration row, the expiry row always appears, and a null
                    // expiry shows the no-expiry text instead of a date.
                    Line(
                        tr("Válido até"),
                        a.expiresAtEpochSeconds?.let { date(it) } ?: tr("Sem vencimento"),
                    )
                    // The connections row appears only when maxConnections is known. A null
                    // activeConnections is passed as 0, so a maximum of 3 with no active count
                    // gives the arguments 0 and 3.
                    a.maxConnections?.let { max ->
                        Line(tr("Conexões"), tr("{0} de {1}", a.activeConnections ?: 0, max))
                    }
                }
            }
        }

        Card(title = tr("Lista em uso")) {
            // With no list in use, name and server both fall back to a dash.
            Line(tr("Lista"), list?.name ?: "—")
            Line(tr("Listas salvas"), br(listsCount))
            Line(tr("Servidor"), list?.serverLabel ?: "—")
            Line(
                tr("Catálogo"),
                when (catalog) {
                    // Idle shows the same dash used when no list is in use.
                    CatalogState.Idle -> "—"
                    is CatalogState.Loading -> tr("Atualizando…")
                    is CatalogState.Failed -> catalog.message
                    is CatalogState.Ready -> {
                        // fetchedAtMillis is already in milliseconds, so it is not scaled like
                        // date(). The two patterns split one instant into day/month and 24-hour
                        // time, such as "05/03" and "14:07".
                        val d = Date(catalog.catalog.fetchedAtMillis)
                        // SimpleDateFormat formats in the device's default time zone, so the hour
                        // and minute shown are local time.
                        tr(
                            "Atualizado em {0} às {1}",
                            SimpleDateFormat("dd/MM", appLocale).format(d),
                            SimpleDateFormat("HH:mm", appLocale).format(d),
                        )
                    }
                },
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The refresh button is disabled only while the catalog is Loading, so a second
                // refresh cannot be requested mid-load. Idle, Failed and Ready all leave it
                // enabled.
                FpSecondaryButton(
                    tr("Atualizar"),
                    onRefreshCatalog,
                    enabled = catalog !is CatalogState.Loading,
                    leadingIcon = Icons.Outlined.Refresh,
                )
                FpSecondaryButton(
                    tr("Minhas listas"),
                    onLists,
                    leadingIcon = Icons.Outlined.SwapHoriz,
                )
            }
        }

        // This card reads no settings state. It shows a fixed description and a button that opens
        // the settings screen through onSettings.
        Card(title = tr("Ajustes")) {
            Text(
                tr("Player e reprodução, idioma, controle parental, cache e termos de uso."),
                color = FpColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(12.dp))
            FpSecondaryButton(
                tr("Abrir ajustes"),
                onSettings,
                leadingIcon = Icons.Outlined.Tune,
            )
        }

        Card(title = tr("Layout / Design")) {
            // Any mode other than Vertical is labelled Horizontal.
            Line(
                tr("Estilo atual"),
                if (layoutMode == LayoutMode.Vertical) tr("Vertical (Netflix / Prime)") else tr("Horizontal (TV)"),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The label above reflects only the layoutMode passed in. After onChangeLayout runs,
            // the new label appears only once the caller recomposes with a different mode.
            FpSecondaryButton(
                tr("Mudar layout"),
                onChangeLayout,
                leadingIcon = Icons.Outlined.Dashboard,
            )
        }

        Card(title = tr("Favoritos")) {
            // The count comes straight from favoritesCount, not from the list or catalog shown
            // above.
            Line(tr("Itens salvos"), br(favoritesCount))
            Spacer(modifier = Modifier.height(12.dp))
            FpSecondaryButton(
                tr("Abrir favoritos"),
                onFavorites,
                leadingIcon = Icons.Outlined.FavoriteBorder,
            )
        }

        // The footer text is a fixed literal, centred across the full width, and is not passed
        // through tr.
        Text(
            "ValtaVia 1.0.0",
            modifier = Modifier.fillMaxWidth(),
            color = FpColors.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Expiry and registration times arrive in epoch seconds, so they are multiplied by 1,000 to get
 * the milliseconds Date expects. For example, 1_700_000_000 becomes 1_700_000_000_000. The
 * multiplication is done in Long, and the date is formatted with appLocale rather than the
 * system default.
 */
private fun date(epochSeconds: Long): String =
    SimpleDateFormat("dd/MM/yyyy", appLocale).format(Date(epochSeconds * 1_000))

/**
 * The title, an 8dp gap and then the content are stacked in a padded Column. Rows and dividers
 * emitted by content therefore stack vertically under the title.
 */
@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = fpCardShape,
        color = FpColors.surfaceRaised,
        border = BorderStroke(1.dp, FpColors.border),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(title, color = FpColors.textPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
private fun Line(
    label: String,
    value: String,
    color: Color = FpColors.textPrimary,
) {
    // Line emits a Row and then a divider as siblings. It relies on the caller's Column, such as
    // the one inside Card, to place the divider below the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label and value split the row 45/55, and the value is right-aligned.
        Text(label, modifier = Modifier.weight(0.45f), color = FpColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // Text soft-wraps by default, so a long value wraps within its 55% share instead of
        // squeezing the label.
        Text(value, modifier = Modifier.weight(0.55f), color = color, textAlign = TextAlign.End, style = MaterialTheme.typography.titleSmall)
    }
    // Every Line draws its own divider, including the last one in a card.
    HorizontalDivider(color = FpColors.border.copy(alpha = 0.6f))
}
