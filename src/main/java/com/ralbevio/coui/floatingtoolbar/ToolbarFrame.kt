package com.ralbevio.coui.floatingtoolbar

// 每版本佈局的容器：總寬與各 item 的位置
internal class ToolbarFrame(
  val width: Float,
  val items: Map<Any, ToolbarPlacement>,
)
