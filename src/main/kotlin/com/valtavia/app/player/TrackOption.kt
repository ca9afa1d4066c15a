package com.valtavia.app.player

/** Uma faixa exibida no painel. */
data class TrackOption(val label: String, val selected: Boolean, val id: Any?)
