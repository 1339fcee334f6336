/*
 * Supplies fixed composable content: full-size boxes that keep touches from what lies beneath, one
 * tinted with the theme's mask color, and two composables that draw nothing.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import io.github.dortalor.coui.kmp.theme.COUITheme

object `ComposableSingletons$COUIPopupUtilsKt` {
    /**
     * Typed as AnimatedVisibilityScope content, and fillMaxSize stretches the touch-blocking area
     * over the whole parent.
     */
    internal val TouchBlocker: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit, ScreenPointerBlocker))
    }
    internal val `lambda$-491202791`: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit, PointerHandler2))
    }

    internal val `lambda$-577549966`: @Composable (() -> Unit) = {}

    /**
     * The mask color is read from COUITheme during composition, so it follows the current color
     * scheme.
     */
    internal val MaskedTouchBlocker: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier.fillMaxSize().pointerInput(Unit, MaskPointerBlocker).background(color = COUITheme.colorScheme.mask))
    }
    internal val `lambda$2021925702`: @Composable (() -> Unit) = {}
}
