/*
 * Builds one play order from a transition's old and new id lists.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.Immutable

// 一次批次（從 from 變到 to）
@Immutable
internal class ToolbarItems(val from: ToolbarGroup, val to: ToolbarGroup) {
  val old = from.ids
  val target = to.ids

  // 播放順序：以新組為底，舊組中不在新組的元素插回其前一個舊組元素之後
  val order: List<Any> =
    if (old == target) {
      target
    } else {
      target.toMutableList().apply {
        var anchor: Any? = null
        for (id in old) {
          // E.g. old [a,b,c], new [a,c]: b lands after a; a null anchor gives indexOf -1,
          // inserting at 0.
          if (id !in target) add(indexOf(anchor) + 1, id)
          anchor = id
        }
      }
    }
}
