package com.ralbevio.coui.floatingtoolbar

// 一組要並列顯示的選項
// hasInset：此版本是否留 inset
internal data class ToolbarGroup(val ids: List<Any>, val hasInset: Boolean)
