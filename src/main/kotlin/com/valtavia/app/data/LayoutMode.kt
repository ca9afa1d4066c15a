package com.valtavia.app.data

/**
 * Orientación del menú.
 */
enum class LayoutMode {
    /**
     * There are only two values, so a `when` over this enum must cover both.
     */
    Vertical, Horizontal
}
