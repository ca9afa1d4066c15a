package com.valtavia.app.ui.vertical

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws one chip per index; every chip in the row gets the same accent flag.
 */
private class ChipRowItemContent(
    private val items: List<Any>,
    private val label: (Any) -> String,
    private val isSelected: (item: Any) -> Boolean,
    private val onSelect: (Any) -> Unit,
    private val accent: Boolean,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        CategoryChip(
            label = label(item),
            selected = isSelected(item),
            onClick = { onSelect(item) },
            accent = accent,
        )
    }
}
