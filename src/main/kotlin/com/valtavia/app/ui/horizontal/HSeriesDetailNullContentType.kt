package com.valtavia.app.ui.horizontal

// Default content type for the episode list: every item maps to null.
object HSeriesDetailNullContentType : (Any?) -> Nothing? {
  /**
   * Null gives every episode row the same content type, so rows can reuse each other's
   * composition.
   */
  override fun invoke(item: Any?) = null
}
