package com.valtavia.app.ui.onboarding

import androidx.compose.runtime.MutableState

private fun userPasswordUsernameChanged(
    edit: (String) -> Unit,
    username: MutableState<String>,
    it: String,
) {
    setUserPasswordUsername(username, it)
    edit(it)
}

private fun userPasswordPasswordChanged(
    edit: (String) -> Unit,
    password: MutableState<String>,
    it: String,
) {
    setUserPasswordPassword(password, it)
    edit(it)
}

private fun accessCodeFormEdited(
    forms: SetupForms,
    it: String,
) {
    // Only the fact of an edit is reported; the new text is not passed on.
    forms.onEdited()
}

private fun accessCodeNameChanged(
    name: MutableState<String>,
    it: String,
) {
    // A name change only updates state and calls no edit callback.
    setAccessCodeName(name, it)
}

private fun accessCodeCodeChanged(
    edit: (String) -> Unit,
    code: MutableState<String>,
    it: String,
) {
    // The stored code is capped at 24 characters.
    setAccessCodeCode(code, it.take(24))
    // edit gets the full input, not the 24-character value stored in code.
    edit(it)
}

private fun accessCodeUsernameChanged(
    edit: (String) -> Unit,
    username: MutableState<String>,
    it: String,
) {
    setAccessCodeUsername(username, it)
    edit(it)
}

private fun accessCodePasswordChanged(
    edit: (String) -> Unit,
    password: MutableState<String>,
    it: String,
) {
    setAccessCodePassword(password, it)
    edit(it)
}
