package com.valtavia.app.ui.horizontal

// Default content type for the continue-watching row: every item maps to null.
object HHomeNullContentType : (Any?) -> Nothing? {
  /**
   * Null gives every continue-watching card the same content type, so cards can reuse each other's
   * composition.
   */
  override fun invoke(item: Any?) = null
}
