/*
 * Lists the top-level screens as singleton routes with no arguments.
 */
package com.valtavia.app.ui

/** Top-level navigation routes. */
sealed interface Route {
    data object Loading : Route
    data object LayoutChoice : Route
    data object Terms : Route
    data object ListSetup : Route
    data object Home : Route
}
