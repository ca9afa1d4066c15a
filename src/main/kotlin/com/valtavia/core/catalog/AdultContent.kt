package com.valtavia.core.catalog

import java.text.Normalizer

/** Tells adult categories by their names, so the parental lock can hide them. */
object AdultContent {
    /** "adult", "adulto(s)", "xxx", "porn…", "+18", "18+", matched as words once accents and case are gone. */
    private val adultName = Regex("""\badult(o|a|os|as|s)?\b|\bxxx\b|\bporn|\+\s?18(?!\d)|(?<!\d)18\s?\+""")

    fun isAdultCategory(name: String): Boolean {
        val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        return adultName.containsMatchIn(plain)
    }

    /** Ids of the adult categories across live, movies and series. */
    fun adultCategoryIds(catalog: Catalog): Set<String> =
        (catalog.live.categories + catalog.movies.categories + catalog.series.categories)
            .filter { isAdultCategory(it.name) }
            .mapTo(HashSet()) { it.id }
}
