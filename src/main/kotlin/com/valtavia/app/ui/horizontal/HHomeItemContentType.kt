package com.valtavia.app.ui.horizontal

class HHomeItemContentType(
  private val `$contentType`: (Any?) -> Any?,
  private val `$items`: List<Any?>,
) : (Int) -> Any? {
  /**
   * The content type is taken from the item at p1, which must be in range.
   */
  override fun invoke(p1: Int): Any? {
    val item = `$items`[p1]
    return `$contentType`.invoke(item)
  }
}
