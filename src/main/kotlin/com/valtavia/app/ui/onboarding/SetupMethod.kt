/*
 * Lists the three ways a list can be added. Each entry carries the title, subtitle and Material
 * outlined icon that the picker shows. The text is fixed Portuguese set here, not chosen through
 * I18n.
 */
package com.valtavia.app.ui.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.ui.graphics.vector.ImageVector

/** Forma de adicionar uma lista, com título, subtítulo e ícone exibidos no seletor. */
internal enum class SetupMethod(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
) {
    /**
     * Declaration order sets each entry's ordinal and the order in which entries and values()
     * return them.
     */
    UserPassword(
        title    = "Usuário e senha",
        subtitle = "Usuário, senha e URL do servidor",
        icon     = Icons.Outlined.Person,
    ),
    AccessCode(
        title    = "Código de acesso",
        subtitle = "Código do fornecedor, usuário e senha",
        icon     = Icons.Outlined.Key,
    ),
    Site(
        title    = "Pelo site",
        subtitle = "MAC e chave no site ou QR Code",
        icon     = Icons.Outlined.QrCode2,
    ),
}
