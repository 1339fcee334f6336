/*
 * The two visual styles of a dialog action; CouiDialogAction defaults to Secondary.
 */
package com.ralbevio.coui.dialog

enum class CouiDialogActionStyle {
  Secondary,
  Primary,
}
