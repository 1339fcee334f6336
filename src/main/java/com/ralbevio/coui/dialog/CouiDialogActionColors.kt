/*
 * Override colors for a dialog action's enabled and disabled states; the internal constructor
 * leaves construction to the module's defaults (CouiDialogDefaults.primaryActionColors).
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.Color

/**
 * 弹窗行为的强调色覆盖入口。
 */
data class CouiDialogActionColors
internal constructor(
  /** 行为胶囊背景。 */
  val surface: Color,
  /** 行为文案颜色。 */
  val content: Color,
  /** 禁用态胶囊背景。 */
  val disabledSurface: Color,
  /** 禁用态文案颜色。 */
  val disabledContent: Color,
)
