/*
 * Gives each settings section a short letter code and a pt-BR label.
 */
package com.valtavia.app.ui

/** Settings sections. Labels are hardcoded pt-BR. */
enum class SettingsSection(val letter: String, val label: String) {
    /**
     * Codes differ in length, since Account and Language use two letters.
     */
    Account("Ct", "Conta"),
    General("G", "Geral"),
    Language("Id", "Idioma"),
    Player("P", "Player e reprodução"),
    Parental("C", "Controle parental"),
    Appearance("A", "Aparência"),
    Cache("L", "Limpar cache"),
    Terms("T", "Termos de uso"),
}
