/*
 * Ties CouiScaleVisibilityState to composition: the state is created once from the first
 * visibility and blur setting, retargeted after each applied composition, and has its springs
 * cancelled on disposal; the modifier reads its values inside a graphics layer.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.ralbevio.coui.effect.rememberCouiMaterialSettings

/**
 * 为可见性切换补充与弹簧动画同步的缩放、透明度与短暂模糊过渡。
 */
@Composable
fun rememberCouiScaleVisibility(visible: Boolean): CouiScaleVisibilityState {
    val blurEnabled = rememberCouiMaterialSettings().blur
    val state = remember { CouiScaleVisibilityState(visible, blurEnabled) }

    DisposableEffect(state) {
        onDispose(state::dispose)
    }

    // Runs on every recomposition, which is harmless because updateTarget returns early when
    // nothing changed.
    SideEffect {
        state.updateTarget(visible, blurEnabled)
    }
    return state
}

/**
 * 将状态中的缩放、透明度和模糊应用到图层。
 */
fun Modifier.couiScaleVisibility(state: CouiScaleVisibilityState): Modifier =
    graphicsLayer {
        scaleX = state.scale.value
        scaleY = state.scale.value
        alpha = state.alpha.value
        renderEffect = state.foregroundBlurEffect
    }
