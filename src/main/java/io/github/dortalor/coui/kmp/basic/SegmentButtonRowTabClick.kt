/*
 * Slot click handler that reads the latest callback on every call, so a changed callback applies
 * without recreating handlers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

/**
 * 每个槽位一个实例，作为点击回调使用。
 * 每次调用时读取 [currentOnTabSelected] 的最新值，并以 [index] 调用。
 */
internal class SegmentButtonRowTabClick(
    private val index: Int,
    private val currentOnTabSelected: State<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        currentOnTabSelected.value.invoke(index)
    }
}
