/*
 * Builds a floating message input bar: a `BasicTextField` sits on a floating surface, with up to
 * three optional icon actions (leading, trailing, primary) that slide and fade in and out. The
 * material settings choose between the passed blur material and a flat opaque fill. Three 0..1
 * progress animations drive the text insets, the button offsets and the icon alpha. The inner
 * content is recorded into `contentLayer`, and `couiFloatingSurface` receives that layer together
 * with a surface rectangle built from the measured `fieldSize`. `MessageAction` keeps a removed
 * action on screen until its fade-out finishes, and the IME Send action calls `onSubmit` only
 * while the bar is enabled.
 */
package com.ralbevio.coui.messageinput

import android.graphics.BlendMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.effect.rememberCouiMaterialSettings
import com.ralbevio.coui.layout.ConfigureCouiImeWindow
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme

/**
 * 浮动消息输入框。
 *
 * 输入内容使用 [TextFieldState] 承载，提交动作只暴露为 [onSubmit] 回调；提示文字通过 decorator 绘制。
 */
@Composable
fun MessageInputBar(
    modifier: Modifier = Modifier,
    state: TextFieldState,
    onSubmit: () -> Unit,
    enabled: Boolean = true,
    dark: Boolean = CouiTheme.isDark,
    backdrop: CouiBackdrop =
        LocalCouiBackdrop.current
            ?: error("消息输入栏需要所属页面的正文背景源"),
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    colors: CouiMessageInputBarColors = CouiMessageInputBarDefaults.colors(dark),
    material: CouiFloatingMaterial = CouiMessageInputBarDefaults.material(dark).copy(themeTint = CouiTheme.materialTintFor(dark)),
    contourGlowEnabled: Boolean = LocalCouiContourGlowEnabled.current,
    shape: CouiShape = CouiMessageInputBarDefaults.shape,
    textStyle: TextStyle = TextStyle.Default,
    placeholder: String = "",
    inputTransformation: InputTransformation? = null,
    leadingAction: CouiMessageInputAction? = null,
    trailingAction: CouiMessageInputAction? = null,
    primaryAction: CouiMessageInputAction? = null,
    interactionSource: MutableInteractionSource? = null,
    placeholderStyle: TextStyle = TextStyle.Default,
    placeholderMaxLines: Int = 1,
    placeholderOverflow: TextOverflow = TextOverflow.Ellipsis,
    lineLimits: TextFieldLineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 3),
    /**
     * 当前浮动表面的染色，仅在模糊材质下使用。
     */
    themeTint: Color = material.themeTint,
) {
    // A non-positive line count fails here with an `IllegalArgumentException`, before any state is
    // remembered or any layout is built, rather than later inside `BasicText`.
    require(placeholderMaxLines > 0) { "提示文字的最大行数必须大于 0" }

    ConfigureCouiImeWindow()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val motionSettings = rememberCouiMaterialSettings()

    // 只有在描边开启时才绘制轮廓光。
    val contourGlow = contourGlowEnabled && motionSettings.stroke
    // The shadow depends on the theme, the raw density factor and whether the contour glow is
    // actually drawn, so turning the stroke setting off also changes the shadow.
    val shadow = CouiMessageInputBarDefaults.shadow(dark, density.density, contourGlow)
    // With blur on, the caller's material is reused unchanged when the tint already matches, and
    // copied with the new tint otherwise. With blur off, every tint is made transparent with
    // SRC_OVER blending over an opaque background colour, so the `themeTint` parameter has no
    // effect.
    val barMaterial =
        if (motionSettings.blur) {
            if (themeTint == material.themeTint) {
                material
            } else {
                material.copy(themeTint = themeTint)
            }
        } else {
            material.copy(
                firstColor = CouiMessageInputBarDefaults.backgroundColor(dark),
                firstBlendMode = BlendMode.SRC_OVER,
                secondColor = Color.Transparent,
                secondBlendMode = BlendMode.SRC_OVER,
                themeTint = Color.Transparent,
            )
        }

    val fontScale = LocalConfiguration.current.fontScale
    // Keyed on `state`, so passing a different `TextFieldState` resets the flag to single-line
    // until `onTextLayout` reports the new line count.
    val isMultiLine = remember(state) { mutableStateOf(false) }
    val rawTextInset = with(density) { CouiMessageInputBarDefaults.textPadding.roundToPx() }
    // At font scale 1 or below the full inset is always used. Above it, single-line text gets no
    // vertical inset and multi-line text gets a scaled one that is truncated to whole pixels. For
    // example, a 10 px inset at scale 1.3 becomes 13 px.
    val textInset =
        if (fontScale <= 1f) {
            rawTextInset
        } else {
            // 大字号下只有多行时才保留并按字号放大内边距。
            if (isMultiLine.value) (rawTextInset * fontScale).toInt() else 0
        }
    val textPadding = with(density) { textInset.toDp() }

    // 记录输入框是否持有焦点，禁用时据此收起键盘。
    val ownsFocus = remember { mutableStateOf(false) }
    // Written by `onSizeChanged` on the surface and read lazily by the `surfaceProvider` lambda
    // below.
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }

    // 记录输入内容，交给浮动表面使用。
    val contentLayer = rememberGraphicsLayer()

    val hasLeading = leadingAction != null
    val hasTrailing = trailingAction != null
    val hasPrimary = primaryAction != null
    // Each progress animates between 0 and 1 over 280 ms. These values, not the raw booleans,
    // drive the insets, offsets and icon fading, so layout changes stay smooth.
    val leadingActionProgress by animateFloatAsState(
        targetValue = if (hasLeading) 1f else 0f,
        animationSpec = tween(
            CouiMessageInputBarDefaults.actionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        label = "MessageLeadingAction",
    )

    val trailingActionProgress by animateFloatAsState(
        targetValue = if (hasTrailing) 1f else 0f,
        animationSpec = tween(
            CouiMessageInputBarDefaults.actionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        label = "MessageTrailingAction",
    )

    val primaryActionProgress by animateFloatAsState(
        targetValue = if (hasPrimary) 1f else 0f,
        animationSpec = tween(
            CouiMessageInputBarDefaults.actionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        label = "MessagePrimaryAction",
    )
    // Linear interpolation between the two start insets. At progress 0.5 the text starts halfway
    // between `TextStart` and `TextStartWithLeadingAction`.
    val textStart =
        CouiMessageInputBarDefaults.textStart +
            (
                CouiMessageInputBarDefaults.textStartWithLeadingAction -
                    CouiMessageInputBarDefaults.textStart
            ) * leadingActionProgress

    // Counts only the end-side actions, jumping straight to the target. The width change is
    // smoothed by `animateDpAsState` below. With two actions the reserve is `ActionsEnd` + 2 ×
    // `ActionSize` + 1 × `ActionSpacing` + `TextActionSpacing`; with one action the spacing term
    // is zero.
    val actionSlots = (if (hasTrailing) 1 else 0) + (if (hasPrimary) 1 else 0)
    val textEnd =
        if (actionSlots == 0) {
            CouiMessageInputBarDefaults.textEnd
        } else {
            // 文字区末端为所有末端动作按钮及其间距预留空间。
            CouiMessageInputBarDefaults.actionsEnd +
                CouiMessageInputBarDefaults.actionSize * actionSlots +
                CouiMessageInputBarDefaults.actionSpacing * (actionSlots - 1) +
                CouiMessageInputBarDefaults.textActionSpacing
        }
    val animatedTextEnd by animateDpAsState(
        targetValue = textEnd,
        animationSpec = tween(
            CouiMessageInputBarDefaults.actionDurationMillis,
            easing = FastOutSlowInEasing,
        ),
        label = "MessageTextEnd",
    )
    // Re-runs on every change of `enabled`, but acts only when the bar has just been disabled
    // while the field holds focus. A bar that was never focused leaves the keyboard and other
    // fields' focus untouched.
    LaunchedEffect(enabled) {
        if (!enabled && ownsFocus.value) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    }

    // The base style is merged with the caller's style first, then the colour is forced. Disabled
    // text keeps its hue but drops to 38% of its alpha.
    val resolvedTextStyle =
        CouiMessageInputBarDefaults
            .textStyle()
            .merge(textStyle)
            .copy(color = if (enabled) colors.content else colors.content.copy(alpha = colors.content.alpha * 0.38f))
    // The placeholder always uses the hint colour, whether or not the bar is enabled.
    val resolvedPlaceholderStyle =
        CouiMessageInputBarDefaults
            .placeholderStyle()
            .merge(placeholderStyle)
            .copy(color = colors.hint)
    val surfaceColors = CouiMessageInputBarDefaults.surfaceColors(dark, motionSettings.blur)

    // The placeholder and the inner field share one Box aligned to the start, so the hint overlays
    // the caret position. It is composed only while the text is empty and disappears on the first
    // character.
    val textFieldDecorator =
        TextFieldDecorator { innerTextField ->
            Box(
                modifier = Modifier.padding(vertical = textPadding),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (state.text.isEmpty()) {
                    BasicText(
                        text = placeholder,
                        style = resolvedPlaceholderStyle,
                        overflow = placeholderOverflow,
                        maxLines = placeholderMaxLines,
                    )
                }
                innerTextField()
            }
        }
    // The content lambda receives `surfaceBackdrop` from the surface wrapper, and that backdrop,
    // not the outer one, is the one given to `couiFloatingSurface`.
    MessageInputBarSurface(
        modifier = modifier,
        backdrop = backdrop,
        colors = surfaceColors,
    ) { surfaceBackdrop ->
        val surfaceModifier =
            Modifier
                .padding(CouiMessageInputBarDefaults.surfacePadding)
                .fillMaxWidth()
                .heightIn(min = CouiMessageInputBarDefaults.minHeight)
                .onSizeChanged { fieldSize = it }
                .couiFloatingSurface(
                    backdrop = surfaceBackdrop,
                    renderer = renderer,
                    material = barMaterial,
                    shadow = shadow,
                    shape = shape,
                    contentLayer = contentLayer,
                    contourGlowEnabled = contourGlow,
                    foregroundComposition = true,
                    beforeContent = null,
                    useMenuLightEdge = false,
                    sampleDrawnSurfaces = true,
                    surface =
                        remember(shape, density) {
                            {
                                // Remembered only on `shape` and `density`, yet it stays current.
                                // The lambda reads the `fieldSize` state at call time, so each
                                // call builds the rectangle from the latest measured size. Before
                                // the first measurement the rectangle is zero-sized.
                                CouiFloatingSurface(
                                    bounds = Rect(Offset.Zero, fieldSize.toSize()),
                                    cornerWeight = shape.cornerWeight,
                                    cornerRadius = with(density) { shape.radius.toPx() },
                                )
                            }
                        },
                )
        Box(modifier = surfaceModifier) {
            // Content is recorded into `contentLayer` rather than drawn to the canvas here.
            // Because `clip` comes after `drawWithContent` in the chain, what gets recorded is
            // already clipped to the shape.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .drawWithContent { contentLayer.record { this@drawWithContent.drawContent() } }
                        .clip(shape),
            ) {
                // The start and end padding keep the text clear of the action buttons. Both follow
                // the animated values, so the text area widens or narrows together with the
                // buttons.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = textStart, end = animatedTextEnd)
                            .heightIn(min = CouiMessageInputBarDefaults.minHeight),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // 提示文字通过 decorator 绘制；Send 动作仅在启用时提交。
                    BasicTextField(
                        state = state,
                        enabled = enabled,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .onFocusChanged { ownsFocus.value = it.hasFocus },
                        inputTransformation = inputTransformation,
                        textStyle = resolvedTextStyle,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        onKeyboardAction = {
                            if (enabled) onSubmit()
                        },
                        lineLimits = lineLimits,
                        onTextLayout = {
                            isMultiLine.value = (it()?.lineCount ?: 1) > 1
                        },
                        interactionSource = interactionSource,
                        cursorBrush = SolidColor(colors.cursor),
                        decorator = textFieldDecorator,
                    )
                }

                // The leading slot is exactly `textStart` wide and clips its bounds. As the
                // leading action leaves, `textStart` shrinks and the button is cut off, while
                // `unbounded` wrapping keeps the button at full size instead of squashing it.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.BottomStart)
                            .width(textStart)
                            .height(CouiMessageInputBarDefaults.minHeight)
                            .clipToBounds(),
                ) {
                    MessageAction(
                        modifier =
                            Modifier
                                .align(Alignment.BottomStart)
                                .wrapContentSize(Alignment.BottomStart, unbounded = true)
                                .padding(
                                    start = CouiMessageInputBarDefaults.leadingActionStart,
                                    bottom = CouiMessageInputBarDefaults.leadingActionBottom,
                                ).size(CouiMessageInputBarDefaults.leadingActionSize),
                        action = leadingAction,
                        color = colors.content,
                        enabled = enabled,
                        visible = hasLeading,
                        presence = leadingActionProgress,
                    )
                }

                // The end slot tracks `animatedTextEnd`, so its width always equals the space the
                // text area has reserved on that side.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .width(animatedTextEnd)
                            .height(CouiMessageInputBarDefaults.minHeight)
                            .clipToBounds(),
                ) {
                    // 主动作出现时，次要动作向起始方向让出一个按钮位。
                    MessageAction(
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .wrapContentSize(Alignment.BottomEnd, unbounded = true)
                                .padding(
                                    end = CouiMessageInputBarDefaults.actionsEnd,
                                    bottom = CouiMessageInputBarDefaults.actionsBottom,
                                ).offset(
                                    x = -(
                                        CouiMessageInputBarDefaults.actionSize +
                                            CouiMessageInputBarDefaults.actionSpacing
                                    ) * primaryActionProgress,
                                ).size(CouiMessageInputBarDefaults.actionSize),
                        action = trailingAction,
                        color = colors.content,
                        enabled = enabled,
                        visible = hasTrailing,
                        presence = trailingActionProgress,
                    )
                    // The primary action sits at the end position with no offset. The trailing
                    // action above shares the same anchor and is pushed toward the start by
                    // `ActionSize` + `ActionSpacing` times the primary's progress, so at progress
                    // 1 the two never overlap.
                    MessageAction(
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .wrapContentSize(Alignment.BottomEnd, unbounded = true)
                                .padding(
                                    end = CouiMessageInputBarDefaults.actionsEnd,
                                    bottom = CouiMessageInputBarDefaults.actionsBottom,
                                ).size(CouiMessageInputBarDefaults.actionSize),
                        action = primaryAction,
                        color = colors.content,
                        enabled = enabled,
                        visible = hasPrimary,
                        presence = primaryActionProgress,
                        pressedColor = colors.pressedIcon,
                    )
                }
            }
        }
    }
}

/**
 * Draws one action icon whose alpha and scale follow `presence`. When the caller's `action`
 * becomes null, the last non-null action is replayed until the fade reaches zero. Clicks and
 * accessibility semantics exist only while `visible` is true.
 */
@Composable
private fun MessageAction(
    modifier: Modifier,
    action: CouiMessageInputAction?,
    color: Color,
    enabled: Boolean,
    visible: Boolean,
    presence: Float,
    pressedColor: Color = color,
) {
    // 动作被移除后保留上一个动作，直到渐隐结束。
    val retainedAction = remember { mutableStateOf(action) }
    // While fading out, `action` is already null and the retained copy supplies the icon, the
    // click handler and the description.
    val animatedAction = action ?: retainedAction.value
    // This runs only after a composition is applied. It forgets the retained action once it is
    // both not visible and fully faded, and otherwise stores the current one. For example,
    // removing an action keeps it stored while `presence` falls from 1 to 0, then clears it.
    SideEffect {
        retainedAction.value = if (!visible && !(presence > 0f)) null else animatedAction
    }
    // Nothing is composed when there is no action to show, or when it is hidden and fully faded.
    // In that case the remembered interaction source below is dropped.
    if (animatedAction == null || !visible && presence == 0f) return

    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val actionEnabled = enabled && animatedAction.enabled
    // During a fade-out the button has no click handler and its semantics are cleared, so it can
    // neither be tapped nor announced while it disappears.
    val interactionModifier =
        if (visible) {
            Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = actionEnabled,
                    role = Role.Button,
                    onClick = animatedAction.onClick,
                ).semantics {
                    contentDescription = animatedAction.contentDescription
                }
        } else {
            Modifier.clearAndSetSemantics {}
        }
    // 禁用态降到 38% 透明度。
    val actionColor =
        when {
            // The disabled state takes priority over the pressed state. This uses the combined
            // `actionEnabled`, so a bar-level disable greys every icon even if the action itself
            // is enabled.
            !actionEnabled -> color.copy(alpha = color.alpha * 0.38f)
            isPressed -> pressedColor
            else -> color
        }
    Box(
        modifier = modifier.then(interactionModifier),
        contentAlignment = Alignment.Center,
    ) {
        // 随出现进度渐显并轻微缩放。
        CouiIcon(
            modifier =
                Modifier
                    .size(CouiMessageInputBarDefaults.iconSize)
                    .graphicsLayer {
                        // At `presence` 0.5 the icon is half transparent and scaled to 0.9. The
                        // scale runs from 0.8 at 0 to 1.0 at 1.
                        alpha = presence
                        val scale = CouiMessageInputBarDefaults.hiddenIconScale + 0.2f * presence
                        scaleX = scale
                        scaleY = scale
                    },
            painter = animatedAction.icon,
            contentDescription = null,
            tint = actionColor,
        )
    }
}
