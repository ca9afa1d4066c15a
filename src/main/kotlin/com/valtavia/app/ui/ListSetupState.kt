package com.valtavia.app.ui

/** List setup form state. Each error field is null when there is no error. */
data class ListSetupState(
    val connecting: Boolean = false,
    val serverError: String? = null,
    val codeError: String? = null,
    val usernameError: String? = null,
    val passwordError: String? = null,
    val generalError: String? = null,
)
