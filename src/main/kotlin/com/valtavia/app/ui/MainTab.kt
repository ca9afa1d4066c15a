package com.valtavia.app.ui

/** The five main tabs. Labels are hardcoded pt-BR. */
enum class MainTab(val label: String) {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    Home("Início"),
    Live("Ao vivo"),
    Movies("Filmes"),
    Series("Séries"),
    More("Mais"),
}
