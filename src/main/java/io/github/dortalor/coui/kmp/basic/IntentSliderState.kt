/*
 * The animated state behind IntentSlider. IntentSliderState holds what the track draws (the shown
 * value, the track's growth, the thumb radius, the conic gradient's alpha), the gesture
 * bookkeeping, and the loading-return run: after a drag made while loading, the value is reported
 * back at the start of the range and the shown value springs there. IntentSliderLoading runs the
 * loading sweeps; IntentConicLightState animates the conic light's parameters between modes.
 * SeekBarFeedbackState plays a haptic tick when the value reaches an end of the track.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import io.github.dortalor.coui.kmp.effect.ConicLightMode
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class IntentSliderState(private val scope: CoroutineScope, initialValue: Float) {
    /** The value the track shows, which follows the reported value with [pendingSpec]. */
    val visualValue = Animatable(initialValue)

    /** The animation for the next shown value; null shows it at once. */
    var pendingSpec: AnimationSpec<Float>? = null

    var width = 0
    var isPressed by mutableStateOf(false)
    var isDragging by mutableStateOf(false)
    var draggingDuringLoading by mutableStateOf(false)
    var loadingReturning by mutableStateOf(false)
        private set

    /** 0 at rest, 1 when the track has grown to its touched height. */
    val enlarge = Animatable(0f)
    val thumbRadius = Animatable(0f)
    val gradientAlpha = Animatable(0f)
    var lastGradientLength = 0f

    var flingJob: Job? = null
    var dragStartX = 0f
    var dragDelta = 0f
    var dragStartFraction = 0f
    val velocityTracker = VelocityTracker()

    val loading = IntentSliderLoading()
    val conic = IntentConicLightState()

    private var loadingReturnJob: Job? = null

    /** Shows [value], animated with the spec stored by the last report; a loading return animates on its own. */
    suspend fun showValue(value: Float) {
        val spec = pendingSpec
        pendingSpec = null
        if (loadingReturning) return
        if (spec == null) visualValue.snapTo(value) else visualValue.animateTo(value, spec)
    }

    /**
     * Grows the track while touched and lowers it after. A touch too short to lift it by
     * [minEnlarge] (the minimum growth, as a fraction of the full growth) still lifts it that far
     * before it settles.
     */
    suspend fun updateEnlarge(touched: Boolean, minEnlarge: Float) {
        if (touched) {
            enlarge.animateTo(1f, IntentEnlargeAnimationSpec)
        } else {
            if (enlarge.value < minEnlarge - ENLARGE_EPSILON) enlarge.animateTo(minEnlarge, IntentEnlargeAnimationSpec)
            enlarge.animateTo(0f, IntentEnlargeAnimationSpec)
        }
    }

    /** No thumb unless [showThumb]; it grows to [maxRadius] while touched or paused and rests at [radius]. */
    suspend fun animateThumb(touched: Boolean, paused: Boolean, showThumb: Boolean, radius: Float, maxRadius: Float) {
        val target = when {
            !showThumb -> 0f
            touched || paused -> maxRadius
            else -> radius
        }
        val spec = when {
            target == 0f -> IntentThumbDisappearAnimationSpec
            target > thumbRadius.value -> IntentThumbAppearAnimationSpec
            else -> IntentThumbShrinkAnimationSpec
        }
        thumbRadius.animateTo(target, spec)
    }

    fun press(position: Offset, uptimeMillis: Long) {
        isPressed = true
        velocityTracker.resetTracking()
        velocityTracker.addPosition(uptimeMillis, position)
    }

    /** Stops a running fling; true if one was running. */
    fun stopFling(): Boolean {
        val job = flingJob ?: return false
        flingJob = null
        val running = job.isActive
        job.cancel()
        return running
    }

    /**
     * Returns the value to [target]: [reportReturn] reports it, the shown value springs there and
     * [onComplete] follows. If the value is [alreadyThere], it completes at once. Should the caller
     * not take the reported value, the shown value goes back to [currentValue] at the end.
     */
    fun startLoadingReturn(
        target: Float,
        alreadyThere: Boolean,
        currentValue: () -> Float,
        reportReturn: () -> Unit,
        onComplete: () -> Unit,
    ) {
        cancelLoadingReturn()
        if (alreadyThere) {
            onComplete()
            return
        }
        loadingReturning = true
        loadingReturnJob = scope.launch {
            try {
                reportReturn()
                visualValue.animateTo(target, IntentLoadingReturnAnimationSpec)
            } finally {
                if (loadingReturnJob === coroutineContext[Job]) loadingReturning = false
            }
            if (currentValue() != target) visualValue.snapTo(currentValue())
            onComplete()
        }
    }

    fun cancelLoadingReturn() {
        loadingReturnJob?.cancel()
        loadingReturnJob = null
        loadingReturning = false
    }
}

/** The loading sweeps: [initial] crosses the whole track, [buffering] the part past the progress. */
internal class IntentSliderLoading {
    val initial = Animatable(0f)
    val buffering = Animatable(0f)

    /** An initial sweep that was under way when full loading ended, finishing its pass. */
    var initialTailActive by mutableStateOf(false)
        private set

    /** Runs the sweep of [state] until the look changes (this coroutine is then cancelled). */
    suspend fun onVisualStateChanged(state: IntentVisualState) {
        if (state == IntentVisualState.LoadingFull) {
            initialTailActive = false
            while (true) {
                initial.snapTo(0f)
                initial.animateTo(1f, IntentLoadingAnimationSpec)
            }
        }
        coroutineScope {
            launch { finishInitialSweep() }
            buffering.snapTo(0f)
            if (state == IntentVisualState.LoadingPartial) {
                while (true) {
                    buffering.snapTo(0f)
                    buffering.animateTo(1f, IntentLoadingAnimationSpec)
                }
            }
        }
    }

    private suspend fun finishInitialSweep() {
        val progress = initial.value
        if (progress > 0f && progress < TAIL_SKIP_PROGRESS) {
            initialTailActive = true
            try {
                initial.animateTo(1f, IntentLoadingAnimationSpec)
            } finally {
                initialTailActive = false
            }
        }
        initial.snapTo(0f)
    }
}

/**
 * The conic light's parameters: two cone alphas, the width at the progress point (w0), the
 * height, its falloff along the track and the two cones' spread. Playing shows a narrow cone,
 * dragging a wider and taller one.
 */
internal class IntentConicLightState {
    private val alpha1Anim = Animatable(0f)
    private val alpha2Anim = Animatable(0f)
    private val w0Anim = Animatable(0f)
    private val heightAnim = Animatable(0f)

    val alpha1: Float get() = alpha1Anim.value
    val alpha2: Float get() = alpha2Anim.value
    val w0: Float get() = w0Anim.value
    val baseHeight: Float get() = heightAnim.value
    val baseHeightFalloff: Float = 0.25f
    val coneK: Float = 0.6f
    val secondConeK: Float = 1.6f
    val isVisible: Boolean get() = alpha1 > 0f || alpha2 > 0f

    suspend fun transitionTo(mode: ConicLightMode, playW0: Float, dragW0: Float, dragHeight: Float) = coroutineScope {
        val (a1, a2, w0, height) = when (mode) {
            ConicLightMode.Off -> listOf(0f, 0f, w0Anim.value, heightAnim.value)
            ConicLightMode.Playing -> listOf(0.6f, 0.25f, playW0, 0.12f)
            ConicLightMode.Dragging -> listOf(0.8f, 0.35f, dragW0, dragHeight)
        }
        launch { alpha1Anim.animateTo(a1, ConicLightSpring) }
        launch { alpha2Anim.animateTo(a2, ConicLightSpring) }
        launch { w0Anim.animateTo(w0, ConicLightSpring) }
        launch { heightAnim.animateTo(height, ConicLightSpring) }
    }

    suspend fun resetToOff() {
        alpha1Anim.snapTo(0f)
        alpha2Anim.snapTo(0f)
    }
}

private val ConicLightSpring = spring<Float>(1f, 157.91f, 0.001f)

/**
 * Haptic feedback of a slider's value: with the Edge or Step effect a tick plays when the value
 * reaches either end, and with Step also when a drag moves it into another of [steps] equal parts.
 */
internal class SeekBarFeedbackState {
    private var lastFraction = Float.NaN

    fun reset(fraction: Float, steps: Int) {
        lastFraction = fraction
    }

    fun perform(
        fraction: Float,
        steps: Int,
        dragging: Boolean,
        effect: SliderDefaults.SliderHapticEffect?,
        haptic: (CouiHapticEffect) -> Unit,
    ) {
        val last = lastFraction
        lastFraction = fraction
        if (effect == null || effect == SliderDefaults.SliderHapticEffect.None || last.isNaN() || last == fraction) return
        val atEdge = fraction == 0f || fraction == 1f
        val stepChanged = effect == SliderDefaults.SliderHapticEffect.Step && dragging && steps > 0 &&
            stepOf(last, steps) != stepOf(fraction, steps)
        if (atEdge || stepChanged) haptic(CouiHapticEffect.Switch)
    }

    private fun stepOf(fraction: Float, steps: Int): Int = (fraction * steps).toInt()
}
