/*
 * Dismisses the dialog when the user taps outside its card. Two shared coordinate states locate
 * the tapped point and the card, and a shared state holds the dismiss callback.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.window.DialogProperties

class CouiDialogDismissOnTap(
    private val properties: DialogProperties,
    private val touchExplorationState: MutableState<Boolean>,
    private val dismissState: State<() -> Unit>,
    private val outerCoordinatesState: MutableState<LayoutCoordinates?>,
    private val cardCoordinatesState: MutableState<LayoutCoordinates?>,
) : PointerInputEventHandler {
    /**
     * 监听点击弹窗外部区域以关闭对话框。
     */
    override suspend operator fun PointerInputScope.invoke() {
        // Both conditions are read once when the handler starts. While touch exploration is on, no
        // tap detector is installed, so outside taps never dismiss.
        if (properties.dismissOnClickOutside && !touchExplorationState.value) {
            detectTapGestures {
                val outer = outerCoordinatesState.value
                val card = cardCoordinatesState.value
                // Taps are ignored while either layout is unknown or detached, because converting
                // positions needs both attached.
                if (outer != null && card != null && outer.isAttached && card.isAttached) {
                    // The card's bounds in its own space, with the origin at its top-left corner.
                    val contentRect = Rect(
                        0f,
                        0f,
                        card.size.width.toFloat(),
                        card.size.height.toFloat(),
                    )
                    // Converts the tap from the outer layout's space into the card's space. For a
                    // 300×400 card at (100, 200), a tap at (50, 250) becomes (-50, 50), which lies
                    // outside the card and dismisses.
                    val tapPosition = card.localPositionOf(outer, it)
                    if (!contentRect.contains(tapPosition)) {
                        // The callback is read from state at tap time, so the latest one is used.
                        dismissState.value()
                    }
                }
            }
        }
    }
}
