/*
 * Builds a form input field: a rounded card holding an optional title and either a single-line
 * text field or a fixed-height multi-line area, with an error message that fades in and out below
 * the card. Every edit passes through a wrapper that cuts the text to maxCount before the caller's
 * onValueChange sees it. The multi-line path hands the same field builder to MultiInputArea, which
 * makes taps anywhere in the area focus the field and show the keyboard. MultiInputArea also shows
 * MultiInputViewCount, which turns the counter the error color for a moment when the limit is
 * reached.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.interaction.MutableInteractionSource
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

internal val InputFontSize = 15.sp

// 缓动曲线 cubic-bezier(0.33, 0, 0.67, 1)
private val CouiEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
/**
 * Fade durations in milliseconds for the error message, used with CouiEase.
 */
private const val ErrorAppearDuration = 217
private const val ErrorDisappearDuration = 283
private const val CountColorAnimDuration = 250
/**
 * Long because it is passed to delay; it is how many milliseconds the counter stays in the error
 * color after reaching the limit.
 */
private const val CountErrorColorDelay = 1000L

/**
 * 输入框组件。
 */
@Composable
fun InputView(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
    label: String = "",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    showCount: Boolean = false,
    maxCount: Int = 0,
    showClearButton: Boolean = false,
    showPasswordToggle: Boolean = false,
    errorMessage: String = "",
    cornerRadius: Dp = InputViewDefaults.CornerRadius,
    colors: InputViewColors = InputViewDefaults.inputViewColors(),
    textFieldColors: TextFieldColors = InputViewDefaults.textFieldColors(),
    textStyle: TextStyle = InputViewDefaults.textStyle(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else InputViewDefaults.MaxLines,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
) {
    // maxCount > 0 时先截断输入，再回调 onValueChange
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    // Keyed on maxCount only, so the lambda stays the same across recompositions, while reading
    // the callback through rememberUpdatedState so the newest onValueChange is still called. With
    // maxCount 5, pasting "abcdefg" delivers "abcde"; a maxCount of 0 or less passes text
    // unchanged.
    val limitedOnValueChange = remember(maxCount) {
        { newValue: String ->
            currentOnValueChange.value(if (maxCount > 0) newValue.take(maxCount) else newValue)
        }
    }
    // An empty string means no error.
    val hasError = errorMessage.isNotEmpty()
    // The counter needs a positive limit, so showCount with maxCount 0 shows nothing.
    val showCounter = showCount && maxCount > 0
    // Keeps the last non-empty message. When errorMessage turns empty, lastError is not cleared,
    // so the fade-out still shows the old text rather than an empty line.
    var lastError by remember { mutableStateOf(errorMessage) }
    if (hasError && lastError != errorMessage) lastError = errorMessage
    val showTitle = title.isNotEmpty()

    Column(modifier = modifier) {
        // 输入主体区域（Squircle 背景）
        Column(
            modifier = Modifier
                .squircleBackground(
                    color = colors.cardColor,
                    radius = cornerRadius,
                    weight = COUIRoundCorner.Normal.weight,
                )
                .padding(horizontal = InputViewDefaults.ContentPadding)
        ) {
            if (showTitle) {
                Text(
                    text = title,
                    modifier = Modifier
                        .padding(
                            top = InputViewDefaults.TitlePaddingTop,
                            bottom = InputViewDefaults.TitlePaddingBottom
                        )
                        .defaultMinSize(minHeight = InputViewDefaults.TitleMinHeight),
                    color = colors.titleColor(enabled),
                    style = InputViewDefaults.titleTextStyle()
                )
            }

            // 输入区域：单行直接用 TextField，多行用 MultiInputArea
            @Composable
            fun field(modifier: Modifier) = TextField(
                value = value,
                onValueChange = limitedOnValueChange,
                modifier = modifier,
                mode = TextFieldMode.None,
                containerSize = DpSize(0.dp, 0.dp),
                colors = textFieldColors,
                label = label,
                enabled = enabled,
                readOnly = readOnly,
                isError = hasError,
                maxLength = if (showCounter && singleLine) maxCount else null,
                showClearButton = showClearButton,
                showPasswordToggle = showPasswordToggle,
                showLeadingIcon = true,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
                singleLine = singleLine,
                maxLines = maxLines,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource
            )

            // The single-line field with a title uses no top padding, since the title already has
            // bottom padding, and uses fieldPaddingBottomWithTitle at the bottom. Without a title,
            // both sides use fieldPaddingVertical. The multi-line branch passes enabled only when
            // not read-only, so taps never focus a read-only field. Its counter length is clamped
            // to maxCount, with a negative limit treated as 0. For example, 12 characters with
            // maxCount 10 shows 10/10.
            if (singleLine) {
                field(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (showTitle) 0.dp else InputViewDefaults.FieldPaddingVertical,
                            bottom = if (showTitle) InputViewDefaults.FieldPaddingBottomWithTitle
                            else InputViewDefaults.FieldPaddingVertical
                        )
                )
            } else {
                // 多行：点击任意位置（含四周空白、光标末尾）均可聚焦输入
                MultiInputArea(
                    enabled = enabled && !readOnly,
                    countVisible = showCounter,
                    length = value.length.coerceAtMost(maxCount.coerceAtLeast(0)),
                    maxCount = maxCount,
                    colors = colors,
                    field = { m -> field(m) }
                )
            }
        }

        // 错误提示（独立于输入背景，显示在输入框下方）
        AnimatedVisibility(
            visible = hasError,
            enter = fadeIn(
                animationSpec = tween(ErrorAppearDuration, easing = CouiEase)
            ),
            exit = fadeOut(
                animationSpec = tween(ErrorDisappearDuration, easing = CouiEase)
            )
        ) {
            // Reads lastError instead of errorMessage so the text stays during the exit animation.
            Text(
                text = lastError,
                modifier = Modifier.padding(
                    start = InputViewDefaults.ContentPadding,
                    top = InputViewDefaults.ErrorPaddingTop,
                    end = InputViewDefaults.ContentPadding,
                    bottom = 0.dp
                ),
                color = colors.errorColor,
                fontSize = InputViewDefaults.ErrorFontSize
            )
        }
    }
}

/**
 * 多行输入区域：固定高度 multiInputHeight，整体为"输入区 + 计数"，
 * 点击任意位置均可聚焦输入。
 */
@Composable
private fun MultiInputArea(
    enabled: Boolean,
    countVisible: Boolean,
    length: Int,
    maxCount: Int,
    colors: InputViewColors,
    field: @Composable (Modifier) -> Unit
) {
    // Attached to the field's modifier below. The tap handler requests focus through it.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // pointerInput is keyed only on focusRequester, so its gesture coroutine is not restarted when
    // enabled changes. Reading this state gives the current value inside the running handler.
    val currentEnabled = rememberUpdatedState(enabled)

    // Fixed total height. The field box takes all space the counter does not use, so a long text
    // scrolls inside the field instead of growing the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(InputViewDefaults.MultiInputHeight)
            .padding(bottom = InputViewDefaults.MultiCountMarginBottom)
    ) {
        // 上半区：内部输入框，点击任意位置均可聚焦输入
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(focusRequester) {
                    // Catches taps on the whole box, including the blank space around and below
                    // the text.
                    detectTapGestures {
                        if (currentEnabled.value) {
                            // Any failure from requestFocus is ignored, so the keyboard request
                            // still runs.
                            runCatching { focusRequester.requestFocus() }
                            // 显式拉起键盘
                            keyboardController?.show()
                        }
                    }
                }
        ) {
            // With the counter shown, the counter row sits under the field, so the bottom padding
            // is dropped.
            field(
                Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .padding(
                        top = InputViewDefaults.MultiFieldPadding,
                        bottom = if (countVisible) 0.dp else InputViewDefaults.MultiFieldPadding
                    )
            )
        }

        // Because length is clamped, atLimit is true only when the count shows exactly
        // maxCount/maxCount.
        if (countVisible) {
            MultiInputViewCount(length = length, maxCount = maxCount, atLimit = length >= maxCount, colors = colors)
        }
    }
}

/**
 * 多行输入计数（"已输入/最大值"），达到上限时以错误色显示 CountErrorColorDelay 毫秒后恢复。
 */
@Composable
private fun MultiInputViewCount(length: Int, maxCount: Int, atLimit: Boolean, colors: InputViewColors) {
    // Whether the counter is currently drawn in the error color.
    val errorHighlight = remember { mutableStateOf(false) }
    // Restarts whenever length or atLimit changes, which cancels a pending delay. Reaching 10/10
    // turns the counter red for 1000 ms. If the caller keeps the truncated value, further typing
    // leaves the length at 10, the keys do not change, and the counter does not flash again.
    LaunchedEffect(length, atLimit) {
        if (atLimit) {
            errorHighlight.value = true
            delay(CountErrorColorDelay)
        }
        // Runs at once when below the limit, or after the delay when at it, so the highlight
        // always ends.
        errorHighlight.value = false
    }
    // Animates both into and out of the error color over CountColorAnimDuration milliseconds.
    val color by animateColorAsState(
        if (errorHighlight.value) colors.errorColor else colors.countColor,
        animationSpec = tween(CountColorAnimDuration)
    )
    // The counter is right-aligned in the full-width row.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(text = "$length/$maxCount", color = color, fontSize = InputViewDefaults.MultiCountFontSize)
    }
}
