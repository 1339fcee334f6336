/*
 * Creates a CouiCollapsingAppBarState that survives recomposition and saved-state restore,
 * refreshes its range and scroll predicate after every successful composition, and disposes it
 * when it leaves composition. The saved list is read by position: two floats, then a flag stored
 * as a float, where any positive value means true.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity

/**
 * 记录并销毁 [CouiCollapsingAppBarState]。
 */
@Composable
fun rememberCouiCollapsingAppBarState(canScroll: () -> Boolean = { true }): CouiCollapsingAppBarState {
    val density = LocalDensity.current
    // Rounded to whole pixels before conversion to Float, and passed to both the fresh and the
    // restored constructor.
    val titleHeightPx = with(density) { CouiCollapsingAppBarDefaults.titleHeight.roundToPx() }.toFloat()
    val layoutState = rememberSaveable(
        saver = listSaver(
            save = { it.saveState() },
            restore = {
                CouiCollapsingAppBarState(
                    titleHeightPx,
                    it[0],
                    it[1],
                    it[2] > 0f,
                )
            },
        ),
    ) { CouiCollapsingAppBarState(titleHeightPx, 0f) }

    // Runs after each successful recomposition, so a new density or canScroll lambda reaches the
    // existing state without creating a new one.
    SideEffect {
        layoutState.updateRange(density)
        layoutState.canScroll = canScroll
    }

    // Keyed on the state instance, so dispose runs once when the composable leaves.
    DisposableEffect(layoutState) { onDispose { layoutState.dispose() } }
    return layoutState
}
