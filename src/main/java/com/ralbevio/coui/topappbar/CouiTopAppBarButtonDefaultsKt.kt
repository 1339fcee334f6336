@file:JvmName("CouiTopAppBarButtonDefaultsKt")

package com.ralbevio.coui.topappbar

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 工具栏按钮内容色；为 Unspecified 时按钮样式回退到配色方案的 onSurface。
 */
val LocalCouiToolbarContentColor = staticCompositionLocalOf { Color.Unspecified }
