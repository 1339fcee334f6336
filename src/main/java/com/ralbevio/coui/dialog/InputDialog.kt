/*
 * Builds a text input dialog on top of the shared Dialog. Two public overloads, one driven by a
 * controlled TextFieldValue and one by a TextFieldState, each reduce their input to a plain
 * string, a clear callback and an editor slot, then hand these to one private frame. The frame
 * picks a soft input mode from autoFocus and visible, provides it to Dialog, and lays out an
 * optional message above the input row. The input row handles focus, the animated underline, the
 * placeholder, the counter and the clear button. It calls the editor with the modifier and text
 * style the real text field must apply, so focus tracking follows that field.
 */
package com.ralbevio.coui.dialog

import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.theme.CouiTheme

import kotlinx.coroutines.flow.first

/**
 * 带输入框的对话框，使用受控的 [TextFieldValue]；另有 [TextFieldState] 重载。
 */
@Composable
fun InputDialog(
    modifier: Modifier = Modifier,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onDismissRequest: () -> Unit,
    confirmAction: CouiDialogAction,
    dark: Boolean = CouiTheme.isDark,
    accent: Color = CouiTheme.colorSchemeFor(dark).accent,
    clearContentDescription: String,
    title: String? = null,
    message: String? = null,
    placeholder: String? = null,
    counter: String? = null,
    counterIsError: Boolean = false,
    dismissAction: CouiDialogAction? = null,
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark),
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    autoFocus: Boolean = true,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true),
    visible: Boolean? = null,
    themeTint: Color = CouiTheme.materialTintFor(dark),
) = InputDialogFrame(
    modifier = modifier,
    text = value.text,
    onClear = { onValueChange(TextFieldValue("", TextRange.Zero)) },
    onDismissRequest = onDismissRequest, confirmAction = confirmAction, dark = dark, accent = accent,
    clearContentDescription = clearContentDescription, title = title, message = message,
    placeholder = placeholder, counter = counter, counterIsError = counterIsError,
    dismissAction = dismissAction, placement = placement, colors = colors, material = material,
    backdrop = backdrop, autoFocus = autoFocus, properties = properties, visible = visible,
    themeTint = themeTint,
    editor = { editorModifier, textStyle ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = editorModifier,
            enabled = visible != false,
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(accent),
        )
    },
)

/** 采用 [TextFieldState] 的输入对话框重载。 */
@Composable
fun InputDialog(
    modifier: Modifier = Modifier,
    state: TextFieldState,
    onDismissRequest: () -> Unit,
    confirmAction: CouiDialogAction,
    dark: Boolean = CouiTheme.isDark,
    accent: Color = CouiTheme.colorSchemeFor(dark).accent,
    clearContentDescription: String,
    title: String? = null,
    message: String? = null,
    placeholder: String? = null,
    counter: String? = null,
    counterIsError: Boolean = false,
    dismissAction: CouiDialogAction? = null,
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark),
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    autoFocus: Boolean = true,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true),
    inputTransformation: InputTransformation? = null,
    visible: Boolean? = null,
    themeTint: Color = CouiTheme.materialTintFor(dark),
) = InputDialogFrame(
    modifier = modifier,
    text = state.text.toString(),
    onClear = {
        state.edit {
            // Replacing the range from 0 to the current length with an empty string empties the
            // buffer in one edit, whatever its size; on an already empty state the range is 0 to
            // 0.
            replace(0, length, "")
        }
    },
    onDismissRequest = onDismissRequest, confirmAction = confirmAction, dark = dark, accent = accent,
    clearContentDescription = clearContentDescription, title = title, message = message,
    placeholder = placeholder, counter = counter, counterIsError = counterIsError,
    dismissAction = dismissAction, placement = placement, colors = colors, material = material,
    backdrop = backdrop, autoFocus = autoFocus, properties = properties, visible = visible,
    themeTint = themeTint,
    editor = { editorModifier, textStyle ->
        BasicTextField(
            state = state,
            modifier = editorModifier,
            enabled = visible != false,
            inputTransformation = inputTransformation,
            textStyle = textStyle,
            lineLimits = TextFieldLineLimits.SingleLine,
            cursorBrush = SolidColor(accent),
        )
    },
)

/**
 * The text is read here only to decide whether the placeholder and clear button show; editing
 * happens inside the editor lambda. require throws IllegalArgumentException when a caller passes
 * properties with decorFitsSystemWindows set to false.
 */
@Composable
private fun InputDialogFrame(
    modifier: Modifier,
    text: String,
    onClear: () -> Unit,
    onDismissRequest: () -> Unit,
    confirmAction: CouiDialogAction,
    dark: Boolean,
    accent: Color,
    clearContentDescription: String,
    title: String?,
    message: String?,
    placeholder: String?,
    counter: String?,
    counterIsError: Boolean,
    dismissAction: CouiDialogAction?,
    placement: CouiDialogPlacement,
    colors: CouiDialogColors,
    material: CouiDialogMaterial?,
    backdrop: CouiBackdrop?,
    autoFocus: Boolean,
    properties: DialogProperties,
    visible: Boolean?,
    themeTint: Color,
    editor: @Composable (Modifier, TextStyle) -> Unit,
) {
    // 输入型弹窗需保留系统窗口适配；软键盘模式随自动聚焦与可见性切换。
    require(properties.decorFitsSystemWindows) {
        "输入型弹窗需保留 decorFitsSystemWindows=true，由预设统一处理键盘避让"
    }
    // ADJUST_RESIZE is always set and one state flag is ORed onto it.
    val keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
        // A null visible counts as shown. For example, autoFocus true with visible null gives
        // ADJUST_RESIZE or STATE_ALWAYS_VISIBLE, while visible false gives ADJUST_RESIZE or
        // STATE_UNCHANGED.
        if (autoFocus && visible != false) {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
        }
    // The mode reaches Dialog through a composition local rather than a parameter, so Dialog and
    // everything it composes read this value.
    CompositionLocalProvider(LocalCouiDialogSoftInputMode provides keyboardMode) {
    Dialog(
        modifier = modifier,
        onDismissRequest = onDismissRequest,
        confirmAction = confirmAction,
        dark = dark,
        title = title,
        dismissAction = dismissAction,
        placement = placement,
        colors = colors,
        material = material,
        backdrop = backdrop,
        properties = properties,
        visible = visible,
        themeTint = themeTint,
    ) {
        // 消息正文居于标题之下、输入行之上；未提供时不占位。
        if (!message.isNullOrEmpty()) {
            DialogText(
                Modifier.fillMaxWidth()
                    .padding(horizontal = CouiDialogDefaults.contentPadding)
                    .padding(bottom = DialogInputDefaults.messageBottom),
                message, DialogTextKind.Message, colors.message,
            )
        }
        // The input row is always composed, with the same horizontal content inset as the message
        // so their edges line up.
        DialogInput(
            modifier = Modifier.fillMaxWidth().padding(horizontal = CouiDialogDefaults.contentPadding)
                .padding(bottom = DialogInputDefaults.bottomMargin),
            text = text,
            onClear = onClear,
            dark = dark,
            accent = accent,
            colors = colors,
            placeholder = placeholder,
            counter = counter,
            counterIsError = counterIsError,
            clearContentDescription = clearContentDescription,
            autoFocus = autoFocus,
            visible = visible,
            editor = editor,
        )
    }
    }
}

/**
 * The underline is drawn behind the row, so it spans the text area and the trailing counter and
 * clear group together.
 */
@Composable
private fun DialogInput(
    modifier: Modifier,
    text: String,
    onClear: () -> Unit,
    dark: Boolean,
    accent: Color,
    colors: CouiDialogColors,
    placeholder: String?,
    counter: String?,
    counterIsError: Boolean,
    clearContentDescription: String,
    autoFocus: Boolean,
    visible: Boolean?,
    editor: @Composable (Modifier, TextStyle) -> Unit,
) {
    // The one remembered requester is shared by the auto-focus effect and the clear button, and is
    // attached to the editor below.
    val focusRequester = remember { FocusRequester() }
    // The controller can be null, hence the safe calls when hiding or showing the keyboard.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // 等弹窗窗口获得焦点后再请求输入焦点并弹出键盘。
    val windowInfo = LocalWindowInfo.current
    // Mirrors the editor's focus through onFocusChanged. It drives the accent underline, its
    // animation and whether the clear button appears.
    var focused by remember { mutableStateOf(false) }
    // Runs from 0 to 1 as the fraction of the row width covered by the accent underline.
    val focusLine = remember { Animatable(0f) }
    // 颜色随主题切换（暗色用浅色半透明）。
    val secondary = Color(if (dark) 0x4dffffff else 0x42000000)
    // The base underline colour, drawn at full width whether or not the field is focused.
    val idleLine = Color(if (dark) 0x33ffffff else 0x1f000000)
    // 输入行的文字样式 = Input 档 + 标题色 + 起始对齐。
    val inputStyle = rememberDialogTextStyle(DialogTextKind.Input).copy(
        color = colors.title,
        textAlign = TextAlign.Start,
    )

    // A change to any key cancels the running block and starts a new one, so a pending wait for
    // window focus is dropped when the dialog hides.
    LaunchedEffect(autoFocus, visible, windowInfo) {
        // Only an explicit false hides. The keyboard is hidden and focus is forcibly cleared so a
        // hidden dialog keeps neither.
        if (visible == false) {
            keyboardController?.hide()
            focusManager.clearFocus(force = true)
            return@LaunchedEffect
        }
        if (!autoFocus) return@LaunchedEffect
        // first with a predicate completes on the first true value, including the current one, so
        // an already focused window continues immediately.
        snapshotFlow { windowInfo.isWindowFocused }
            .first { it }
        // The keyboard is shown only when the focus request reports success.
        if (focusRequester.requestFocus()) keyboardController?.show()
    }
    LaunchedEffect(focused) {
        // Snapping to 0 on every change restarts the sweep from the start edge on each focus gain.
        // On focus loss the value stays at 0.
        focusLine.snapTo(0f)
        // A 250 ms sweep to full width, using the shared focus easing.
        if (focused) {
            focusLine.animateTo(
                1f,
                tween(DialogInputDefaults.focusDuration, easing = DialogInputDefaults.focusEasing),
            )
        }
    }

    Row(
        modifier = modifier.drawBehind {
            // Rounding to whole pixels and raising to at least 1 keeps a thin line visible; a
            // width that rounds to 0 px is drawn as 1 px.
            val idleStroke = DialogInputDefaults.strokeWidth.roundToPx().coerceAtLeast(1)
            val focusStroke = DialogInputDefaults.focusedStrokeWidth.roundToPx().coerceAtLeast(1)
            // Both lines sit on the bottom edge at height minus stroke. For example, a 120 px tall
            // row with a 3 px stroke gets a rect from y 117 to 120.
            drawRect(idleLine, topLeft = Offset(0f, size.height - idleStroke), size = Size(size.width, idleStroke.toFloat()))
            // focusLine is read during drawing, so the animation redraws the row without
            // recomposing it.
            if (focused) {
                // The width scales with the animation. On a 600 px row, a value of 0.5 draws 300
                // px from the start edge.
                drawRect(accent, topLeft = Offset(0f, size.height - focusStroke), size = Size(size.width * focusLine.value, focusStroke.toFloat()))
            }
        }.padding(vertical = DialogInputDefaults.verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text area all the width left after the trailing group.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is stacked under the editor in the same box and shows only while the
            // text is empty.
            if (text.isEmpty() && !placeholder.isNullOrEmpty()) {
                DialogText(Modifier, placeholder, DialogTextKind.Input, secondary, textAlign = TextAlign.Start)
            }
            // The editor must apply this modifier. Without focusRequester and onFocusChanged on
            // the real field, auto focus, the underline and the clear button would not follow it.
            editor(Modifier.fillMaxWidth().heightIn(min = DialogInputDefaults.textMinHeight)
                .focusRequester(focusRequester)
                .onFocusChanged { focused = it.isFocused }, inputStyle)
        }
        // The trailing group is composed only when something will show, so its start padding adds
        // no gap otherwise.
        if (counter != null || (focused && text.isNotEmpty())) {
            Row(Modifier.padding(start = DialogInputDefaults.buttonSpacing), verticalAlignment = Alignment.CenterVertically) {
                if (counter != null) {
                    // counterIsError switches the counter from the secondary colour to the
                    // destructive colour.
                    DialogText(
                        Modifier.padding(start = DialogInputDefaults.buttonSpacing), counter, DialogTextKind.Counter,
                        if (counterIsError) colors.destructive else secondary,
                    )
                }
                // The clear button appears only while the field is focused and holds text.
                if (focused && text.isNotEmpty()) {
                    Box(Modifier.padding(start = DialogInputDefaults.buttonSpacing),
                        contentAlignment = Alignment.TopStart) {
                        // The tap has no ripple. It clears first, then requests focus again so the
                        // editor stays focused for further typing.
                        DialogInputClear(
                            Modifier.size(DialogInputDefaults.clearSize).semantics { contentDescription = clearContentDescription }
                                .clickable(interactionSource = null, indication = null, role = Role.Button) { onClear(); focusRequester.requestFocus() },
                            colors.message,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DialogInputClear(modifier: Modifier, color: Color) {
    // Offscreen compositing confines BlendMode.Clear to this layer. The cross then erases only the
    // circle's pixels, not whatever lies behind the dialog.
    Canvas(
        modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // 图标按 22 单位视口绘制：实心圆上用 Clear 混合挖出叉号。
        val unit = size.width / 22f
        // The circle is centred with a radius of 9 units, so it spans 18 of the 22 units. Only the
        // width sets the unit, so a square size is assumed, as the caller gives one.
        drawCircle(color, radius = unit * 9f)
        // On a 44 px icon, unit is 2 and the stroke is 3.2 px.
        val stroke = unit * 1.6f
        // The endpoints are symmetric about the centre at 11 units, so the two strokes form an
        // even cross. Round caps soften the cut ends.
        drawLine(
            Color.Transparent, Offset(8.03f, 8.03f) * unit, Offset(13.97f, 13.97f) * unit, stroke,
            StrokeCap.Round, blendMode = BlendMode.Clear,
        )
        // The second diagonal mirrors the first across the vertical axis, from top right to bottom
        // left.
        drawLine(
            Color.Transparent, Offset(13.97f, 8.03f) * unit, Offset(8.03f, 13.97f) * unit, stroke,
            StrokeCap.Round, blendMode = BlendMode.Clear,
        )
    }
}
