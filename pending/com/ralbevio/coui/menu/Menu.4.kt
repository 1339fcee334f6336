/*
 * Shows a menu in a Compose Popup that stays composed while either the expanded flag or the
 * motion's visible flag is true, so a closing animation can finish after the menu is dismissed.
 * The Popup is placed by a motion-aware provider that wraps a base offset provider and reads the
 * anchor's window position and the visible bounds. That same provider instance is passed to
 * outside-input handling and to the overlay. The content is wrapped in shadow, container,
 * clipping, a size cap and a scroll container, and its scroll position goes back to the top each
 * time the menu opens.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.CouiTouchMotion

/**
 * Outside-input requests default to calling onDismissRequest. The default scroll bar is remembered
 * per scroll state, so passing a new ScrollState also gives a new bar.
 */
@Composable
fun CouiMenuPopup(
    expanded: Boolean,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    anchor: CouiMenuAnchor?,
    onDismissRequest: () -> Unit,
    offset: DpOffset,
    shape: Shape,
    containerColor: Color,
    modifier: Modifier,
    properties: PopupProperties,
    rootModifier: Modifier = Modifier,
    touchInputOnRoot: Boolean = false,
    mainTransition: Modifier = Modifier,
    transitionProgress: (() -> Float)? = null,
    onPositioned: (CouiMenuMotionPositionProvider) -> Unit = {},
    overlay: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit = {},
    onOutsideRequest: (Offset?) -> Unit = { onDismissRequest() },
    scrollState: ScrollState = rememberScrollState(),
    scrollBar: CouiMenuScrollBar = remember(scrollState) {
        CouiMenuScrollBar(scrollState)
    },
    scrollEnabled: Boolean = true,
    content: @Composable ColumnScope.(ScrollState) -> Unit
) {
    // Every time the menu opens, stop any running scroll and start from the top.
    LaunchedEffect(expanded, scrollState) {
        if (expanded) {
            // Stopping at PreventUserInput priority cancels a fling or drag that is still running,
            // so it cannot move the list again after the jump to zero.
            scrollState.stopScroll(MutatePriority.PreventUserInput)
            scrollState.scrollTo(0)
        }
    }
    // Only when both flags are false does nothing render; while motion.visible stays true after
    // closing, the popup keeps drawing the exit animation.
    if (!expanded && !motion.visible) return
    val shadow = rememberCouiMenuShadow(
        shape = shape,
        motion = motion,
        touchMotion = touchMotion,
        transitionProgress = transitionProgress
    )
    val density = LocalDensity.current
    val hostView = LocalView.current
    val visibleBounds = LocalCouiMenuVisibleBounds.current
    // Any non-null editorButtonMarginPx pins the menu, whatever its value. This drops the 48dp
    // reserve and changes both the provider and the popup input properties.
    val pinsToHost = anchor?.editorButtonMarginPx != null
    // The result is a lambda, not a value, so bounds are read fresh on each call instead of once
    // at remember time.
    val visibleWindowBounds = remember(visibleBounds, hostView, anchor) {
        when {
            // When pinned, the anchor's visible bounds are intersected with the local visible
            // bounds if both exist; if only one exists, it is used alone.
            pinsToHost -> { {
                val vb = visibleBounds?.boundsInWindow(hostView)
                anchor?.visibleWindowBounds?.let { if (vb != null) it.intersect(vb) else it } ?: vb
            } }
            // When not pinned and there are no local visible bounds, the lambda is null and no
            // size cap is applied.
            visibleBounds != null -> { { visibleBounds.boundsInWindow(hostView) } }
            else -> null
        }
    }
    // Caps the menu size to the visible window area; without an editor button,
    // 48dp of height are kept free.
    val visibleLayoutModifier = if (visibleWindowBounds != null) {
        Modifier.layout { measurable, constraints ->
            val visibleBounds = visibleWindowBounds()
            // Example: a visible height of 800px at density 2 gives a cap of 800 - 96 = 704px,
            // which is then clamped into the incoming min..max range. Negative differences become
            // 0.
            val toolbarHeight = if (pinsToHost) 0 else 48.dp.roundToPx()
            val popupConstraints = if (visibleBounds == null) {
                constraints
            } else {
                constraints.copy(
                    maxWidth = constraints.constrainWidth(visibleBounds.width.coerceAtLeast(0)),
                    maxHeight = constraints.constrainHeight(
                        (visibleBounds.height - toolbarHeight).coerceAtLeast(0)
                    )
                )
            }
            val placeable = measurable.measure(popupConstraints)
            // The layout takes the child's own size and places it at the origin, so it only
            // narrows constraints and never shifts content.
            layout(placeable.width, placeable.height) {
                placeable.placeRelative(0, 0)
            }
        }
    } else {
        Modifier
    }
    val baseProvider = remember(offset, density) {
        CouiMenuPositionProvider(
            offset = offset,
            density = density
        )
    }
    // The vertical offset is rounded to whole pixels here, and a new value rebuilds the motion
    // provider.
    val offsetYPx = with(LocalDensity.current) { offset.y.roundToPx() }
    val popupPositionProvider = remember(
        baseProvider,
        motion,
        anchor,
        offsetYPx,
        visibleWindowBounds
    ) {
        // The anchor lambdas are evaluated when the provider calls them during positioning, not
        // when the provider is created.
        CouiMenuMotionPositionProvider(
            baseProvider = baseProvider,
            motion = motion,
            anchorBounds = { anchor?.positionInWindow },
            anchorVisibleWindowBounds = { anchor?.visibleWindowBounds },
            offsetYPx = offsetYPx,
            visibleWindowBounds = visibleWindowBounds,
            pinsToHostWindow = pinsToHost
        )
    }
    // The outside-input modifier receives this State object, so it always calls the newest
    // callback even if it was set up earlier.
    val outsideRequest = rememberUpdatedState(onOutsideRequest)
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = properties.withMenuInput(expanded, pinsToHost)
    ) {
        CouiMenuRootContainer(
            modifier = rootModifier
                .menuTransitionInteraction(expanded)
                .menuOutsideInput(
                    enabled = expanded,
                    properties = properties,
                    view = hostView,
                    popupPositionProvider = popupPositionProvider,
                    outsideRequest = outsideRequest
                )
        ) {
            Box(Modifier.fillMaxSize()) {
                // Modifier order matters here. The size cap comes before the caller's modifier, so
                // the caller's size rules work inside the capped constraints. The shadow and
                // container are drawn outside the clip.
                Column(
                    modifier = mainTransition
                        .couiMenuShadow(
                            shadow = shadow,
                            shape = shape,
                            motion = motion,
                            touchMotion = touchMotion
                        )
                        .couiMenuContainer(
                            color = containerColor,
                            shape = shape,
                            motion = motion,
                            touchMotion = touchMotion
                        )
                        .clipToBounds()
                        .consumeModalTouches(touchInputOnRoot)
                        .then(visibleLayoutModifier)
                        .then(modifier)
                ) {
                    CouiMenuTransitionContent(
                        motion = motion,
                        touchMotion = touchMotion,
                        scrollState = scrollState
                    ) {
                        // The scroll-enabled flag reaches descendants through a composition local
                        // rather than a parameter.
                        CompositionLocalProvider(LocalMenuScrollEnabled provides scrollEnabled) {
                            CouiMenuScrollContainer(
                                state = scrollState,
                                scrollBar = scrollBar,
                                content = content
                            )
                        }
                    }
                }
                // Drawn after the Column in the same Box, so the overlay sits above the menu and
                // uses the same provider that placed it.
                overlay(popupPositionProvider)
            }
        }
    }
}
