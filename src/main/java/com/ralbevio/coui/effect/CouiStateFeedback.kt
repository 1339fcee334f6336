/*
 * Draws hover, keyboard-focus and press masks behind navigation items, FABs, toolbar items,
 * buttons and switches. Each modifier reads hover, focus or press flags from a
 * MutableInteractionSource and turns each flag into an animated 0..1 value through
 * rememberMaskProgress. At draw time, maskColor blends from transparent toward a theme-dependent
 * tint by that value. Toolbar items can also get a platform RippleDrawable, driven by press
 * interactions and drawn on the native canvas, with a frame counter that forces Compose redraws.
 * List buttons use a CouiListPressMask instead of an animated press mask; raw pointer gestures
 * drive it, and it is released when the window loses focus.
 */
package com.ralbevio.coui.effect

import android.animation.ArgbEvaluator
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.roundToInt

/**
 * One evaluator is shared by every maskColor call; it interpolates between two packed ARGB colors.
 */
private val MaskEvaluator = ArgbEvaluator()

/** 导航项：完整胶囊悬停 + 键盘焦点底线。 */
@Composable
fun Modifier.couiNavigationFeedback(dark: Boolean, interactionSource: MutableInteractionSource): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Hover and focus each get their own progress, so both masks can fade independently and be
    // visible at once.
    val hoverProgress = rememberMaskProgress(isHovered)
    val inputModeManager = LocalInputModeManager.current
    // The underline target is on only while the input mode is Keyboard, so focus gained by touch
    // shows no underline.
    val focusProgress = rememberMaskProgress(isFocused && inputModeManager.inputMode == InputMode.Keyboard)
    val density = LocalDensity.current
    // The hover capsule extends this far past both sides of the item: for example, 8dp at density
    // 2 is 16px, so a 100px-wide item gets a 132px capsule starting at x = -16.
    val maskOutset = with(density) { 8.dp.toPx() }
    return hoverable(interactionSource).drawBehind {
        // Using half the height as the radius makes both ends fully round.
        val radius = size.height * 0.5f
        drawRoundRect(
            color = maskColor(hoverProgress.value, if (dark) 0x26FFFFFF else 0x14000000),
            topLeft = Offset(-maskOutset, 0f),
            size = Size(size.width + maskOutset * 2f, size.height),
            cornerRadius = CornerRadius(radius, radius),
        )
        // The line is skipped at zero progress; when drawn it is 8dp long, centered horizontally
        // and 3dp above the bottom edge.
        if (focusProgress.value > 0f) {
            val y = size.height - 3.dp.toPx()
            val halfWidth = 4.dp.toPx()
            drawLine(
                color = maskColor(focusProgress.value, if (dark) 0x99FFFFFF.toInt() else 0x99000000.toInt()),
                start = Offset(center.x - halfWidth, y),
                end = Offset(center.x + halfWidth, y),
                strokeWidth = 1.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/** FAB：只有圆形悬停蒙版；不存在按下遮罩或焦点遮罩。 */
@Composable
fun Modifier.couiFabFeedback(dark: Boolean, interactionSource: MutableInteractionSource): Modifier {
    // The FAB tracks only hover; reading .value here subscribes this composition to hover changes.
    val hoverProgress = rememberMaskProgress(interactionSource.collectIsHoveredAsState().value)
    return hoverable(interactionSource).drawBehind {
        // A radius taken from the shorter side gives a circle for a square FAB and a capsule for
        // any other size.
        val radius = size.minDimension * 0.5f
        drawRoundRect(
            color = maskColor(hoverProgress.value, if (dark) 0x26FFFFFF else 0x14000000),
            cornerRadius = CornerRadius(radius, radius),
        )
    }
}

/**
 * Toolbar 项：悬停蒙版 + 焦点蒙版 + 按下 ripple（由 [pressFeedback] 控制）。
 * 蒙版仅覆盖中间 [maskInset, width-maskInset] 区域（胶囊圆角）。
 */
@Composable
fun Modifier.couiToolbarFeedback(
    dark: Boolean,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    pressFeedback: Boolean = false,
    maskInset: Dp = 0.dp,
): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Disabled items force both targets to false, so their masks head to zero whatever the
    // interaction source reports.
    val hoverProgress = rememberMaskProgress(enabled && isHovered)
    val focusProgress = rememberMaskProgress(enabled && isFocused)
    // hoverable receives enabled too, so a disabled item emits no hover interactions.
    var result = hoverable(interactionSource, enabled).drawBehind {
        val inset = maskInset.toPx()
        val left = inset
        // The width is clamped so a large inset never gives a negative size: with a 60px inset on
        // a 100px item, the mask collapses to zero width.
        val width = (size.width - inset * 2f).coerceAtLeast(0f)
        val radius = size.height * 0.5f
        drawRoundRect(
            color = maskColor(hoverProgress.value, if (dark) 0x26FFFFFF else 0x14000000),
            topLeft = Offset(left, 0f),
            size = Size(width, size.height),
            cornerRadius = CornerRadius(radius, radius),
        )
        // Focus is drawn after hover, so its tint lies on top when both are active.
        drawRoundRect(
            color = maskColor(focusProgress.value, if (dark) 0x331A8CFF else 0x1F0080FF),
            topLeft = Offset(left, 0f),
            size = Size(width, size.height),
            cornerRadius = CornerRadius(radius, radius),
        )
    }
    // The ripple is attached only when requested and enabled, so disabled items never create a
    // RippleDrawable or its callbacks.
    if (pressFeedback && enabled) {
        result = result.toolbarRipple(dark, interactionSource, maskInset)
    }
    return result
}

/**
 * 在需要可见 Ripple 的 Toolbar 项上使用系统 RippleDrawable；禁用项不创建。
 * Ripple 的遮罩为圆角胶囊（圆角随高度变化），左右各缩进 [maskInset]。
 */
@Composable
private fun Modifier.toolbarRipple(
    dark: Boolean,
    interactionSource: MutableInteractionSource,
    maskInset: Dp,
): Modifier {
    val rippleColor = if (dark) 0x33FFFFFF else 0x1F000000
    // A white rectangle serves as the ripple mask: only its shape matters, and onSizeChanged below
    // keeps its corner radius at half the height.
    val shape = remember(rippleColor) {
        GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            setColor(0xFFFFFFFF.toInt())
        }
    }
    // The ripple is rebuilt only when the color or mask changes; null content means the drawable
    // paints only the ripple.
    val ripple = remember(rippleColor, shape) {
        RippleDrawable(ColorStateList.valueOf(rippleColor), null, shape)
    }
    // The drawable's invalidate callback bumps this counter, and drawBehind reads it, so every
    // ripple animation frame schedules a Compose redraw.
    val frame = remember(ripple) { mutableIntStateOf(0) }
    // This one-slot holder keeps the latest press position; the interaction collector and the
    // pointer handler both write it, and writing it never triggers recomposition.
    val lastHotspot = remember(ripple) { arrayOfNulls<Offset>(1) }
    DisposableEffect(ripple) {
        // Runnables are posted with the drawable as their token, so onDispose can drop all pending
        // ones in a single call.
        val handler = Handler(Looper.getMainLooper())
        ripple.callback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) {
                frame.intValue++
            }
            override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
                handler.postAtTime(what, who, time)
            }
            override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                handler.removeCallbacks(what, who)
            }
        }
        // Marking the drawable visible lets it run animations; onDispose reverses this and
        // detaches the callback, so a disposed drawable schedules no more work.
        ripple.setVisible(true, true)
        onDispose {
            handler.removeCallbacksAndMessages(ripple)
            ripple.callback = null
            ripple.setVisible(false, false)
        }
    }
    // This effect restarts whenever the source or ripple changes, and it maps press interactions
    // onto drawable states.
    LaunchedEffect(interactionSource, ripple) {
        val targetState = intArrayOf(android.R.attr.state_enabled)
        val showState = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
        // Tracks presses still held: with two simultaneous presses, releasing one keeps the
        // pressed state, and only releasing both returns to the enabled-only state.
        val active = linkedMapOf<Interaction, Offset>()
        try {
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        active[interaction] = interaction.pressPosition
                        lastHotspot[0] = interaction.pressPosition
                        // The hotspot is set before the pressed state, so the ripple grows from
                        // the touch point.
                        ripple.setHotspot(interaction.pressPosition.x, interaction.pressPosition.y)
                        ripple.setState(showState)
                    }
                    is PressInteraction.Release -> {
                        active.remove(interaction.press)
                        ripple.setState(if (active.isEmpty()) targetState else showState)
                    }
                    is PressInteraction.Cancel -> {
                        active.remove(interaction.press)
                        ripple.setState(if (active.isEmpty()) targetState else showState)
                    }
                }
            }
        } finally {
            // This also runs on cancellation, so leaving composition or switching sources clears
            // the drawable state instead of leaving the ripple pressed.
            active.clear()
            ripple.setState(IntArray(0))
        }
    }
    return then(
        Modifier
            .pointerInput(ripple) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler see the down even when a
                    // clickable or child has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The position is clamped into the node: for example, a down at x = -5 on a
                    // 100px item becomes x = 0.
                    val hotspot = Offset(
                        down.position.x.coerceIn(0f, size.width.toFloat()),
                        down.position.y.coerceIn(0f, size.height.toFloat()),
                    )
                    lastHotspot[0] = hotspot
                    // The hotspot moves here only while a press is already shown; otherwise the
                    // Press interaction sets it.
                    if (ripple.state.contains(android.R.attr.state_pressed)) {
                        ripple.setHotspot(hotspot.x, hotspot.y)
                    }
                }
            }
            .onSizeChanged { size -> shape.cornerRadius = size.height * 0.5f }
            .drawBehind {
                // 读取 frame 使 ripple 动画帧触发重绘；RippleDrawable 直接画在 nativeCanvas 上。
                @Suppress("UNUSED_VARIABLE") val redraw = frame.intValue
                // Bounds are in rounded pixels, and right never falls left of left: width 100.4px
                // with an inset of 10.5px gives 11..90, and an inset over half the width gives
                // empty bounds.
                val inset = maskInset.toPx()
                val left = inset.roundToInt()
                val top = 0
                val right = (size.width - inset).roundToInt().coerceAtLeast(left)
                val bottom = size.height.roundToInt()
                ripple.setBounds(left, top, right, bottom)
                // The ripple paints straight onto the platform canvas, behind the content, using
                // the bounds just set for this frame.
                ripple.draw(drawContext.canvas.nativeCanvas)
            },
    )
}

@Composable
private fun rememberMaskProgress(active: Boolean): State<Float> {
    // The holder lives as long as this call site stays in composition, and the SideEffect below
    // pushes the latest target after every successful composition.
    val progress = remember { CouiStateProgress() }
    // 每次组合提交都同步动画目标。
    SideEffect { progress.setActive(active) }
    // Releases the holder when the call site leaves composition.
    DisposableEffect(progress) {
        onDispose { progress.dispose() }
    }
    // Callers read this State inside draw lambdas, so progress changes cause redraws without
    // recomposition.
    return progress.progress
}

/**
 * 按钮：hover + focus + 可选 pressFeedback 的按下蒙版。
 *
 * 默认主题跟随当前 [CouiTheme]；调用方也可显式传入 dark。
 *
 * [list] / [hoverLocked] 用于 List 组件的行级效果：
 * - [list] = true（且 [pressFeedback] = true）：按下蒙版由 [CouiListPressMask] 驱动，
 *   窗口失去焦点时释放按下效果。
 * - [hoverLocked] = true：hover 蒙版保持激活，忽略 isHovered 真实值。
 */
@Composable
fun Modifier.couiButtonFeedback(
    dark: Boolean = CouiTheme.isDark,
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    pressFeedback: Boolean = true,
    list: Boolean = false,
    hoverLocked: Boolean = false,
): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // hoverLocked keeps the hover target on without a pointer, but a disabled button still gets no
    // hover mask.
    val hoverProgress = rememberMaskProgress(enabled && (isHovered || hoverLocked))
    val focusProgress = rememberMaskProgress(enabled && isFocused)
    // list 模式使用 CouiListPressMask 处理按下蒙版，并在窗口失焦时释放。
    val listPressMask = if (list && pressFeedback) remember { CouiListPressMask() } else null
    listPressMask?.let {
        SideEffect { it.updateState(enabled, isPressed) }
        val view = LocalView.current
        DisposableEffect(it, view) {
            // Losing window focus releases the press, so the mask does not stay shown while the
            // window is unfocused.
            val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                if (!hasFocus) it.release()
            }
            view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
            onDispose {
                // ViewTreeObserver throws when used after it dies, hence the isAlive check; the
                // mask is released either way, so no press outlives the effect.
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
                }
                it.release()
            }
        }
    }
    // 非 list 模式使用 press 蒙版动画。
    val pressProgress = if (listPressMask != null) null
    else rememberMaskProgress(enabled && isPressed && pressFeedback)
    val pressTint = if (dark) 0x33FFFFFF else 0x1F000000
    // list 模式下按下颜色由 listPressMask 的进度派生。
    val pressTintState = listPressMask?.let { mask ->
        remember(mask, pressTint) {
            // Structural equality makes the derived color notify readers only when the blended
            // color actually changes.
            derivedStateOf(structuralEqualityPolicy()) {
                maskColor(mask.progress, pressTint)
            }
        }
    }
    // Gesture tracking is added only in list mode while enabled; otherwise the press mask follows
    // the interaction source alone.
    val pressGestureModifier = if (listPressMask == null || !enabled) Modifier
    else Modifier.pointerInput(listPressMask) {
        awaitEachGesture {
            // The down is observed even if it was consumed: the mask presses on down and releases
            // on up or cancel.
            val down = awaitFirstDown(requireUnconsumed = false)
            listPressMask.touch(isTouched = true)
            waitForUpOrCancellation()
            listPressMask.release()
            // 不消费事件，子组件照常接收触控。
        }
    }
    // 按下观察链在 hoverable 之后。
    var result = hoverable(interactionSource, enabled)
        .then(pressGestureModifier)
        .drawBehind {
            // Masks stack in the order hover, focus, press, so the press tint is on top.
            drawRect(color = maskColor(hoverProgress.value, if (dark) 0x26FFFFFF else 0x14000000))
            drawRect(color = maskColor(focusProgress.value, if (dark) 0x331A8CFF else 0x1F0080FF))
            // Both pressTintState and pressProgress are chosen by listPressMask, so exactly one of
            // them is non-null and checkNotNull holds.
            val pressValue = if (pressTintState != null) pressTintState.value
            else maskColor(checkNotNull(pressProgress).value, pressTint)
            drawRect(color = pressValue)
        }
    return result
}

/** Switch：hover + press 蒙版（开关自身无 focus 蒙版）。 */
@Composable
fun Modifier.couiSwitchFeedback(
    dark: Boolean,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    touchPressed: Boolean,
): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val hoverProgress = rememberMaskProgress(enabled && isHovered)
    // touchPressed lets the caller show the press mask from its own touch tracking, in addition to
    // press interactions.
    val pressProgress = rememberMaskProgress(enabled && (isPressed || touchPressed))
    return hoverable(interactionSource, enabled).drawBehind {
        // Disabled switches draw no mask at all, even while progress values are still above zero.
        if (enabled) {
            drawRect(color = maskColor(hoverProgress.value, if (dark) 0x26FFFFFF else 0x14000000))
            drawRect(color = maskColor(pressProgress.value, if (dark) 0x33FFFFFF else 0x1F000000))
        }
    }
}

/** Switch 焦点描边：沿形状轮廓描边，并用 Difference 剪掉形状内部，只在外侧显示。 */
@Composable
fun Modifier.couiSwitchFocusOutline(
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    color: Color,
    shape: Shape,
): Modifier {
    val isFocused by interactionSource.collectIsFocusedAsState()
    val focusProgress = rememberMaskProgress(enabled && isFocused)
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        val path = Path().apply { addOutline(outline) }
        // 描边以路径为中心线，宽度取 3dp 像素取整后的两倍；剪掉形状内部后外侧保留约 3dp。
        val strokeWidth = 3.dp.toPx().toInt() * 2f
        // For example, 3dp at density 2.75 is 8.25px, truncated to 8, which gives a 16px stroke
        // with 8px of it outside the shape.
        val stroke = Stroke(width = strokeWidth)
        onDrawBehind {
            // The outline and stroke are cached until the size changes, while enabled and the
            // focus progress are checked on every draw.
            if (!enabled) return@onDrawBehind
            // Difference clips away the inside of the path, so only the outer half of the stroke
            // is painted.
            val clipOp = ClipOp.Difference
            clipPath(path, clipOp = clipOp) {
                drawPath(
                    path = path,
                    color = maskColor(focusProgress.value, color.toArgb()),
                    style = stroke,
                )
            }
        }
    }
}

/**
 * Progress is clamped before blending from transparent toward target: 0 or less gives fully
 * transparent, and 1 or more, such as 1.4, gives exactly target.
 */
private fun maskColor(progress: Float, target: Int): Color = Color(
    MaskEvaluator.evaluate(progress.coerceIn(0f, 1f), 0x00000000, target) as Int,
)
