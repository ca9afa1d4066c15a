package com.valtavia.core.catalog

/** Tells adult categories by their names, so the parental lock can hide them. */
object AdultContent {
    fun isAdultCategory(name: String): Boolean = TODO("issue 3")

    /** Ids of the adult categories across live, movies and series. */
    fun adultCategoryIds(catalog: Catalog): Set<String> = TODO("issue 3")
}
