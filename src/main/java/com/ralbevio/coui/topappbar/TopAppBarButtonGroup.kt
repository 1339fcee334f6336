/*
 * Builds the toolbar's action-button row and a wrapper that fades a single action in or out,
 * optionally also sliding it. TopAppBarButtonGroup reads the overlay provider from
 * LocalCouiToolbarOverlay and fails fast outside it, then lays its children out right-aligned.
 * TopAppBarActionVisibility either keeps the content at full size and only animates alpha, or uses
 * AnimatedVisibility to grow and shrink its width from the end edge while fading. Both branches
 * draw the content in a graphics layer with the same density-derived outsets.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// 顶栏按钮组容器
@Composable
fun TopAppBarButtonGroup(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Throws when no provider is present, so the group can only be used inside the toolbar's
    // effect scope.
    val couiToolbarOverlay = LocalCouiToolbarOverlay.current
        ?: throw IllegalStateException("顶栏按钮组必须位于顶栏效果作用域内")
    // Remembered once, so the same lambda instance is passed on every recomposition. It always
    // answers true, so the row is always asked to render in the overlay.
    val renderInSharedTransitionScopeOverlay = remember {
        {
            true
        }
    }

    Row(
        modifier = with(couiToolbarOverlay) {
            // The overlay modifier comes first and the caller's modifier is chained after it.
            Modifier.renderInSharedTransitionScopeOverlay(
                renderInOverlay = renderInSharedTransitionScopeOverlay
            ).then(modifier)
        },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

// 顶栏按钮显隐包装器
@Composable
fun TopAppBarActionVisibility(
    modifier: Modifier = Modifier,
    visible: Boolean,
    durationMillis: Int = 280,
    easing: Easing = FastOutSlowInEasing,
    animateSize: Boolean = true,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current.density
    // Dividing by density makes the outset a fixed pixel size: at density 3 it is 40.dp, which is
    // 120 px, and it is 120 px at any density. It is recomputed only when density changes.
    val outsets = remember(density) {
        LayerOutsets((120f / density).dp)
    }
    if (!animateSize) {
        val transition = updateTransition(targetState = visible, label = "TopAppBarActionVisibility")
        val alpha by transition.animateFloat(
            transitionSpec = { tween(durationMillis = durationMillis, easing = easing) },
            label = "TopAppBarActionAlpha"
        ) { visibleState -> if (visibleState) 1f else 0f }
        // The box stays composed while either end of the transition is visible or the fade is
        // still running. Once a hide finishes, both states are false, the transition is idle, and
        // the content leaves composition.
        if (transition.currentState || transition.targetState || transition.isRunning) {
            Box(
                modifier = modifier.graphicsLayer {
                    this.alpha = alpha
                    this.outsets = outsets
                },
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true
            ) {
                content()
            }
        }
    } else {
        // Width grows from and shrinks toward the end edge, so the content stays anchored there.
        // clip = false lets the content draw outside the animating bounds.
        AnimatedVisibility(
            visible = visible,
            modifier = modifier,
            enter = expandHorizontally(
                animationSpec = tween(durationMillis = durationMillis, easing = easing),
                expandFrom = Alignment.End,
                clip = false
            ),
            exit = shrinkHorizontally(
                animationSpec = tween(durationMillis = durationMillis, easing = easing),
                shrinkTowards = Alignment.End,
                clip = false
            )
        ) {
            // Here transition is AnimatedVisibility's EnterExitState transition. Enter and exit
            // fades use the caller's tween so they match the width animation, and any other state
            // change falls back to a spring.
            val alpha by transition.animateFloat(
                transitionSpec = {
                    when {
                EnterExitState.PreEnter isTransitioningTo EnterExitState.Visible ->
                    tween(durationMillis = durationMillis, easing = easing)
                EnterExitState.Visible isTransitioningTo EnterExitState.PostExit ->
                    tween(durationMillis = durationMillis, easing = easing)
                else -> spring(stiffness = Spring.StiffnessMediumLow)
            }
                },
                label = "TopAppBarActionAlpha"
            ) { visibleState ->
                if (visibleState == EnterExitState.Visible) 1f else 0f
            }
            // The caller's modifier is already on AnimatedVisibility, so this box only adds the
            // fade layer. propagateMinConstraints passes the incoming minimum size on to the
            // content.
            Box(
                modifier = Modifier.graphicsLayer {
                    this.alpha = alpha
                    this.outsets = outsets
                },
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true
            ) {
                content()
            }
        }
    }
}
