/*
 * Runs toolbar group changes one batch at a time. `submit` starts a batch when idle or queues the
 * group. `play`, called per batch, resets gap and progress, widens then closes the gap while the
 * spring progress runs, then moves `batch` on to the next queued group. Only the batch being
 * played reports nonzero fractions.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralbevio.coui.motion.CouiSpring
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 排程動畫：每次切換進行；中途再觸發時暫存為待播目標並記排程
internal class ToolbarAnimation(initial: ToolbarGroup) {
  var batch by mutableStateOf(ToolbarItems(initial, initial))
    private set

  val gap = Animatable(0f)
  val progress = CouiSpring(0f, 0.0001f)

  // 目前播放中的批次；其他批次會凍結成靜態
  private var playing by mutableStateOf<ToolbarItems?>(null)

  // 目前目標組與等播佇列
  private var requested = initial
  private val waiting = ArrayDeque<ToolbarGroup>()

  // 進度：正在播的動、其他一律凍結 static
  fun fraction(change: ToolbarItems): Float =
    if (playing == change) progress.value else 0f

  // 這一批次的 gap 進度
  fun gapFraction(change: ToolbarItems): Float =
    if (playing == change) gap.value else 0f

  // 收到新組別：重複恆同、閒置即播、播放中依序排入佇列
  fun submit(group: ToolbarGroup) {
    if (requested == group) return
    requested = group
    // Idle means from equals to; `batch` changes only here and at the end of `play`.
    if (batch.from == batch.to) {
      batch = ToolbarItems(batch.to, group)
    } else {
      waiting.addLast(group)
    }
  }

  suspend fun play(change: ToolbarItems) {
    progress.snapTo(0f)
    gap.snapTo(0f)
    playing = change
    // A no-change batch returns at once and stays as the idle state.
    if (change.from == change.to) return
    // 移動：gap 拉開後收合、形變同時播放
    val timing = tween<Float>(200, 0, LinearEasing)
    gap.animateTo(0.75f, timing)
    // Gap closing and the spring run together; the scope returns when both end, and cancellation
    // stops the spring.
    coroutineScope {
      launch { gap.animateTo(0f, timing) }
      suspendCancellableCoroutine { cont ->
        progress.animateTo(1f, 0.5f, 0.4f, onEnd = { cont.resume(Unit) })
        cont.invokeOnCancellation { progress.cancel() }
      }
    }
    // 完成後仍是目前批次 → 套用下一個等播目標；否則 submit 已換下一批次接手
    if (batch == change) {
      val next = waiting.removeFirstOrNull()
      // With nothing queued, from == to, which returns to idle.
      batch = ToolbarItems(change.to, next ?: change.to)
    }
  }

  // 離開 composition：停動畫
  fun dispose() {
    progress.cancelComplete()
  }
}
