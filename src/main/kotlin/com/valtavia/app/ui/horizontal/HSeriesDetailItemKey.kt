package com.valtavia.app.ui.horizontal

class HSeriesDetailItemKey(
  private val `$key`: (Any?) -> Any,
  private val `$items`: List<Any?>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items, or the lookup throws.
   */
  override fun invoke(p1: Int): Any {
    val item = `$items`[p1]
    return `$key`.invoke(item)
  }
}
