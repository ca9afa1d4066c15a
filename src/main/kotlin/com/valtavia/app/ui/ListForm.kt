package com.valtavia.app.ui

import com.valtavia.app.data.SavedList

/** Formulario de lista: agregar (con o sin código) o editar una existente. */
sealed interface ListForm {
    /** [withCode]: si el formulario de alta incluye el código. */
    data class Add(val withCode: Boolean = false) : ListForm
    /**
     * Unlike Add, Edit carries the whole SavedList being edited.
     */
    data class Edit(val list: SavedList) : ListForm
}
