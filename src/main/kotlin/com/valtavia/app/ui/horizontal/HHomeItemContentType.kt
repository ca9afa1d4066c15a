package com.valtavia.app.ui.horizontal

class HHomeItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The content type is taken from the item at index, which must be in range.
   */
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType.invoke(item)
  }
}
