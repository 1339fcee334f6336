package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.Immutable

// 每 item 的位置與縮放
@Immutable
internal data class ToolbarPlacement(val x: Float, val scale: Float)
