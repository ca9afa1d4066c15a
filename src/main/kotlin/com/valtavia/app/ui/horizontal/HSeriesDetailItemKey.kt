package com.valtavia.app.ui.horizontal

class HSeriesDetailItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * index must be a valid index into items, or the lookup throws.
   */
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key.invoke(item)
  }
}
