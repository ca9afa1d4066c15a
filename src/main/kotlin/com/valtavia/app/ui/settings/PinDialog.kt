package com.valtavia.app.ui.settings

/** Qual diálogo de PIN está aberto. */
internal enum class PinDialog(val title: String, val confirm: String) {
    /**
     * Each entry chooses which SettingsActions PIN call submitPin makes.
     */
    Create("Criar senha", "Salvar"),
    Unlock("Desbloquear", "Desbloquear"),
    Disable("Desligar controle parental", "Desligar")
}
