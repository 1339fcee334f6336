/*
 * Settles a released bottom sheet. An upward drag springs back to zero. Otherwise a target state
 * is resolved, and the sheet is dismissed at once, animated off screen and then dismissed, or
 * sprung to that state's offset with the dim alpha following. isSettling is cleared however it
 * ends.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Snaps the sheet to the settled state matching the gesture intent. */
internal suspend fun CoroutineScope.settleBottomSheet(
    sheetHeightPx: MutableIntState,
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    velocity: Float,
    dimAlpha: MutableFloatState,
    nested: Boolean,
    lastNestedDelta: MutableFloatState,
    pressDownState: MutableIntState,
    allowDismiss: Boolean,
    onDismissRequest: () -> Unit,
    restState: MutableIntState,
    isSettling: MutableState<Boolean>,
    currentGeometry: State<SheetGeometry>,
    updateDimAlpha: (Float) -> Unit,
) {
    try {
        val geometry = currentGeometry.value
        // For handle panels the geometry's max height replaces the measured sheet height, so the
        // target offsets and travel are computed against the full panel.
        val height = if (geometry.handlePanel) geometry.maxHeightPx else sheetHeightPx.intValue.toFloat()
        val offset = dragOffsetY.value
        // 上抬 (offset < 0)：弹性回弹到 0，并把遮罩透明度恢复为 1。
        if (offset < 0f) {
            dragOffsetY.animateTo(0f, PullUpReboundSpring, velocity)
            dimAlpha.floatValue = 1f
        } else {
            val target = resolveSettleTarget(
                geometry,
                height,
                offset,
                velocity,
                nested,
                lastNestedDelta.floatValue,
                pressDownState.intValue,
                allowDismiss,
            )
            if (target == PanelState.hidden) {
                val travel = geometry.travelPx(height)
                // If the drag already covers the full travel, the sheet is off screen, so
                // dismissal is requested without animating.
                if (offset >= travel) {
                    onDismissRequest()
                } else {
                    animateDismissOffScreen(
                        dragOffsetY,
                        travel,
                        geometry.windowHeightPx,
                        geometry.peekPx,
                        if (geometry.handlePanel) null else dimAlpha,
                        velocity,
                        true,
                    ) { onDismissRequest() }
                }
            } else {
                // restState takes the new target before the spring starts, so it already holds it
                // while the spring runs or if the spring is cancelled.
                restState.intValue = target
                // 不允许关闭时，向下的释放速度不带入回弹。
                val settleVelocity = if (allowDismiss || velocity <= 0f) velocity else 0f
                dragOffsetY.animateTo(
                    geometry.offsetFor(target, height),
                    panelSpring(SettleResponse),
                    settleVelocity,
                ) { updateDimAlpha(value) }
            }
        }
    } catch (e: CancellationException) {
        // 动画被取消时不向外抛出。
    } finally {
        // This sits in finally, so the flag resets after completion, dismissal or cancellation
        // alike.
        isSettling.value = false
    }
}
