package com.valtavia.app.data

import com.valtavia.core.catalog.Category

/** A category paired with a count. */
data class CategoryCount(val category: Category, val count: Int)
