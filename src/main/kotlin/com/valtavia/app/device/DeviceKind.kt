package com.valtavia.app.device

/**
 * Any new kind is horizontal-only unless horizontalOnly is changed.
 */
enum class DeviceKind {
    Phone,
    Tv,
    Desktop;

    /** TV y escritorio son siempre horizontales; el móvil no. */
    val horizontalOnly: Boolean get() = this != Phone
}
