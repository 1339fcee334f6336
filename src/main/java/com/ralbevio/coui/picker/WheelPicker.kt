/*
 * Draws a vertical number wheel that shows five rows around the selected value. The value changes
 * by dragging, flinging, tapping or holding the upper and lower thirds, by the arrow keys, or by
 * accessibility progress actions. Scroll state lives in a remembered CouiWheelMotion: the pointer,
 * key and semantics handlers feed it gestures, and the Canvas reads its offset and display rows
 * each frame. Its change listener reports new values through onValueChange with haptic feedback.
 * The caller's value is pushed into the motion after every composition and reconciled a frame
 * later, so external state stays the source of truth.
 */
package com.ralbevio.coui.picker

import android.graphics.Paint
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.input.isCouiTouchCancelled
import com.ralbevio.coui.theme.CouiTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun WheelPicker(
    modifier: Modifier = Modifier,
    value: Int,
    onValueChange: (Int) -> Unit,
    valueRange: IntRange,
    label: String,
    dark: Boolean = CouiTheme.isDark,
    enabled: Boolean = true,
    wrap: Boolean = true,
    textSize: Dp = 16.dp,
    focusTextSize: Dp = 20.dp,
    diffusion: Dp = 0.dp,
    verticalFading: Boolean = false,
    clockTypeface: Boolean = false,
    repeatIntervalMillis: Long = 300L,
    formatter: (Int) -> String = Int::toString,
    colors: CouiWheelColors = CouiPickerDefaults.wheelColors(dark),
    visualWidth: Dp = Dp.Unspecified,
    visualAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
) {
    // Preconditions: the range holds at least one value and contains value, the text sizes and the
    // repeat interval are positive, and diffusion is non-negative. visualWidth is either
    // unspecified (NaN) or finite and positive. Any violation throws IllegalArgumentException
    // during composition.
    require(!valueRange.isEmpty())
    require(value in valueRange)
    require(textSize.value > 0f && focusTextSize.value > 0f)
    require(repeatIntervalMillis > 0L)
    require(diffusion.value >= 0f)
    require(visualWidth.value.isNaN() || (visualWidth.value.isFinite() && visualWidth > 0.dp))

    val density = LocalDensity.current
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    // Sizes are rounded to whole pixels and floored at 1, so a tiny Dp cannot produce a zero text
    // size.
    val textPixels = remember(textSize, density) { with(density) { textSize.roundToPx() }.coerceAtLeast(1) }
    val focusTextPixels = remember(focusTextSize, density) { with(density) { focusTextSize.roundToPx() }.coerceAtLeast(1) }
    // The starting height comes from the default picker height, and onSizeChanged later replaces
    // it with the measured height.
    val measuredHeightPx = remember(density) { with(density) { CouiPickerDefaults.height.roundToPx() } }
    val diffusionPixels = remember(diffusion, density) { with(density) { diffusion.toPx() }.toInt().toFloat() }
    val heightState = remember(density) { mutableIntStateOf(measuredHeightPx) }
    // Row pitch is the text height plus a third of the space left after three rows of text. For
    // example, textPixels 48 and height 300 give 48 + (300 - 144) / 3 = 100 pixels. If three rows
    // don't fit, the leftover is clamped to 0 and the pitch is just the text height.
    val step = (textPixels + (heightState.intValue - textPixels * 3).coerceAtLeast(0) / 3).toFloat()
    // Number of discrete steps between the range ends, as expected by progressSemantics.
    val range = remember(valueRange.first, valueRange.last) {
        (valueRange.last.toLong() - valueRange.first - 1L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }
    // The motion is rebuilt whenever the range, wrap, text size, diffusion or density changes, and
    // is seeded with the value and step of that composition.
    val motion = remember(context, valueRange, textPixels, diffusionPixels, density, wrap) {
        CouiWheelMotion(context, scope, value, valueRange, wrap, step, diffusionPixels)
    }
    // Holds the running long-press repeat coroutine, so key presses, resizing and gesture ends can
    // cancel it.
    val repeatJob = remember { mutableStateOf<Job?>(null) }
    // Runs after every successful composition. It reinstalls the change listener with the latest
    // view and callback, then tells the motion the caller's value. A disabled picker is snapped
    // back to that value.
    SideEffect {
        motion.onChange = { newValue: Int ->
            currentOnValueChange.value(newValue)
            // Vendor-specific feedback types first, clock tick as the last fallback.
            if (!view.performHapticFeedback(308) &&
                !view.performHapticFeedback(302)
            ) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        motion.sync(value)
        if (!enabled) motion.reset(value)
    }
    // Restarts whenever the caller's value, the motion's value or its busy flag changes. Waiting
    // one frame lets pending gesture updates settle before the motion is reconciled with the
    // caller's value.
    LaunchedEffect(value, motion.value, motion.busy) {
        withFrameNanos {}
        motion.reconcile(value)
    }
    // Disposes the motion when it is replaced or when the picker leaves composition.
    DisposableEffect(motion) { onDispose { motion.dispose() } }

    // One Paint is shared by all rows, and the Canvas block changes its textSize, textAlign and
    // color, so each row sets all three before drawing.
    val paint = remember(textPixels, clockTypeface) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textPixels.toFloat()
            textAlign = Paint.Align.CENTER
            typeface = if (clockTypeface) {
                // The clock face asks for weight 500 of the named family; otherwise the medium
                // sans-serif family is used.
                Typeface.create(Typeface.create("sys-sans-en", Typeface.NORMAL), 500, false)
            } else {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
        }
    }
    val normalColor = colors.normal
    val focusColor = colors.focus
    // Font metrics are taken at the normal text size only and are used to centre the baseline
    // vertically.
    val metrics = remember(textPixels) { Paint().apply { this.textSize = textPixels.toFloat() }.fontMetrics }
    // Offscreen compositing makes the DstIn gradient scale only the picker's own pixels, so the
    // top and bottom fade to transparent instead of covering what lies behind.
    val fade = if (verticalFading) {
        Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                if (size.height <= 0f) return@drawWithContent
                // The opaque band starts at 90% of the gap above the centred text, as a fraction
                // of the height. For example, height 300 and textPixels 48 give (126 * 0.9) / 300
                // = 0.378. The fraction is capped at 0.5 so the two inner stops never cross.
                val stop = (((size.height.toInt() - textPixels) / 2) * 0.9f / size.height).coerceIn(0f, 0.5f)
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent, stop to Color.White, 1f - stop to Color.White, 1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
    } else Modifier
    val visibleModifier = modifier
        .height(CouiPickerDefaults.height)
        .onSizeChanged { size ->
            val nextStep = (textPixels + (size.height - textPixels * 3).coerceAtLeast(0) / 3).toFloat()
            // A new pitch invalidates any running auto-repeat, so it is cancelled before the
            // motion is resized. Storing the height makes the next composition compute the same
            // step.
            if (motion.step != nextStep) {
                repeatJob.value?.cancel()
                repeatJob.value = null
                motion.resize(nextStep)
            }
            heightState.intValue = size.height
        }
        .clipToBounds()
        .then(fade)
        .progressSemantics(motion.value.toFloat(), valueRange.first.toFloat()..valueRange.last.toFloat(), range)
        .semantics(mergeDescendants = false) {
            contentDescription = label
            stateDescription = formatter(motion.value)
            if (!enabled) disabled()
            // Set-progress jumps straight to the rounded, clamped target: it stops the motion and
            // hands the value to the caller without haptics. Non-finite requests or a disabled
            // picker report failure.
            setProgress { requested ->
                if (enabled && requested.isFinite()) {
                    val target = requested.roundToInt().coerceIn(valueRange)
                    motion.stop()
                    currentOnValueChange.value(target)
                    true
                } else false
            }
        }
        .onKeyEvent { event ->
            if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
            // Up steps back and Down steps forward. Other keys, and steps that canStep refuses,
            // fall through unhandled so focus navigation still works.
            val direction = when (event.key) {
                Key.DirectionUp -> -1
                Key.DirectionDown -> 1
                else -> 0
            }
            if (direction == 0 || !motion.canStep(direction)) return@onKeyEvent false
            repeatJob.value?.cancel()
            repeatJob.value = null
            // Whether the key counts as handled is whatever keyboardStep returns.
            motion.keyboardStep(direction)
        }
        .focusable(enabled)
        .pointerInput(motion, enabled, step) {
            if (!enabled) return@pointerInput
            awaitEachGesture {
                // The down is accepted even if already consumed, and is consumed here so that
                // parents don't also react.
                val down = awaitFirstDown(requireUnconsumed = false).also { it.consume() }
                motion.begin()
                val velocity = VelocityTracker()
                velocity.addPosition(down.uptimeMillis, down.position)
                var fired = false
                // Upper third steps back, lower third steps forward, middle only drags.
                val zone = if (down.position.y < size.height / 3f) -1 else if (down.position.y > size.height * 2 / 3f) 1 else 0
                // In an edge zone, after the system long-press timeout this steps once per
                // repeatIntervalMillis until cancelled. fired records that the timeout passed, so
                // the release adds no extra tap. In the middle zone the job ends at once.
                val timer = scope.launch {
                    if (zone == 0) return@launch
                    delay(viewConfiguration.longPressTimeoutMillis)
                    fired = true
                    while (true) {
                        motion.tap(zone)
                        delay(repeatIntervalMillis)
                    }
                }
                repeatJob.value = timer
                var dragging = false
                var finished = false
                try {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // The gesture ends if the first pointer disappears, the platform reports a
                        // cancel, or another handler consumed a change that is still pressed.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (event.isCouiTouchCancelled()) break
                        if (change.isConsumed && change.pressed) break
                        velocity.addPosition(change.uptimeMillis, change.position)
                        // Moving past touch slop turns the press into a drag and stops the pending
                        // repeat; later moves pass only each event's y delta.
                        if (!dragging && abs(change.position.y - down.position.y) > viewConfiguration.touchSlop) {
                            timer.cancel()
                            motion.beginDrag()
                            dragging = true
                        } else if (dragging && change.pressed) {
                            motion.drag(change.position.y - change.previousPosition.y)
                        }
                        change.consume()
                        if (!change.pressed) {
                            timer.cancel()
                            // On release, a drag ends as a fling with the tracked y velocity if
                            // the pointer ended away from the start, the press was in the middle
                            // zone, or auto-repeat had fired. An edge press that never fired
                            // becomes a single tap. For example, pressing the lower third and
                            // lifting within slop before the timeout calls tap(1) and then
                            // releaseTap.
                            val tap = abs(change.position.y - down.position.y) < viewConfiguration.touchSlop
                            if (dragging && (!tap || zone == 0 || fired)) motion.end(velocity.calculateVelocity().y, false)
                            else if (!fired && zone != 0) {
                                motion.tap(zone)
                                motion.releaseTap()
                            } else motion.releaseTap()
                            finished = true
                            break
                        }
                    }
                } finally {
                    // This also runs when the gesture coroutine is cancelled. The repeat job is
                    // cleared only if it still holds this gesture's timer. Any exit other than a
                    // normal release ends the motion as cancelled with zero velocity.
                    timer.cancel()
                    if (repeatJob.value === timer) repeatJob.value = null
                    if (!finished) motion.end(0f, true)
                }
            }
        }

    Canvas(modifier = visibleModifier) {
        val canvas = drawContext.canvas.nativeCanvas
        val center = size.height / 2f
        // Half-height of the focus band: 24dp plus diffusion on each side of the centre line. Each
        // row is drawn twice, at normal size outside the band and at focus size inside it, so text
        // switches size sharply at the band edges.
        val clip = 24.dp.toPx() + diffusionPixels
        paint.textSize = textPixels.toFloat()
        // This baseline centres the glyph box, from the font's top to its bottom, on the view's
        // vertical middle.
        val baseline = (size.height - metrics.top - metrics.bottom) / 2f
        for (row in -2..2) {
            // Rows -2 to 2 around the selection are drawn, and rows for which display returns null
            // are skipped.
            val index = motion.display(row) ?: continue
            val text = formatter(index)
            // Each row sits one pitch plus diffusion from its neighbour, is shifted by the
            // motion's scroll offset, and is truncated to a whole pixel.
            val y = (motion.offset + baseline + row * (motion.step + diffusionPixels)).toInt().toFloat()
            val disabledScale = if (enabled) 1f else 0.5f
            paint.textSize = textPixels.toFloat()
            // Text at least as wide as the view, measured at normal size, is drawn left-aligned
            // from x = 0 instead of centred.
            val longText = paint.measureText(text) >= size.width
            paint.textAlign = if (longText) Paint.Align.LEFT else Paint.Align.CENTER
            val ownerWidth = size.width
            // With visualWidth set, rows centre within a band of that width, capped at the view
            // width and placed by visualAlignment and layout direction; otherwise they centre in
            // the full width.
            val targetWidth = if (!visualWidth.value.isNaN()) visualWidth.toPx().coerceAtMost(ownerWidth) else ownerWidth
            val visualStart = visualAlignment.align(targetWidth.roundToInt(), ownerWidth.roundToInt(), layoutDirection).toFloat()
            val centerX = if (longText) 0f else visualStart + targetWidth / 2f
            canvas.save()
            canvas.clipOutRect(0f, center - clip, size.width, center + clip)
            // A disabled picker draws both colours at half their alpha.
            paint.color = normalColor.copy(alpha = normalColor.alpha * disabledScale).toArgb()
            canvas.drawText(text, centerX, y, paint)
            canvas.restore()
            canvas.save()
            canvas.clipRect(0f, center - clip, size.width, center + clip)
            paint.textSize = focusTextPixels.toFloat()
            paint.color = focusColor.copy(alpha = focusColor.alpha * disabledScale).toArgb()
            canvas.drawText(text, centerX, y, paint)
            canvas.restore()
        }
    }
}
