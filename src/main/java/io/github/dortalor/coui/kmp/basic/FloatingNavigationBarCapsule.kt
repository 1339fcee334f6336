/*
 * The capsule of the floating navigation bar: the caller's items in a row on a rounded surface with
 * the bar's shadow, an optional backdrop material and an optional divider rim. Its state holds the
 * width the items want (capsuleTargetWidth, written as the capsule measures), the animated left
 * edge and width the accessories line up with, and an optional large icon rising above the bar.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdrop
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/** An item drawn larger than the bar, rising above it: its bounds relative to the capsule and its click. */
class FloatingNavigationBarLargeIcon(val bounds: Rect, val enabled: Boolean, val onClick: () -> Unit)

@Stable
class FloatingNavigationBarState {
    /** The width the capsule's items take, in px. */
    var capsuleTargetWidth = 0f
        internal set
    /** Whether menuLeft and menuWidth hold a laid-out position yet. */
    var initialized by mutableStateOf(false)
        internal set
    val menuLeft = Animatable(0f, 0.5f)
    val menuWidth = Animatable(0f, 0.5f)
    var largeIcon: FloatingNavigationBarLargeIcon? by mutableStateOf(null)

    val largeIconBounds: List<Rect?> get() = listOf(largeIcon?.bounds)

    fun largeIconItem(): FloatingNavigationBarLargeIcon? = largeIcon
}

@Composable
internal fun FloatingNavigationBarCapsule(
    state: FloatingNavigationBarState,
    isActive: Boolean,
    materialEffect: Boolean,
    showDivider: Boolean,
    color: Color,
    cornerRadius: Dp,
    shadowElevation: Dp,
    materialBackdrop: MaterialBackdrop?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val isDark = COUITheme.colorScheme.isDark()
    val shape = remember(cornerRadius) { SquircleShape(cornerRadius, COUIRoundCorner.UnspecifiedWeight) }
    val backdrop = if (materialEffect && materialBackdrop != null) {
        remember(materialBackdrop, isDark, shape) { materialBackdrop.materialBackdrop(FloatingNavigationBarDefaults.backdropSpec(isDark), shape) }
    } else {
        Modifier
    }
    val dividerColor = COUITheme.colorScheme.divider
    Layout(
        content = {
            Row(horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) { content() }
        },
        modifier = modifier
            .then(if (shadowElevation > 0.dp) Modifier.dropShadow(shape, floatingNavigationBarShadow(shadowElevation)) else Modifier)
            .then(backdrop)
            .then(if (showDivider) Modifier.squircleBackground(dividerColor, cornerRadius).padding(0.75.dp) else Modifier)
            .squircleBackground(color, cornerRadius)
            .clip(shape)
            .then(if (isActive) Modifier else Modifier.clearAndSetSemantics { }),
    ) { measurables, constraints ->
        val row = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else row.height
        state.capsuleTargetWidth = row.width.toFloat()
        layout(row.width, height) { row.placeRelative(0, (height - row.height) / 2) }
    }
}
