/*
 * Holds the search bar's floating renderer, an enabled search motion that follows the given
 * expanded state, and Compose-observed geometry: an optional source centre and an expanded
 * width that stays 0 until it is set.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.motion.CouiSearchMotion
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

public class CouiTopAppBarSearchState internal constructor(
    internal val renderer: CouiFloatingRenderer,
    expandedState: State<Boolean>,
) {
    internal val motion: CouiSearchMotion = CouiSearchMotion(
        enabled = true,
        expandedState = expandedState,
    )
    internal var sourceCenter: Offset? by mutableStateOf(null)
    internal var expandedWidth: Float by mutableFloatStateOf(0f)
}

/*
 * Creates a search state keyed by its renderer, pushes the latest expanded flag into the state's
 * motion after every composition, and disposes that motion when the state leaves composition.
 */
/** 为顶栏搜索创建状态，每次组合后同步展开目标，离开组合时释放动画。 */
@Composable
fun rememberCouiTopAppBarSearchState(
    expanded: Boolean,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
): CouiTopAppBarSearchState {
    val currentExpanded = rememberUpdatedState(expanded)
    // A new renderer produces a new state, and the effect below then disposes the old state's
    // motion.
    val state = remember(renderer) {
        CouiTopAppBarSearchState(
            renderer = renderer,
            expandedState = currentExpanded,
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
