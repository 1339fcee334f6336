/*
 * Creates a search state keyed by its renderer, pushes the latest expanded flag into the state's
 * motion after every composition, and disposes that motion when the state leaves composition.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.ralbevio.coui.effect.CouiFloatingRenderer

/** 为顶栏搜索创建状态，每次组合后同步展开目标，离开组合时释放动画。 */
@Composable
internal fun rememberCouiTopAppBarSearchState(
    expanded: Boolean,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
): CouiTopAppBarSearchState {
    val currentExpanded = rememberUpdatedState(expanded)
    // A new renderer produces a new state, and the effect below then disposes the old state's
    // motion.
    val state = remember(renderer) {
        CouiTopAppBarSearchState(
            renderer = renderer,
            currentExpanded = currentExpanded,
        )
    }
    SideEffect {
        state.motion.updateTarget(expanded)
    }
    DisposableEffect(state) {
        onDispose {
            state.motion.dispose()
        }
    }
    return state
}
