/*
 * Lists the two positions a dialog container can take: bottom-anchored or centered.
 */
package com.ralbevio.coui.dialog

/** 对话框容器的主要位置。 */
enum class CouiDialogPlacement {
    Bottom,
    Center,
}
