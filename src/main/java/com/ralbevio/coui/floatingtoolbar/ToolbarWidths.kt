/*
 * Records measured widths per id; each new batch freezes a copy as `before`, empty when the batch
 * changes nothing.
 */
package com.ralbevio.coui.floatingtoolbar

// 量測寬度登記簿
internal class ToolbarWidths {
  val measured = mutableMapOf<Any, Int>()
  var before = emptyMap<Any, Int>()
    private set
  private var batch: ToolbarItems? = null

  // 批次開始時凍結量測快照；無變動的批次不留快照
  fun begin(next: ToolbarItems) {
    if (batch == next) return
    batch = next
    before = if (next.from == next.to) emptyMap() else measured.toMap()
  }
}
