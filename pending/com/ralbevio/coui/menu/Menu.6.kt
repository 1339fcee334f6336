/*
 * Draws a pressed-state highlight for menu rows and builds the popup window flags for the menu.
 * The indicator slides to the pressed row's top with a spring and paints a rounded rect whose
 * colour runs from transparent to a theme tint as a shared CouiStateProgress moves. Effects drive
 * that progress from the visible and handoff inputs, and cancel it when it is replaced or leaves
 * composition. The PopupProperties extension rebuilds its receiver as raw WindowManager flags so
 * touch and focus follow the expanded state.
 */
package com.ralbevio.coui.menu

import android.animation.ArgbEvaluator
import android.view.WindowManager
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.ralbevio.coui.effect.CouiStateProgress

private val CouiMenuItemHeight = 40.dp
private val CouiMenuItemStateHorizontalInset = 8.dp

@Composable
private fun CouiMenuPressedIndicator(
    itemTop: Dp?,
    visible: Boolean,
    progress: CouiStateProgress,
    pressHandoff: Boolean,
    onFadeOutFinished: () -> Unit,
) {
    // A null top means no row is pressed, so nothing is composed and no effect below starts.
    val indicatorTop = itemTop ?: return
    val style = LocalCouiMenuStyle.current
    // ARGB colour the indicator fades towards while pressed
    val pressedColor = if (isDark(style)) {
        0x27FFFFFF
    } else {
        0x14000000
    }
    // remember keeps one evaluator across recompositions, since drawBehind uses it on every draw.
    val colorEvaluator = remember { ArgbEvaluator() }
    // The running effect calls the newest lambda without restarting when the caller passes a new
    // one.
    val currentOnFadeOutFinished = rememberUpdatedState(onFadeOutFinished)

    // Keyed on progress, so a new progress object cancels the old one at once; it is also
    // cancelled when itemTop turns null.
    DisposableEffect(progress) {
        onDispose {
            progress.cancelImmediate()
        }
    }

    // Restarts when visible, progress or pressHandoff changes, passing visible and the negation of
    // pressHandoff.
    LaunchedEffect(visible, progress, pressHandoff) {
        progress.setActive(
            visible,
            !pressHandoff,
        ) {
            currentOnFadeOutFinished.value()
        }
    }

    val animatedTop by animateDpAsState(
        targetValue = indicatorTop,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 1754.5962f,
        ),
        label = "couiMenuPressedIndicatorOffsetY",
    )

    Box(
        modifier = Modifier
            .offset {
                // Reading animatedTop in the offset lambda moves the box during layout, without
                // recomposing on each animation frame.
                val drawnTop = animatedTop.roundToPx()
                IntOffset(
                    x = 0,
                    y = drawnTop,
                )
            }
            .padding(horizontal = CouiMenuItemStateHorizontalInset)
            .fillMaxWidth()
            .height(CouiMenuItemHeight)
            .clip(style.itemShape)
            .drawBehind {
                // Fraction 0 gives transparent black and 1 gives pressedColor; 0.5 lands halfway
                // on each channel.
                val fraction = progress.value.coerceIn(0f, 1f)
                val color = colorEvaluator.evaluate(fraction, 0, pressedColor) as Int
                drawRect(Color(color))
            },
    )
}

private fun PopupProperties.withMenuInput(expanded: Boolean, editorButton: Boolean): PopupProperties {
    var flags = 0
    // For example, expanded with editorButton on a focusable popup gets NOT_TOUCH_MODAL,
    // ALT_FOCUSABLE_IM and WATCH_OUTSIDE_TOUCH.
    if (expanded && editorButton && focusable) {
        flags = flags or (
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            )
    } else {
        flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    }
    // So expanded with focusable false gives WATCH_OUTSIDE_TOUCH and NOT_FOCUSABLE.
    if (!expanded || !focusable) {
        flags = flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    }
    if (!expanded) {
        // A collapsed menu window takes no touches, so it never intercepts input while hidden.
        flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }
    // The secure and clipping settings are copied into the flags because the rebuilt properties
    // carry them only as raw flags.
    if (securePolicy == SecureFlagPolicy.SecureOn) {
        flags = flags or WindowManager.LayoutParams.FLAG_SECURE
    }
    if (!clippingEnabled) {
        flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }

    // System gesture exclusion and platform default width are forced off whatever the receiver
    // sets.
    return PopupProperties(
        flags = flags,
        inheritSecurePolicy = securePolicy == SecureFlagPolicy.Inherit,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        excludeFromSystemGesture = false,
        usePlatformDefaultWidth = false,
        windowType,
        windowToken,
    )
}
