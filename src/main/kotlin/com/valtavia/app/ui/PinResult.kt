package com.valtavia.app.ui

/** Outcome of validating a parental PIN. */
enum class PinResult { Ok, Wrong, Invalid }
