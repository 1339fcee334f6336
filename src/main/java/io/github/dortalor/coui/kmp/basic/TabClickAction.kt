/*
 * This click callback is fixed to one tab index. It reads the State on every click, so the latest
 * handler receives that index.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

internal class TabClickAction(
    private val index: Int,
    private val currentOnTabSelected: State<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        currentOnTabSelected.value(index)
    }
}
