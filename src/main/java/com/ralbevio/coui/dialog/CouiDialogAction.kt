/*
 * Models one dialog button: its label, click handler, enabled flag, style and optional color
 * override.
 */
package com.ralbevio.coui.dialog

/** COUI 弹窗的行为模型。 */
data class CouiDialogAction(
  val text: String,
  val onClick: () -> Unit,
  val enabled: Boolean = true,
  val style: CouiDialogActionStyle = CouiDialogActionStyle.Secondary,
  val colors: CouiDialogActionColors? = null,
) {
  /**
   * Empty or whitespace-only text throws IllegalArgumentException at construction.
   */
  init {
    require(text.isNotBlank()) { "操作文案不能为空" }
  }
}
