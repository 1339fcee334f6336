/*
 * Draws and drives a horizontal slider whose track grows while touched, shows an optional thumb,
 * sweeps a loading highlight and can add a conic light glow around the progress point. The
 * `IntentSlider` composable turns taps, drags and flings into calls to `onValueChange`, storing on
 * the shared `IntentSliderState` an animation spec for the next shown value. Each coerced value is
 * passed back into the state through `showValue`, and `IntentSliderTrack` paints from that state's
 * animated fields. `resolveIntentVisualState` picks among static, loading and cone-light looks
 * from the drag flags and the playback state. Those states are then turned into loading-animation,
 * conic-light and gradient-alpha transitions inside `LaunchedEffect`s.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.effect.ConicLightMode
import io.github.dortalor.coui.kmp.effect.ConicLightShader
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.launch
import kotlin.math.abs

// 最小增高量，换算为 enlarge 进度 = 该值 / 轨道增高量。
private val IntentMinEnlargeHeight = 2.dp

// 轨道增高（enlarge）动画：stiffness=157.91, damping=1.0
internal val IntentEnlargeAnimationSpec = spring<Float>(1.0f, 157.91f)

// 缩放滑块（thumb）出现与缩回的动画：stiffness=157.91, damping=0.7（出现时）/ 1.0（缩回时）
internal val IntentThumbAppearAnimationSpec = spring<Float>(0.7f, 157.91f)

/**
 * Used when the thumb shrinks back toward its resting radius, as opposed to the bouncier spec used
 * when it appears.
 */
internal val IntentThumbShrinkAnimationSpec = spring<Float>(1.0f, 157.91f)

// 缩放滑块（thumb）消失的动画：stiffness=246.74, damping=1.0
internal val IntentThumbDisappearAnimationSpec = spring<Float>(1.0f, 246.74f)

// 点击动画：stiffness=438.65, damping=1.0
internal val IntentClickAnimationSpec = spring<Float>(1.0f, 438.65f)

// 滑块跟随手指的 spring：stiffness=1754.6, damping=1.0
internal val IntentFollowHandAnimationSpec = spring<Float>(1.0f, 1754.6f)

// 加载中拖动松手后回归的动画：stiffness=438.65, damping=1.0
internal val IntentLoadingReturnAnimationSpec = spring<Float>(1.0f, 438.65f)

// 加载动画：stiffness=80.57, damping=1.0
internal val IntentLoadingAnimationSpec = spring<Float>(1.0f, 80.57f, 0.0001f)

/**
 * Fades the conic gradient's alpha between 0 and 1 when it becomes visible or hidden. The third
 * argument is the visibility threshold, so the animation settles once it is within 0.001 of its
 * target.
 */
private val IntentGradientAlphaAnimationSpec = spring<Float>(1.0f, 157.91f, 0.001f)

// 锥形梯度长度：进度超过门限后固定为轨道宽度 / 除数（拖动 0.1 与 10，播放 0.2 与 5），否则等于进度长度。
private const val CONIC_GRADIENT_DRAG_THRESHOLD = 0.1f
private const val CONIC_GRADIENT_PLAY_THRESHOLD = 0.2f

private const val CONIC_GRADIENT_DRAG_DIVISOR = 10f
private const val CONIC_GRADIENT_PLAY_DIVISOR = 5f

// 加载梯度亮带相对轨道宽度的比例与中段 alpha。
private const val LOADING_GRADIENT_LENGTH_RATIO = 0.6f
private const val LOADING_GRADIENT_MID_ALPHA = 0.6f

// 甩动速度上限（px/s）。
private const val INTENT_FLING_MAX_VELOCITY = 8000f

// 触发甩动的最小速度（px/s），低于此速度松手直接结束。
private const val INTENT_FLING_MIN_VELOCITY = 100f

internal const val TAIL_SKIP_PROGRESS = 0.99f

internal const val ENLARGE_EPSILON = 1e-3f

/**
 * 水平 `IntentSlider` 组件。
 *
 * @param value 当前值。
 * @param onValueChange 拖动/点击时的回调（需同步更新 [value]）。
 * @param modifier 外部修饰符。
 * @param enabled 是否启用。
 * @param showThumb 是否有缩放滑块（默认 false）。
 * @param followThumb 跟手滑块（默认 false）。开启后拖动时值直接取手指位置，否则按拖动位移累加。
 * @param followSystemTheme 使用 [IntentSliderDefaults.intentSliderColors]（默认 true）；开启时不使用材质背景与锥形光。
 * @param materialBackdrop 在 [followSystemTheme] 关闭时用 [LocalMaterialBackdrop] 渲染轨道背景（默认 true）。
 * @param conicLight 是否启用外放锥形光（默认 false），仅在 [followSystemTheme] 关闭时有效。
 * @param loadingDragReturn 加载中拖动松手后回归（默认 false）。
 * @param playbackState 当前播放状态。
 * @param valueRange 值范围。
 * @param secondaryValue 二级进度。
 * @param onValueChangeFinished 手势完成的回调。
 * @param onLoadingDragReturnComplete 加载中拖动松手回归完成后的回调。
 * @param size 尺寸规格（默认 [IntentSliderSize.Default]）。
 * @param horizontalPadding 轴两端各自向内缩进的留白（默认 [IntentSliderDefaults.HorizontalPadding]）。
 *   该留白同时决定可交互长度与 0/1 的滑块位置。
 * @param colors 颜色（默认按 [followSystemTheme] 取 [IntentSliderDefaults.intentSliderColors] 或
 *   [IntentSliderDefaults.fixedColors]）。
 * @param hapticEffect 手势反馈。
 */
@Composable
fun IntentSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showThumb: Boolean = false,
    followThumb: Boolean = false,
    followSystemTheme: Boolean = true,
    materialBackdrop: Boolean = true,
    conicLight: Boolean = false,
    loadingDragReturn: Boolean = false,
    playbackState: IntentSliderPlaybackState = IntentSliderPlaybackState.Idle,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    secondaryValue: Float? = null,
    onValueChangeFinished: (() -> Unit)? = null,
    onLoadingDragReturnComplete: (() -> Unit)? = null,
    size: IntentSliderSize = IntentSliderSize.Default,
    horizontalPadding: Dp = IntentSliderDefaults.HorizontalPadding,
    colors: IntentSliderColors = if (followSystemTheme) {
        IntentSliderDefaults.intentSliderColors()
    } else {
        IntentSliderDefaults.fixedColors()
    },
    hapticEffect: SliderDefaults.SliderHapticEffect = SliderDefaults.SliderHapticEffect.Step
) {
    // Throws IllegalArgumentException for an empty or single-point range. This also keeps the
    // divisor in `valueToIntentFraction` positive for every call made from this slider.
    require(valueRange.start < valueRange.endInclusive) { "valueRange start should be less than end" }

    val density = LocalDensity.current
    val haptic = rememberCouiHaptic()
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val coroutineScope = rememberCoroutineScope()
    // The gesture handlers below outlive a single composition, so callbacks are read through these
    // states to always reach the caller's latest lambdas.
    val onValueChangeState by rememberUpdatedState(onValueChange)
    val onValueChangeFinishedState by rememberUpdatedState(onValueChangeFinished)
    val onLoadingDragReturnCompleteState by rememberUpdatedState(onLoadingDragReturnComplete)

    // Out-of-range input is clamped before use; with the range 0..1, a value of 1.3 is shown as 1.
    val coercedValue = value.coerceIn(valueRange.start, valueRange.endInclusive)
    // The initial value only seeds the state when it is created, which happens again only if the
    // coroutine scope changes. Later values reach the state through `showValue` below.
    val state = remember(coroutineScope) {
        IntentSliderState(coroutineScope, coercedValue)
    }
    // 手势反馈状态。
    val feedback = remember { SeekBarFeedbackState() }
    val touchMotionState = remember {
        // Only the horizontal translation of the touch motion is used here, applied through
        // `graphicsLayer` on the container.
        TouchMotionState().apply { deformEnabled = false }
    }
    // When the slider becomes disabled, any leftover translation is animated back to 0 so the
    // container is not left shifted.
    LaunchedEffect(enabled) {
        if (!enabled) touchMotionState.translationX.animateTo(0f)
    }
    // Re-runs for every new coerced value, handing it to the state so the drawn value can follow.
    LaunchedEffect(coercedValue) { state.showValue(coercedValue) }

    val trackHeightPx = density.run { size.trackHeight.toPx() }
    val maxTrackHeightPx = density.run { size.maxTrackHeight.toPx() }
    val thumbRadiusPx = density.run { size.thumbRadius.toPx() }
    val thumbMaxRadiusPx = density.run { size.thumbMaxRadius.toPx() }
    val paddingPx = density.run { horizontalPadding.toPx() }

    // 把 IntentMinEnlargeHeight 换算为 enlarge 进度（增高量 = 进度 × 轨道增高量）。
    val enlargeForCollapseOffset = if (maxTrackHeightPx > trackHeightPx) {
        (density.run { IntentMinEnlargeHeight.toPx() } / (maxTrackHeightPx - trackHeightPx))
            .coerceIn(0f, 1f)
    } else {
        // The track cannot grow, so no offset applies and the division by zero above is avoided.
        0f
    }

    // 按压/拖动 → 轨道展开/归位。
    val isTouched = state.isPressed || state.isDragging
    LaunchedEffect(isTouched) {
        state.updateEnlarge(isTouched, enlargeForCollapseOffset)
    }

    // 滑块半径随按压、暂停与 showThumb 变化。
    val isPausedState = playbackState == IntentSliderPlaybackState.Paused
    // The radii are part of the keys so that a change in size re-targets the thumb animation even
    // while the touch and pause flags stay the same.
    LaunchedEffect(isTouched, isPausedState, showThumb, thumbRadiusPx, thumbMaxRadiusPx) {
        state.animateThumb(isTouched, isPausedState, showThumb, thumbRadiusPx, thumbMaxRadiusPx)
    }

    // A drag while playing or buffering wins. Otherwise a drag that began during loading, or a
    // loading return in progress, forces the static look.
    val visualState = resolveIntentVisualState(
        dragging = state.isDragging,
        loadingReturnInProgress = state.draggingDuringLoading || state.loadingReturning,
        playbackState = playbackState
    )
    LaunchedEffect(visualState) {
        // Restarts or stops the loading sweep animations whenever the resolved look changes.
        state.loading.onVisualStateChanged(visualState)
    }
    // 外放锥形光：播放态与拖动态分别对应 Playing / Dragging，其余关闭。
    val effectConicLight = conicLight && !followSystemTheme
    // Example: with conic light on and the visual state `DraggingConeLight`, the mode is Dragging.
    // Static or loading states map to Off.
    val conicMode = when {
        !effectConicLight -> ConicLightMode.Off
        visualState == IntentVisualState.PlayingConeLight -> ConicLightMode.Playing
        visualState == IntentVisualState.DraggingConeLight -> ConicLightMode.Dragging
        else -> ConicLightMode.Off
    }
    // Both keys are needed. Turning the effect off resets the conic state at once instead of
    // animating it toward Off.
    LaunchedEffect(effectConicLight, conicMode) {
        if (effectConicLight) {
            state.conic.transitionTo(
                conicMode,
                size.conicPlayW0,
                size.conicDragW0,
                size.conicDragHeight
            )
        } else {
            state.conic.resetToOff()
        }
    }
    val conicShader = remember(effectConicLight) {
        // Null when the effect is off or runtime shaders are unavailable, in which case the glow
        // pass in the track is skipped. Toggling `effectConicLight` builds a new shader.
        if (effectConicLight && isRuntimeShaderSupported()) RuntimeShader(ConicLightShader.source) else null
    }

    // 锥形梯度在播放或拖动时淡入，其余时候淡出。
    val isPlaying = playbackState == IntentSliderPlaybackState.Playing
    // Visible only while playing or dragging with the conic effect on; the alpha then animates and
    // the track keeps the last length while it fades.
    val gradientVisible = effectConicLight && (isPlaying || state.isDragging)
    LaunchedEffect(gradientVisible) {
        state.gradientAlpha.animateTo(
            if (gradientVisible) 1f else 0f,
            IntentGradientAlphaAnimationSpec
        )
    }

    // 材质背景：仅在不跟随系统主题且开启 materialBackdrop 时使用。
    val backdropAvailable = !followSystemTheme && materialBackdrop
    // The composition local is read only when the backdrop is wanted.
    val materialBackdropProvider = if (backdropAvailable) LocalMaterialBackdrop.current else null
    // A non-null modifier means a separate backdrop box is drawn behind the track, and the track
    // is told not to paint its own background.
    val trackBackdropModifier = if (materialBackdropProvider != null) {
        remember(materialBackdropProvider) {
            materialBackdropProvider.materialBackdrop(IntentSliderDefaults.BackdropSpec, CircleShape)
        }
    } else {
        null
    }

    // Snapshots of parameters read inside the long-lived pointer and drag lambdas, so they see
    // current values rather than the values captured when those lambdas were first installed.
    val currentValue by rememberUpdatedState(coercedValue)
    val currentValueRange by rememberUpdatedState(valueRange)
    val currentRtl by rememberUpdatedState(isRtl)
    val currentFollowThumb by rememberUpdatedState(followThumb)
    val currentPadding by rememberUpdatedState(paddingPx)
    val currentHapticEffect by rememberUpdatedState(hapticEffect)
    val currentLoadingDragReturn by rememberUpdatedState(loadingDragReturn)
    val currentPlaybackState by rememberUpdatedState(playbackState)

    // 把 [0, 1] 比例映射到值范围。
    fun fractionToValue(fraction: Float): Float {
        val range = currentValueRange
        // Worked example: with the range 10..20 and a fraction of 0.25, the result is 10 + 0.25 ×
        // 10 = 12.5. Fractions outside [0, 1] are clamped first.
        return range.start + fraction.coerceIn(0f, 1f) * (range.endInclusive - range.start)
    }

    // 把横坐标换算为 [0, 1] 比例（扣除两端留白，RTL 时镜像）。
    fun positionToFraction(x: Float): Float {
        // Example: width 400 and padding 20 give a track of 360. Then x = 110 gives 90 / 360 =
        // 0.25, which becomes 0.75 in RTL.
        val trackWidth = state.width - currentPadding * 2f
        // Before the first size callback the width is 0, so any touch maps to the start.
        if (trackWidth <= 0f) return 0f
        val fraction = ((x - currentPadding) / trackWidth).coerceIn(0f, 1f)
        return if (currentRtl) 1f - fraction else fraction
    }

    // 上报新值并触发手势反馈；值未变时不带动画规格。
    fun report(newValue: Float, spec: AnimationSpec<Float>?) {
        // The spec is stored on the state before the callback runs. An unchanged value clears it
        // rather than leaving an old spec pending.
        state.pendingSpec = if (newValue == currentValue) null else spec
        onValueChangeState(newValue)
        // Haptic steps are computed from the reported value's fraction, so feedback follows the
        // value the caller receives.
        feedback.perform(
            valueToIntentFraction(newValue, currentValueRange),
            0,
            state.isDragging,
            currentHapticEffect,
            haptic
        )
    }

    // 容器高度：覆盖「滑块放大高度」与「进度条增高高度」中较大者，且不低于默认最小高度。
    val containerMinHeight = maxOf(
        size.maxTrackHeight.value,
        if (showThumb) size.thumbMaxRadius.value * 2f else 0f,
        IntentSliderDefaults.MinHeight.value
    ).dp

    // The `graphicsLayer` comes before the caller's modifier, so the touch translation moves
    // everything, including the caller's own decorations.
    Box(
        modifier = Modifier
            .graphicsLayer { translationX = touchMotionState.translationX.value }
            .then(modifier)
            .heightIn(min = containerMinHeight)
            .onSizeChanged { trackSize ->
                state.width = trackSize.width
                // The measured size of the whole container is shared with the touch motion state
                // as well as with the slider state used for hit mapping.
                touchMotionState.width = trackSize.width.toFloat()
                touchMotionState.height = trackSize.height.toFloat()
            }
            .then(
                if (enabled) {
                    // Gestures are attached only when enabled; the disabled branch below installs
                    // no input handling at all.
                    Modifier
                        .pointerInput(Unit) {
                            // On press, any running fling is cancelled so a new touch stops it,
                            // and the track enlarges through `isPressed`. The handler then
                            // suspends in `tryAwaitRelease` until the finger lifts or the gesture
                            // is cancelled.
                            detectTapGestures(
                                onPress = {
                                    state.flingJob?.cancel()
                                    state.isPressed = true
                                    // 加载中按下且开启 loadingDragReturn 时，松手后走加载回归。
                                    val playback = currentPlaybackState
                                    if (currentLoadingDragReturn &&
                                        (playback == IntentSliderPlaybackState.LoadingInitial ||
                                            playback == IntentSliderPlaybackState.LoadingBuffering)
                                    ) {
                                        // Marks this touch so that, if it turns into a drag,
                                        // releasing it starts the loading return instead of a
                                        // fling.
                                        state.draggingDuringLoading = true
                                    }
                                    tryAwaitRelease()
                                    state.isPressed = false
                                    if (!state.isDragging) {
                                        // A press that never became a drag clears the mark so a
                                        // plain tap does not trigger the return. During a drag,
                                        // `onDragStopped` clears it instead.
                                        state.draggingDuringLoading = false
                                    }
                                },
                                onTap = { offset ->
                                    feedback.reset(valueToIntentFraction(currentValue, currentValueRange), 0)
                                    report(fractionToValue(positionToFraction(offset.x)), IntentClickAnimationSpec)
                                    onValueChangeFinishedState?.invoke()
                                }
                            )
                        }
                        .draggable(
                            state = rememberDraggableState { delta ->
                                state.dragDelta += delta
                                // In follow mode the value is the absolute finger position: the
                                // drag start x plus the accumulated delta.
                                val newValue = if (currentFollowThumb) {
                                    fractionToValue(positionToFraction(state.dragStartX + state.dragDelta))
                                } else {
                                    // Clamped to at least 1 px so the division below cannot divide
                                    // by zero before measurement.
                                    val trackWidth = (state.width - currentPadding * 2f).coerceAtLeast(1f)
                                    val deltaFraction = state.dragDelta / trackWidth
                                    // Relative mode example: on a 360 px track, a delta of 36 px
                                    // is 0.1, so a start fraction of 0.3 becomes 0.4, or 0.2 in
                                    // RTL.
                                    fractionToValue(
                                        state.dragStartFraction + if (currentRtl) -deltaFraction else deltaFraction
                                    )
                                }
                                // Only follow mode animates toward the finger; relative drags
                                // report without a spec.
                                report(newValue, if (currentFollowThumb) IntentFollowHandAnimationSpec else null)
                            },
                            orientation = Orientation.Horizontal,
                            onDragStarted = { startedPosition ->
                                state.isDragging = true
                                state.dragStartX = startedPosition.x
                                state.dragDelta = 0f
                                state.dragStartFraction = valueToIntentFraction(currentValue, currentValueRange)
                                feedback.reset(valueToIntentFraction(currentValue, currentValueRange), 0)
                                if (currentFollowThumb) {
                                    // At drag start, follow mode jumps the value to the touch-down
                                    // point, after the start fraction and feedback were reset from
                                    // the current value.
                                    report(
                                        fractionToValue(positionToFraction(startedPosition.x)),
                                        IntentFollowHandAnimationSpec
                                    )
                                }
                            },
                            onDragStopped = { velocity ->
                                state.isDragging = false
                                val trackWidth = state.width - currentPadding * 2f
                                if (state.draggingDuringLoading) {
                                    // Loading-return path: the gesture is reported finished first.
                                    // The state is then given the start of the range as the return
                                    // target and a flag telling whether the current value is
                                    // already at or below it. It also gets a reader for the live
                                    // value, an action that reports the return value without a
                                    // spec, and the completion callback.
                                    state.draggingDuringLoading = false
                                    onValueChangeFinishedState?.invoke()
                                    val returnValue = currentValueRange.start
                                    state.startLoadingReturn(
                                        returnValue,
                                        currentValue <= returnValue,
                                        { currentValue },
                                        {
                                            state.pendingSpec = null
                                            onValueChangeState(returnValue)
                                        },
                                        { onLoadingDragReturnCompleteState?.invoke() }
                                    )
                                } else if (trackWidth > 0f && abs(velocity) >= INTENT_FLING_MIN_VELOCITY) {
                                    // 甩动：按松手速度衰减滑动并持续上报，结束后回调完成。
                                    state.flingJob = coroutineScope.launch {
                                        // Velocity is clamped to ±8000 px/s, then turned into
                                        // fraction per second by dividing by the track width. For
                                        // example, 1800 px/s on a 360 px track becomes 5 per
                                        // second.
                                        val flingVelocity = velocity.coerceIn(
                                            -INTENT_FLING_MAX_VELOCITY,
                                            INTENT_FLING_MAX_VELOCITY
                                        )
                                        // RTL flips the sign because a rightward fling lowers the
                                        // fraction there.
                                        val direction = if (currentRtl) -1f else 1f
                                        val fraction = Animatable(valueToIntentFraction(currentValue, currentValueRange))
                                        // The 0..1 bounds stop the decay at either end of the
                                        // track instead of overshooting.
                                        fraction.updateBounds(0f, 1f)
                                        // Each decay frame reports its fraction without a spec,
                                        // since the decay already supplies the motion.
                                        fraction.animateDecay(direction * flingVelocity / trackWidth, exponentialDecay()) {
                                            report(fractionToValue(this.value), null)
                                        }
                                        // Reached only when the decay runs to its end; a
                                        // cancellation from a new press throws out of
                                        // `animateDecay` before this line.
                                        onValueChangeFinishedState?.invoke()
                                    }
                                } else {
                                    // Releases slower than 100 px/s end the gesture immediately
                                    // with no fling.
                                    onValueChangeFinishedState?.invoke()
                                }
                            }
                        )
                } else {
                    Modifier
                }
            )
            .semantics {
                // Steps are 0, so accessibility services see a continuous range.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    coercedValue,
                    valueRange.start..valueRange.endInclusive,
                    0
                )
                if (enabled) {
                    // Accessibility set-progress requests are clamped to the range and always
                    // reported as handled; they are offered only while enabled.
                    setProgress { newValue ->
                        onValueChangeState(newValue.coerceIn(valueRange.start, valueRange.endInclusive))
                        true
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The backdrop box fills the width inside the padding. Its height follows `enlarge`, read
        // in the layout block so growth changes only its measured size. The outer box's center
        // alignment keeps it centered vertically.
        if (trackBackdropModifier != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .layout { measurable, constraints ->
                        val height = lerp(
                            trackHeightPx,
                            maxTrackHeightPx,
                            state.enlarge.value
                        ).toInt()
                        val width = constraints.maxWidth
                        val placeable = measurable.measure(Constraints.fixed(width, height))
                        layout(width, height) { placeable.place(0, 0) }
                    }
                    .then(trackBackdropModifier)
            )
        }
        // Drawn after the backdrop, so the fill, thumb and glow sit on top of it.
        IntentSliderTrack(
            state = state,
            valueRange = valueRange,
            secondaryValue = secondaryValue,
            colors = colors,
            visualState = visualState,
            drawBackground = trackBackdropModifier == null,
            enabled = enabled,
            isRtl = isRtl,
            playing = isPlaying,
            conicStyle = effectConicLight,
            conicShader = conicShader,
            trackHeightPx = trackHeightPx,
            maxTrackHeightPx = maxTrackHeightPx,
            paddingPx = paddingPx,
            modifier = Modifier
                .fillMaxWidth()
                .height(containerMinHeight)
        )
    }
}

/**
 * Paints the track from the state's animated values in one Canvas. First the background rounded
 * rectangle, then, clipped to the track shape, either a loading sweep or the secondary fill. Over
 * those come the progress fill (plain or conic), the optional initial-sweep tail and the thumb,
 * and finally the unclipped conic glow. The track's height comes from `enlarge`, and all
 * horizontal geometry is inset by `paddingPx` and mirrored for RTL.
 */
@Composable
private fun IntentSliderTrack(
    state: IntentSliderState,
    valueRange: ClosedFloatingPointRange<Float>,
    secondaryValue: Float?,
    colors: IntentSliderColors,
    visualState: IntentVisualState,
    drawBackground: Boolean,
    enabled: Boolean,
    isRtl: Boolean,
    playing: Boolean,
    conicStyle: Boolean,
    conicShader: RuntimeShader?,
    trackHeightPx: Float,
    maxTrackHeightPx: Float,
    paddingPx: Float,
    modifier: Modifier = Modifier
) {
    // One Path is reused for every frame and rebuilt from scratch each draw.
    val trackPath = remember { Path() }
    val loadingBrush = remember { FixedShaderBrush(loadingSweepShader()) }
    // Rebuilt when the layout direction changes, because the gradient's bright end flips sides.
    val conicGradientBrush = remember(isRtl) { FixedShaderBrush(conicGradientShader(isRtl)) }
    Canvas(modifier) {
        val trackEnd = size.width - paddingPx
        val trackWidth = trackEnd - paddingPx
        // No room for a track once the padding is removed, so nothing is drawn.
        if (trackWidth <= 0f) return@Canvas
        // Example: a 6 px track, a 12 px maximum and `enlarge` at 0.5 give a height of 9 and a
        // radius of 4.5, keeping the ends fully rounded.
        val height = lerp(trackHeightPx, maxTrackHeightPx, state.enlarge.value)
        val radius = height / 2f
        val centerY = size.height / 2f
        val top = centerY - radius
        val cornerRadius = CornerRadius(radius, radius)
        if (drawBackground) {
            drawRoundRect(colors.backgroundColor, Offset(paddingPx, top), Size(trackWidth, height), cornerRadius)
        }
        val gradientLength = trackWidth * LOADING_GRADIENT_LENGTH_RATIO
        val fraction = valueToIntentFraction(state.visualValue.value, valueRange)
        val progressLength = fraction * trackWidth
        // Example with padding 20, a 360 px track and a fraction of 0.25: LTR gives 20 + 90 = 110,
        // and RTL gives 380 − 90 = 290.
        val progressX = if (isRtl) trackEnd - progressLength else paddingPx + progressLength

        // 从起始端填充给定比例的进度段。
        fun drawFill(color: Color, fillFraction: Float) {
            // Zero or negative fractions draw nothing, avoiding a degenerate rounded rectangle.
            if (fillFraction <= 0f) return
            val fillLength = fillFraction * trackWidth
            drawRoundRect(
                color,
                Offset(if (isRtl) trackEnd - fillLength else paddingPx, top),
                Size(fillLength, height),
                cornerRadius
            )
        }

        // 初始加载亮带：随 loading.initial 从轨道起点外扫到终点外。
        fun drawInitialSweep() {
            // The band travels a total of track width plus its own length. In LTR, at 0 it sits
            // wholly before the track start, and at 1 it begins at the track end, so it enters and
            // leaves fully outside the clip.
            val sweep = (trackWidth + gradientLength) * state.loading.initial.value.coerceIn(0f, 1f)
            val start = if (isRtl) trackEnd - sweep else paddingPx - gradientLength + sweep
            drawUnitGradient(loadingBrush, start, gradientLength, top, height, radius)
        }

        // The path is rebuilt each frame because the height animates with `enlarge`.
        trackPath.reset()
        trackPath.addRoundRect(RoundRect(paddingPx, top, trackEnd, top + height, cornerRadius))
        // Full loading shows only the initial sweep in the else branch, with no fill or thumb.
        if (visualState != IntentVisualState.LoadingFull) {
            clipPath(trackPath) {
                if (visualState == IntentVisualState.LoadingPartial) {
                    // The buffering band runs across the remaining track plus its own length. In
                    // LTR, at 0 it ends at the progress point, and at 1 it starts at the track
                    // end.
                    val bufferingLength = (trackWidth - progressLength + gradientLength) *
                        state.loading.buffering.value.coerceIn(0f, 1f)
                    val gradientStart =
                        if (isRtl) progressX - bufferingLength else progressX + bufferingLength - gradientLength
                    drawUnitGradient(loadingBrush, gradientStart, gradientLength, top, height, radius)
                } else if (secondaryValue != null) {
                    // The secondary fill is skipped while the buffering band is shown.
                    drawFill(colors.secondaryProgressColor, valueToIntentFraction(secondaryValue, valueRange))
                }
                if (conicStyle) {
                    drawFill(colors.conicLightColor, fraction)
                    // Playing example on a 360 px track: past a fraction of 0.2 the length stays
                    // at 72 px, otherwise it equals the fill length. When dragging, the cutoff is
                    // 0.1 and the length 36 px. It is 0 when neither playing nor dragging.
                    val conicLength = if (playing) {
                        if (fraction > CONIC_GRADIENT_PLAY_THRESHOLD) {
                            trackWidth / CONIC_GRADIENT_PLAY_DIVISOR
                        } else {
                            progressLength
                        }
                    } else if (!state.isDragging) {
                        0f
                    } else if (fraction > CONIC_GRADIENT_DRAG_THRESHOLD) {
                        trackWidth / CONIC_GRADIENT_DRAG_DIVISOR
                    } else {
                        progressLength
                    }
                    // 淡出期间沿用最后一次的梯度长度。
                    if (conicLength > 0f) {
                        // The remembered length lets the gradient keep its size while its alpha
                        // fades out after play or drag stops.
                        state.lastGradientLength = conicLength
                    }
                    val drawLength = if (conicLength > 0f) conicLength else state.lastGradientLength
                    val gradientAlpha = state.gradientAlpha.value
                    if (progressLength > 0f && drawLength > 0f && gradientAlpha > 0f) {
                        // The gradient always ends at the progress point, whose bright end faces
                        // that point in both directions.
                        val gradientStart = if (isRtl) progressX else progressX - drawLength
                        drawUnitGradient(conicGradientBrush, gradientStart, drawLength, top, height, radius, gradientAlpha)
                    }
                } else {
                    drawFill(colors.progressColor, fraction)
                }
            }
            // Drawn over the normal content, so an initial sweep still in progress when full
            // loading ends can finish its pass.
            if (state.loading.initialTailActive) {
                clipPath(trackPath) {
                    drawInitialSweep()
                }
            }
            val thumbRadius = state.thumbRadius.value
            // A radius of 0 hides the thumb entirely.
            if (thumbRadius > 0f) {
                drawThumbWithShadow(
                    Offset(progressX, centerY),
                    thumbRadius,
                    colors.thumbColor,
                    colors.thumbShadowColor,
                    enabled
                )
            }
        } else {
            clipPath(trackPath) {
                drawInitialSweep()
            }
        }
        // The shader area is 600 px wider than the track and shifted 300 px left of the padding,
        // extending 300 px past each end. It is 450 px tall and centered on the track. The
        // progress fraction is measured from the left, so it is mirrored in RTL. Screen blending
        // only brightens what lies beneath, and `clipRect` limits the glow to the canvas bounds.
        if (conicShader != null && state.conic.isVisible) {
            val conic = state.conic
            val shaderWidth = trackWidth + 600f
            val progressFraction = (progressX - paddingPx) / trackWidth
            val heightScale = ConicLightShader.heightScale(progressFraction)
            ConicLightShader.setUniforms(
                conicShader,
                shaderWidth,
                progressFraction,
                trackWidth,
                conic.baseHeight * heightScale,
                conic.baseHeightFalloff * heightScale,
                conic.alpha1,
                conic.alpha2,
                conic.w0,
                conic.coneK,
                conic.secondConeK,
                isRtl,
                colors.conicLightColor
            )
            clipRect {
                translate(left = paddingPx - 300f, top = centerY - 225f) {
                    drawRect(
                        conicShader.asBrush(),
                        size = Size(shaderWidth, 450f),
                        blendMode = BlendMode.Screen
                    )
                }
            }
        }
    }
}

// 把单位宽度的横向梯度拉伸到 [start, start + length]，圆角按缩放补偿。
private fun DrawScope.drawUnitGradient(
    brush: Brush,
    start: Float,
    length: Float,
    top: Float,
    height: Float,
    radius: Float,
    alpha: Float = 1f
) {
    // Also prevents division by zero in the corner radius below.
    if (length <= 0f) return
    // A rectangle 1 unit wide is scaled by `length`, so the horizontal corner radius is divided by
    // `length` to come out as `radius` pixels. For example, with a length of 72 and a radius of
    // 4.5, 0.0625 units × 72 = 4.5 px.
    withTransform({
        translate(left = start)
        scale(length, 1f, Offset.Zero)
    }) {
        drawRoundRect(
            brush,
            Offset(0f, top),
            Size(1f, height),
            CornerRadius(radius / length, radius),
            alpha
        )
    }
}

/**
 * A unit-wide white band, transparent at both ends and at 0.6 alpha in the middle, is stretched to
 * size by `drawUnitGradient`.
 */
private fun loadingSweepShader(): Shader = LinearGradientShader(
    from = Offset.Zero,
    to = Offset(1f, 0f),
    colors = listOf(
        Color.White.copy(alpha = 0f),
        Color.White.copy(alpha = LOADING_GRADIENT_MID_ALPHA),
        Color.White.copy(alpha = 0f)
    ),
    colorStops = listOf(0f, 0.5f, 1f)
)

/**
 * A unit-wide white fade whose opaque end is at x = 1 in LTR and at x = 0 in RTL, so the bright
 * end meets the progress point.
 */
private fun conicGradientShader(isRtl: Boolean): Shader {
    val transparent = Color.White.copy(alpha = 0f)
    return LinearGradientShader(
        from = Offset.Zero,
        to = Offset(1f, 0f),
        colors = if (isRtl) listOf(Color.White, transparent) else listOf(transparent, Color.White)
    )
}

/**
 * Rules are checked in priority order. A drag while playing or buffering gives the dragging cone.
 * Otherwise a loading return gives the static look, and otherwise the playback state maps
 * directly. For example, dragging while Paused falls through to Static.
 */
private fun resolveIntentVisualState(
    dragging: Boolean,
    loadingReturnInProgress: Boolean,
    playbackState: IntentSliderPlaybackState
): IntentVisualState {
    if (dragging && (playbackState == IntentSliderPlaybackState.Playing ||
            playbackState == IntentSliderPlaybackState.LoadingBuffering)
    ) {
        return IntentVisualState.DraggingConeLight
    }
    if (loadingReturnInProgress) {
        return IntentVisualState.Static
    }
    // A `when` used as an expression must be exhaustive, so adding a playback state fails to
    // compile until it is mapped here.
    return when (playbackState) {
        IntentSliderPlaybackState.Idle, IntentSliderPlaybackState.Paused -> IntentVisualState.Static
        IntentSliderPlaybackState.LoadingInitial -> IntentVisualState.LoadingFull
        IntentSliderPlaybackState.Playing -> IntentVisualState.PlayingConeLight
        IntentSliderPlaybackState.LoadingBuffering -> IntentVisualState.LoadingPartial
    }
}

/**
 * Worked example: a value of 15 in the range 10..20 gives 0.5, while values outside the range
 * clamp to 0 or 1.
 */
internal fun valueToIntentFraction(value: Float, valueRange: ClosedFloatingPointRange<Float>): Float =
    ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start)).coerceIn(0f, 1f)

/**
 * Per-size parameter for the playing cone, passed to `conic.transitionTo`.
 */
private val IntentSliderSize.conicPlayW0: Float
    get() = when (this) {
        IntentSliderSize.Default -> 0.008f
        IntentSliderSize.Small -> 0.002f
        IntentSliderSize.Large -> 0.012f
    }

/**
 * Parameter for the dragging cone, shared by the Small and Large sizes.
 */
private val IntentSliderSize.conicDragW0: Float
    get() = if (this == IntentSliderSize.Default) 0.014f else 0.03f

/**
 * Height parameter for the dragging cone, passed alongside the value above.
 */
private val IntentSliderSize.conicDragHeight: Float
    get() = if (this == IntentSliderSize.Default) 0.2f else 0.4f
