/*
 * Renders a switch whose track and thumb are drawn from the state of a CouiSwitchMotion, with taps
 * handled by toggleable and an optional drag gesture. The drag gesture feeds window-space pointer
 * positions and a fling velocity into the motion. The motion then reports a committed value
 * through onCommit, and onDragCheckedChange is called only when that value differs from
 * checked. The composable and the gesture coroutine share two pieces of state: the interacting
 * flag, which drives touch feedback, and hostCoordinates, which maps positions when no MotionEvent
 * is available. A separate CouiSwitchLoadingMotion scales the thumb and animates the glyph while
 * loading.
 */
package com.ralbevio.coui.switch_

import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import com.ralbevio.coui.effect.couiSwitchFeedback
import com.ralbevio.coui.effect.couiSwitchFocusOutline
import com.ralbevio.coui.input.CouiHapticFeedback
import com.ralbevio.coui.input.performCouiHapticFeedback
import com.ralbevio.coui.input.isCouiTouchCancelled
import com.ralbevio.coui.theme.CouiTheme
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * COUI switch with optional drag input, a loading state and custom drawing.
 *
 * [toggleable] handles taps, focus and the switch semantics. When [onDragCheckedChange] is set, a
 * pointer tracker also lets the thumb be dragged and flung; committed drags are reported to it.
 * While [loading], the switch is not interactive and announces [loadingDescription] as its state.
 *
 * [colors] default to the theme's colours for [dark]. [hapticFeedbackEnabled] is passed to the
 * haptic feedback performed on each change.
 */
@Composable
fun Switch(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    dark: Boolean = CouiTheme.isDark,
    colors: CouiSwitchColors = CouiSwitchDefaults.colors(CouiTheme.colorSchemeFor(dark).controlAccent, dark),
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    onDragCheckedChange: ((Boolean) -> Unit)? = onCheckedChange,
    loading: Boolean = false,
    loadingDescription: String? = null,
    hapticFeedbackEnabled: Boolean = true,
) {
    val view = LocalView.current
    // Both taps (toggleable) and drags are gated on this flag, so a disabled or loading switch
    // ignores input.
    val interactive = enabled && !loading
    val loadingMotion = remember { CouiSwitchLoadingMotion() }
    // SideEffect runs after every successful composition, so the loading motion always sees the
    // latest loading flag.
    SideEffect { loadingMotion.update(loading) }
    DisposableEffect(loadingMotion) { onDispose(loadingMotion::dispose) }
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val trackWidthPx = with(density) { CouiSwitchDefaults.width.roundToPx() }
    // The thumb size is truncated to whole pixels, which keeps the travel and the cached thumb
    // path on integer sizes.
    val thumbSizePx = with(density) { CouiSwitchDefaults.thumbSize.toPx().toInt().toFloat() }
    val thumbPaddingPx = with(density) { CouiSwitchDefaults.thumbPadding.roundToPx() }.toFloat()
    // Travel is the track width minus padding on both sides minus the thumb. For example, a 100px
    // track with 4px padding and a 40px thumb gives 52px. The floor of 1 keeps the later division
    // by travel from reaching zero.
    val travel = (trackWidthPx - 2f * thumbPaddingPx - thumbSizePx).coerceAtLeast(1f)
    // The motion is rebuilt only when its geometry or direction changes, seeded with the current
    // checked value; the old one is disposed by the DisposableEffect keyed on it.
    val motion = remember(travel, isRtl) { CouiSwitchMotion(checked, travel, isRtl) }

    // These holders let the commit callback and the long-lived gesture coroutine read the newest
    // values without restarting.
    val currentChecked = rememberUpdatedState(checked)
    val currentOnChange = rememberUpdatedState(onCheckedChange)
    val currentOnDragChange = rememberUpdatedState(onDragCheckedChange)
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // True while a pointer is down inside measureDirectDrag; passed to couiSwitchFeedback for
    // pressed visuals.
    val interacting = remember { mutableStateOf(false) }
    val hostCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

    SideEffect {
        // The callback is re-registered on each composition. Haptics run before the drag callback,
        // and nothing fires when the committed value equals the current checked value.
        motion.onCommit = { commitChecked ->
            if (commitChecked != currentChecked.value) currentOnDragChange.value?.let { change ->
                view.performCouiHapticFeedback(CouiHapticFeedback.Switch, hapticFeedbackEnabled)
                change(commitChecked)
            }
        }
        motion.update(checked, interactive)
        // A switch that stops being interactive mid-touch must not keep showing pressed feedback.
        if (!interactive) interacting.value = false
    }
    DisposableEffect(motion) {
        onDispose {
            // Resetting the shared state on disposal prevents a replaced motion from leaving
            // interacting set or stale coordinates behind.
            interacting.value = false
            motion.dispose()
            hostCoordinates.value = null
        }
    }

    val settledMotion = motion.settled
    // The effect restarts whenever the motion's settled state or checked changes.
    LaunchedEffect(settledMotion, checked) {
        // Wait one frame, then align the motion with the latest checked value.
        withFrameNanos { }
        // This reads currentChecked rather than the captured checked, so a value recomposed during
        // the frame wait still wins.
        motion.reconcile(currentChecked.value)
    }

    // A single Paint is reused across frames; its colour and shadow are reset on every draw.
    val trackPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val thumbCache = remember { ThumbOutlineCache() }
    val loadingContext = LocalContext.current
    val resources = loadingContext.resources
    val configuration = LocalConfiguration.current
    // The glyph is rebuilt when resources or configuration change, so it picks up the new values.
    val loadingGlyph = remember(resources, configuration) {
        CouiSwitchLoadingGlyph(resources)
    }
    // Without onCheckedChange there is no tap handling and no Switch role. The 48dp minimum gives
    // a larger touch target around the fixed-size visuals.
    val toggleModifier = if (onCheckedChange != null) {
        Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                enabled = interactive,
                role = Role.Switch,
                onValueChange = {
                    currentOnChange.value?.let { change ->
                        view.performCouiHapticFeedback(CouiHapticFeedback.Switch, hapticFeedbackEnabled)
                        // If the latest onCheckedChange is null, the tap produces neither haptics
                        // nor a change.
                        change(it)
                    }
                },
            )
    } else {
        Modifier
    }

    // Drag tracking runs only while the switch is interactive.
    val dragModifier = if (onDragCheckedChange != null) {
        // The keys restart the gesture coroutine when interactivity or the motion instance
        // changes. When not interactive, the block returns immediately, so no gestures are read.
        Modifier.pointerInput(
            key1 = interactive,
            key2 = motion,
        ) {
            if (interactive) {
                // Each iteration handles exactly one gesture, from first down to release or abort.
                awaitEachGesture {
                    measureDirectDrag(
                        motion = motion,
                        hostCoordinates = hostCoordinates,
                        trackWidthPx = trackWidthPx.toFloat(),
                        travelPx = travel,
                        touchInteracting = interacting,
                    )
                }
            }
        }
    } else {
        Modifier
    }
    val semanticsModifier = Modifier
        .then(toggleModifier)
        .then(dragModifier)
        .semantics(mergeDescendants = false) {
        // The state description and polite live region apply only while loading and only when a
        // description is given, so the loading state is announced.
        if (loading) loadingDescription?.let {
            stateDescription = it
            liveRegion = LiveRegionMode.Polite
        }
    }

    val couiShape = CouiSwitchDefaults.shape
    // Semantics, gestures and onGloballyPositioned sit before wrapContentSize, so they cover the
    // outer (at least 48dp) box, while the drawing is fixed to the switch size and centred inside
    // it.
    Box(modifier = modifier
        .then(semanticsModifier)
        .onGloballyPositioned { coordinates -> hostCoordinates.value = coordinates }
        .wrapContentSize(align = Alignment.Center)
        .requiredSize(width = CouiSwitchDefaults.width, height = CouiSwitchDefaults.height)
        .couiSwitchFocusOutline(
            source,
            enabled,
            colors.focusOutline,
            couiShape,
        )
        .clip(couiShape)
        .drawBehind {
            // When enabled, the track colour blends unchecked into checked by motion.fraction; 0.5
            // gives the midpoint colour. When disabled, the fraction is ignored and the colour is
            // chosen by checked alone.
            drawRect(
                color = if (enabled) {
                    androidx.compose.ui.graphics.Color(
                        ColorUtils.blendARGB(
                            colors.uncheckedTrack.toArgb(),
                            colors.checkedTrack.toArgb(),
                            motion.fraction,
                        ),
                    )
                } else if (checked) {
                    colors.disabledCheckedTrack
                } else {
                    colors.disabledUncheckedTrack
                },
            )
        }
        .couiSwitchFeedback(
            dark,
            source,
            enabled,
            interacting.value,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.requiredSize(width = CouiSwitchDefaults.width, height = CouiSwitchDefaults.height)) {
            // The thumb is drawn as a cached Android path on the native canvas.
            trackPaint.color = (if (enabled) colors.thumb else colors.disabledThumb).toArgb()
            if (enabled) {
                // The shadow (8px blur, 4px down, low alpha) is drawn only for the enabled thumb.
                trackPaint.setShadowLayer(8f, 0f, 4f, Color.argb(25, 0, 0, 0))
            } else {
                trackPaint.clearShadowLayer()
            }
            val stretch = motion.stretch
            // The horizontal position is padding plus the motion's translation, and top centres
            // the thumb vertically.
            val left = thumbPaddingPx + motion.translation
            val top = (size.height - thumbSizePx) / 2f
            val canvas = drawContext.canvas.nativeCanvas
            // A stretch of 1.2 on a 40px thumb gives a 48px-wide thumb during drags.
            val stretchedWidth = stretch * thumbSizePx
            val thumbPath = thumbCache.path(Size(stretchedWidth, thumbSizePx), layoutDirection, this)
            // Save and restore confine the translate and scale to the thumb, so the glyph below is
            // drawn in unscaled absolute coordinates.
            canvas.save()
            canvas.translate(left, top)
            // Scale the thumb around its center for the loading animation.
            canvas.scale(
                loadingMotion.thumbScale,
                loadingMotion.thumbScale,
                stretchedWidth * 0.5f,
                thumbSizePx * 0.5f,
            )
            canvas.drawPath(thumbPath, trackPaint)
            canvas.restore()
            if (loading) {
                // The glyph receives the thumb's bounds and applies its own scale, alpha and
                // rotation independently of the thumb scale.
                loadingGlyph.draw(
                    canvas,
                    left,
                    top,
                    left + stretchedWidth,
                    top + thumbSizePx,
                    loadingMotion.scale,
                    loadingMotion.alpha,
                    loadingMotion.rotation,
                )
            }
        }
    }
}

/**
 * Prefers the raw position from the platform MotionEvent; otherwise it maps the local offset to
 * window space through the host coordinates. Returns null when neither is available or the host is
 * detached.
 */
private fun AwaitPointerEventScope.rawPointerPosition(
    hostCoordinates: MutableState<LayoutCoordinates?>,
    event: PointerEvent,
    local: Offset,
): Offset? {
    event.motionEvent?.let { return Offset(it.rawX, it.rawY) }
    val coordinates = hostCoordinates.value
    return if (coordinates == null || !coordinates.isAttached) null else coordinates.localToWindow(local)
}

/**
 * Feeds one sample to the VelocityTracker; events without a MotionEvent are skipped.
 */
private fun AwaitPointerEventScope.recordDragSample(
    trackWidthPx: Float,
    travelPx: Float,
    tracker: VelocityTracker,
    event: PointerEvent,
    eventLocalX: Float,
) {
    val source = event.motionEvent ?: return
    // A copy without history is altered and recycled in finally, so the event's own MotionEvent is
    // never changed.
    val sample = MotionEvent.obtainNoHistory(source)
    try {
        // Velocity is sampled as raw switch travel: the pointer's x is mapped onto the thumb's travel.
        val inGridX = eventLocalX - (size.width.toFloat() - trackWidthPx) / 2f
        sample.setLocation((inGridX / trackWidthPx * travelPx).coerceIn(0f, travelPx), 0f)
        tracker.addMovement(sample)
    } finally {
        sample.recycle()
    }
}

/**
 * Tracks one gesture in the Initial pass, ahead of Main-pass handlers such as toggleable, so
 * consuming a change here marks it consumed before those handlers see it.
 */
private suspend fun AwaitPointerEventScope.measureDirectDrag(
    motion: CouiSwitchMotion,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    trackWidthPx: Float,
    travelPx: Float,
    touchInteracting: MutableState<Boolean>,
) {
    // With requireUnconsumed set to false, the gesture starts even if another handler already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val tracker = VelocityTracker.obtain()
    val windowDown = rawPointerPosition(hostCoordinates, currentEvent, down.position)
    // Without a usable position, the gesture is dropped before interacting is set.
    if (windowDown == null) {
        tracker.recycle()
        return
    }
    // begin decides whether this touch may drag. When it returns false, the pointer is still
    // followed for feedback but never becomes a drag.
    val drag = motion.begin(windowDown.x, windowDown.y)
    if (drag) recordDragSample(trackWidthPx, travelPx, tracker, currentEvent, down.position.x)
    touchInteracting.value = true
    var dragging = false
    var released = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.isCouiTouchCancelled()) break
            // Every break here ends tracking; the finally block then cancels any begun drag that
            // was not released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed) break
            val windowMove = rawPointerPosition(hostCoordinates, event, change.position) ?: break
            // Dragging starts once the pointer has moved past the touch slop from the first down.
            if (drag && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                dragging = true
            }
            if (dragging) {
                // Once dragging, every change is consumed, so later handlers see it consumed.
                change.consume()
                if (change.pressed) {
                    recordDragSample(trackWidthPx, travelPx, tracker, event, change.position.x)
                    motion.drag(windowMove.x, windowMove.y)
                }
            }
            if (!change.pressed) {
                if (dragging) {
                    // Velocity is in travel pixels per second (1000 ms units), capped at 12000.
                    tracker.computeCurrentVelocity(1_000, 12_000f)
                    motion.attach(tracker.xVelocity, tracker.yVelocity)
                } else if (drag) {
                    // An accepted touch released before passing the slop is cancelled rather than
                    // flung.
                    motion.cancel()
                }
                released = true
                break
            }
            if (!dragging) {
                // Stop tracking if another handler consumed this pointer in the final pass.
                val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                if (finalEvent.changes.any { it.id == down.id && it.isConsumed }) break
            }
        }
    } finally {
        // This also runs on coroutine cancellation, so the feedback flag and tracker are always
        // released.
        touchInteracting.value = false
        if (!released && drag) motion.cancel()
        tracker.recycle()
    }
}
