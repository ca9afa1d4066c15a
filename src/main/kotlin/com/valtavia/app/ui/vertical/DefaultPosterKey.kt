/*
 * Defines a function that ignores its argument and always returns null.
 */
package com.valtavia.app.ui.vertical

internal val DefaultPosterKey: (Any?) -> Nothing? = { null }
