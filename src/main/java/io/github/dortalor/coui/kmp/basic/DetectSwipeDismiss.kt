/*
 * Handles one touch gesture on a card. After the first down, movement is summed until it crosses
 * the touch slop, which locks one axis. From then on, offsetX or offsetY follows the finger
 * through snapTo calls launched on the given scope. On release, the matching settle function is
 * launched, with one eighth of the node width as the threshold for both axes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * ドラッグ操作で消去を検出する。
 *
 * 指を離した際に閾値を超えていれば消去アニメーションを開始し、
 * そうでなければ元の位置に戻す。
 * ドラッグ中は `offsetX` / `offsetY` が指に追従する。
 *
 * @param cardTopInWindow `FloatArray(1)` — カードが現在のウィンドウ座標系の何ピクセル下に位置しているかを記録する
 */
internal suspend fun AwaitPointerEventScope.detectSwipeDismiss(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    currentWindowSize: State<IntSize>,
    currentOnDismiss: State<() -> Unit>,
    cardTopInWindow: FloatArray,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val touchSlop = viewConfiguration.touchSlop
    var dragMode = SwipeAxis.None
    var dragStart = Offset.Zero
    // ドラッグ開始時点のアニメーション値から移動量を積算する
    var trackedX = offsetX.value
    // Tracking is done in locals because the launched snaps run later, so the animatable values
    // can lag behind the finger.
    var trackedY = offsetY.value

    while (true) {
        val event = awaitPointerEvent()
        val dragEvent = event.changes.firstOrNull { it.id == down.id }
        // A lost or released pointer ends the loop and falls through to the settle step.
        if (dragEvent == null || !dragEvent.pressed) break

        if (dragMode == SwipeAxis.None) {
            // A change consumed elsewhere before an axis locks abandons the gesture with no axis,
            // so nothing is settled.
            if (dragEvent.isConsumed) break
            dragStart += dragEvent.positionChange()
            if (dragStart.getDistance() < touchSlop) continue

            dragMode =
                when {
                    // For example, a sum of (10, -20) with trackedY at 0 is neither horizontal nor
                    // downward, so the loop breaks and the drag is left alone.
                    abs(dragStart.x) > abs(dragStart.y) -> SwipeAxis.Horizontal
                    // 下方向へのドラッグ、またはすでに縦方向にずれている場合のみ縦スワイプとする
                    dragStart.y > 0 || trackedY != 0f -> SwipeAxis.Vertical
                    else -> break
                }
            dragEvent.consume()
        } else {
            val delta = dragEvent.positionChange()
            dragEvent.consume()

            if (dragMode == SwipeAxis.Horizontal) {
                trackedX += delta.x
                val newValue = trackedX
                // The value is copied into a val so that the launched coroutine snaps to this
                // event's position, not to a later one.
                coroutineScope.launch { offsetX.snapTo(newValue) }
            } else {
                trackedY += delta.y
                // 向上（负值）最多拖动卡片宽度的 1/8
                if (trackedY < 0f) trackedY = max(-size.width / 8f, trackedY)
                val newValue = trackedY
                coroutineScope.launch { offsetY.snapTo(newValue) }
            }
        }
    }

    // ポインタが放された（またはドラッグが終了した）
    val dismissThreshold = size.width / 8f
    // These sizes belong to the pointer-input node: the width is passed as the card width and the
    // height as the card height.
    val width = size.width.toFloat()
    val height = size.height.toFloat()

    when (dragMode) {
        SwipeAxis.Horizontal ->
            coroutineScope.launch {
                swipeDismissHorizontal(offsetX, dismissThreshold, width, currentWindowSize, currentOnDismiss)
            }
        SwipeAxis.Vertical ->
            coroutineScope.launch {
                swipeDismissVertical(offsetY, dismissThreshold, cardTopInWindow, height, currentWindowSize, currentOnDismiss)
            }
        // ドラッグしていなければ何もしない
        SwipeAxis.None -> Unit
    }
}
