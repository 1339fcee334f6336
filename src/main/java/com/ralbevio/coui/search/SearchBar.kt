/*
 * Draws a search field with a cancel button that slides in beside it as the search expands. On API
 * 34 and above both parts render through a floating pair; on older versions they are plain filled
 * shapes. SearchBar reads widthProgress, cancelProgress, expanded, active and running from
 * CouiSearchBarState. The custom Layout uses them to shrink the body and place the cancel button.
 * bodySurface and cancelSurface turn the same values, plus touch and press motion, into bounds and
 * scale. They are called by the floating renderer, the spotlight overlay and each child's
 * graphicsLayer, so all three agree on geometry. searchSurfaceSize is written by onSizeChanged and
 * read by both surface functions. Focus and the keyboard follow state.expanded through a
 * LaunchedEffect.
 */
package com.ralbevio.coui.search

import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiFloatingPair
import com.ralbevio.coui.effect.couiToolbarFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.input.couiMovingActionClick
import com.ralbevio.coui.input.CouiSearchRelocationBoundary
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.couiTextStyle
import com.ralbevio.coui.text.rememberCouiTextStyle
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonDefaults
import com.ralbevio.coui.topappbar.LocalCouiToolbarBackdrop

import kotlin.math.roundToInt

/** 搜索框主体组件 */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    state: CouiSearchBarState,
    query: String,
    onQueryChange: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    placeholder: String,
    cancelText: String,
    clearDescription: String,
    dark: Boolean = CouiTheme.isDark,
    backdrop: CouiBackdrop = LocalCouiToolbarBackdrop.current
        ?: LocalCouiBackdrop.current
        ?: error("搜索需要显式 backdrop 或独立的顶栏作用域"),
    onSearch: () -> Unit = {},
    shadowProgress: Float = 0f,
    colors: CouiSearchBarColors = CouiSearchBarDefaults.colors(dark),
    enabled: Boolean = true,
    themeTint: Color = CouiTheme.materialTintFor(dark)
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The custom Layout mirrors through placeRelative on its own, but the surface functions work
    // in absolute coordinates, so they take this flag to mirror their horizontal offsets.
    val rtl = layoutDirection == LayoutDirection.Rtl
    // SearchBar 基础样式。
    val searchBarTextStyle = rememberCouiTextStyle(CouiTextKind.Search)
    val configuration = LocalConfiguration.current
    // 取消按钮文字样式：字号随系统字体缩放，最多放大 1.15 倍。
    val searchBarTextRecipe = remember(configuration, density) {
        val fontScale = configuration.fontScale
        // The pixel size of 14.sp is rounded, then divided by fontScale, which roughly cancels
        // system scaling. A flat 1.15 factor is applied only when fontScale is 1.15 or more. For
        // example, at density 3 and fontScale 1.0 the size is 42 px, and scales just below 1.15
        // give the same 42 px.
        val fontSize = (with(density) { 14.sp.toPx() }.roundToInt() / fontScale).roundToInt() *
            (if (fontScale < 1.15f) 1f else 1.15f)
        // The fourth argument switches at API 35, so the cancel text metrics differ between
        // platform versions.
        couiTextStyle(
            Typeface.create(Typeface.create("sans-serif-medium", Typeface.NORMAL), 500, false),
            500,
            fontSize,
            if (Build.VERSION.SDK_INT >= 35) 1.2245f else 1.1f,
            true,
            density
        )
    }
    // This measurer is used only to size the cancel button from its label.
    val searchBarTextMetrics = rememberTextMeasurer()

    // 取消按钮宽度：文字宽度加两侧内边距，不超过最大宽度。
    val measuredCancelWidth = remember(cancelText, searchBarTextRecipe, density, layoutDirection, searchBarTextMetrics) {
        // Example: a 60 px label with a 36 px cancelPadding gives 60 + 72 = 132 px, unless
        // cancelMaxWidth is smaller. The remember keys re-measure when the text, style, density or
        // direction changes.
        minOf(
            searchBarTextMetrics.measure(cancelText, searchBarTextRecipe, maxLines = 1).size.width +
                with(density) { CouiSearchBarDefaults.cancelPadding.roundToPx() } * 2,
            with(density) { CouiSearchBarDefaults.cancelMaxWidth.roundToPx() }
        )
    }
    // This single Int width is shared by the measure block, both surface functions and the cancel
    // Box, so a change here moves all of them together.
    val cancelWidthPx = measuredCancelWidth
    // 搜索框高度与取消按钮间距的 Px 值
    val surfaceHeightPx = with(density) { CouiSearchBarDefaults.surfaceHeight.roundToPx() }
    // These are rounded to whole pixels because Constraints.fixed and the surface math take Int
    // sizes.
    val cancelGapPx = with(density) { CouiSearchBarDefaults.cancelGap.roundToPx() }
    // 搜索框的实测尺寸。
    val searchSurfaceSize = remember { mutableStateOf(IntSize.Zero) }

    // One shape is used for clipping, the fallback background and both floating surfaces, so the
    // glass outline matches the clipped content.
    val searchBarShape = CouiSearchBarDefaults.shape
    // 创建输入框和取消按钮的图层
    val bodyLayer = rememberGraphicsLayer()
    // These layers capture what each child draws so the floating pair can render it inside the
    // glass. They are recorded only when floatingRenderer is non-null.
    val cancelLayer = rememberGraphicsLayer()
    // SDK_INT is fixed at runtime, so this conditional remember takes the same branch on every
    // recomposition. A null renderer selects the fallback background and spotlight path in both
    // draw modifiers.
    val floatingRenderer = if (Build.VERSION.SDK_INT >= 34) {
        remember { CouiFloatingRenderer.pair() }
    } else {
        null
    }
    // 输入框与取消按钮各自的交互源。
    val bodyInteractionSource = remember { MutableInteractionSource() }
    // Separate sources keep press feedback on one surface from lighting the other.
    val cancelInteractionSource = remember { MutableInteractionSource() }
    val cancelPressMotion = rememberCouiPressMotion()
    // 元素移动
    val cancelTouchMotion = rememberCouiTouchMotion(enabled && state.expanded && !state.running)
    val bodyTouchMotion = rememberCouiTouchMotion(enabled)
    val bodyPressMotion = rememberCouiPressMotion()

    // 输入框与取消按钮的高光
    val (bodySpotlightModifier, bodySpotlightDraw) = rememberCouiSpotlight(
        enabled,
        SpotlightPreset.OpaqueMedium2,
        dark
    )
    // The cancel spotlight exists only while expanded, so a collapsed, hidden cancel button never
    // draws a highlight.
    val (cancelSpotlightModifier, cancelSpotlightDraw) = rememberCouiSpotlight(
        enabled && state.expanded,
        SpotlightPreset.OpaqueMedium2,
        dark
    )

    val foreground = colors.foreground
    val cancelTextColor = colors.secondary
    // This color is used only when no floating renderer exists.
    val floatingFallbackColor = colors.fallbackBackground

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // 记录输入框是否持有焦点
    val focused = remember { mutableStateOf(false) }
    // Focus is cleared and the keyboard hidden only while this field holds focus, so collapsing
    // does not clear focus held elsewhere on the screen.
    fun releaseInput() {
        if (focused.value) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    }

    // 点击取消：释放输入并收起搜索。
    val closeSearchAction = {
        if (enabled && state.expanded) {
            releaseInput()
            // Because of the guard, taps while disabled or already collapsed never send a second
            // false.
            onExpandedChange(false)
        }
    }
    // 监听状态变化驱动焦点与键盘。
    LaunchedEffect(state.expanded, enabled) {
        // This runs after composition, keyed on expanded and enabled, so the requester is already
        // attached. The keyboard is shown only when the focus request succeeds. Any other
        // combination, including being disabled while expanded, releases input.
        if (enabled && state.expanded) {
            if (focusRequester.requestFocus()) {
                keyboardController?.show()
            }
        } else {
            releaseInput()
        }
    }
    // The same flag feeds both the shadow recipe and the floating pair.
    val contourGlow = LocalCouiContourGlowEnabled.current

    // 搜索激活期间冻结按钮阴影进度。
    val latchedShadowProgress = remember { mutableFloatStateOf(shadowProgress) }
    // While inactive, SideEffect copies each new shadowProgress after a successful composition.
    // Once active, the latched value stays at the last inactive value until the search turns
    // inactive again.
    if (!state.active) {
        SideEffect { latchedShadowProgress.floatValue = shadowProgress }
    }
    // 处理搜索按钮阴影过渡。
    val rawShadowProgress = if (state.active) latchedShadowProgress.floatValue else shadowProgress
    // The external progress is used when it already shows the shadow; otherwise the shadow fades
    // in over the last 20% of widthProgress. Examples: active and expanded with a latch of 0.7
    // gives 0.7. Inactive at 0.4 with widthProgress 0.9 gives (0.9 − 0.8) / 0.2 = 0.5.
    // widthProgress 0 gives 0.
    val shadowVisibility = if (
        if (state.active) rawShadowProgress >= 1f || (state.expanded && rawShadowProgress > 0.5f)
        else rawShadowProgress > 0.5f
    ) {
        // The clamp keeps an overshooting progress from making the shadow stronger than full.
        rawShadowProgress.coerceIn(0f, 1f)
    } else {
        ((state.widthProgress - 0.8f) / 0.2f).coerceIn(0f, 1f)
    }

    // 输入框与取消按钮共用的阴影。
    val baseShadow = CouiTopAppBarButtonDefaults.shadow(
        dark,
        true,
        density.density,
        contourGlow,
        true,
        shadowVisibility
    )
    // The caustic alpha is scaled by visibility once more on top of the recipe. This shadow is
    // passed for both the body and the cancel surface.
    val bodyShadow = baseShadow.copy(
        causticColor = baseShadow.causticColor.copy(alpha = baseShadow.causticColor.alpha * shadowVisibility)
    )

    // 搜索工具栏用统一系统材质。
    val floatingModifier = if (Build.VERSION.SDK_INT >= 34 && floatingRenderer != null) {
        // The shared material gets a 4 dp extension in pixels and the theme tint. The body copy
        // differs only by its index.
        val searchBarBaseMaterial = CouiTopAppBarButtonDefaults.systemMaterial(dark, true).copy(
            extension = with(density) { 4.dp.roundToPx() },
            themeTint = themeTint
        )
        // Every list here is indexed the same way: 0 is the body and 1 is the cancel button. The
        // order must match the surface list returned by the trailing lambda.
        Modifier.couiFloatingPair(
            backdrop,
            floatingRenderer,
            listOf(
                searchBarBaseMaterial.copy(index = 1),
                searchBarBaseMaterial
            ),
            listOf(bodyShadow, bodyShadow),
            listOf(searchBarShape, searchBarShape),
            listOf(bodyLayer, cancelLayer),
            contourGlow,
            { surfaceIndex, path ->
                val surface = if (surfaceIndex == 0) {
                    // The surface is recomputed inside the draw callback so the overlay follows
                    // current touch and press values.
                    bodySurface(cancelWidthPx, cancelGapPx, state, surfaceHeightPx, rtl, bodyTouchMotion, bodyPressMotion, searchSurfaceSize)
                } else {
                    cancelSurface(state, surfaceHeightPx, rtl, cancelWidthPx, cancelTouchMotion, cancelPressMotion, searchSurfaceSize)
                }
                val overlay = if (surfaceIndex == 0) bodySpotlightDraw else cancelSpotlightDraw
                // The overlay is skipped when its spotlight is disabled (null) or the surface
                // reports itself invisible.
                if (overlay != null && surface.visible) {
                    // The bounds are turned into edge insets so the overlay's origin sits at the
                    // surface's top-left. For example, a canvas 1000 px wide with bounds 0..800
                    // gets a right inset of 200.
                    inset(
                        surface.bounds.left,
                        surface.bounds.top,
                        size.width - surface.bounds.right,
                        size.height - surface.bounds.bottom
                    ) {
                        // DrawScope.scale pivots on the center of the inset area by default, which
                        // matches graphicsLayer's default center origin.
                        scale(surface.scaleX, surface.scaleY) {
                            // The spotlight is clipped to the path the renderer passes for this
                            // surface index.
                            clipPath(path) {
                                overlay(this)
                            }
                        }
                    }
                }
            },
            listOf(1, 0),
            true
        ) {
            // The same surface functions as the graphicsLayer blocks are used here, so the glass
            // and the content stay aligned.
            listOf(
                bodySurface(cancelWidthPx, cancelGapPx, state, surfaceHeightPx, rtl, bodyTouchMotion, bodyPressMotion, searchSurfaceSize),
                cancelSurface(state, surfaceHeightPx, rtl, cancelWidthPx, cancelTouchMotion, cancelPressMotion, searchSurfaceSize)
            )
        }
    } else {
        // Below API 34 no glass is attached; each child draws its own fallback background.
        Modifier
    }

    // 容器内容测量排列。
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .height(CouiSearchBarDefaults.height)
            .padding(horizontal = CouiSearchBarDefaults.horizontalMargin)
            .onSizeChanged { searchSurfaceSize.value = it }
            .then(CouiSearchRelocationBoundary)
            .then(floatingModifier),
        content = {
            val bodyDrawModifier = if (floatingRenderer != null) {
                // Content is only recorded into bodyLayer and not drawn here. It appears where the
                // floating pair draws that layer.
                Modifier.drawWithContent {
                    bodyLayer.record { this@drawWithContent.drawContent() }
                }
            } else {
                // Without a renderer, the fill and spotlight are drawn beneath the content and
                // clipped to the shape.
                Modifier
                    .background(floatingFallbackColor, searchBarShape)
                    .clip(searchBarShape)
                    .drawWithContent {
                        bodySpotlightDraw?.invoke(this)
                        drawContent()
                    }
            }
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        // Motion state is read inside the layer block, so its changes update the
                        // layer without recomposing. Scale comes from bodySurface, which combines
                        // touch and press.
                        val surface = bodySurface(cancelWidthPx, cancelGapPx, state, surfaceHeightPx, rtl, bodyTouchMotion, bodyPressMotion, searchSurfaceSize)
                        translationX = bodyTouchMotion.translationX.value
                        translationY = bodyTouchMotion.translationY.value
                        scaleX = surface.scaleX
                        scaleY = surface.scaleY
                    }
                    .couiTouchMotion(bodyTouchMotion, enabled)
                    .couiPressMotion(bodyPressMotion, enabled && !state.expanded && !state.running)
                    .then(bodySpotlightModifier)
                    .then(bodyDrawModifier)
                    .clip(searchBarShape)
                    .couiToolbarFeedback(dark, bodyInteractionSource, enabled && !state.expanded)
                    .then(if (!state.expanded) {
                        // While collapsed, the whole body is one button labelled with the
                        // placeholder that asks to expand. When expanded the wrapper is dropped so
                        // taps reach the text field.
                        Modifier
                            .semantics { contentDescription = placeholder }
                            .clickable(
                                interactionSource = bodyInteractionSource,
                                indication = null,
                                enabled = enabled,
                                role = Role.Button
                            ) { onExpandedChange(true) }
                    } else {
                        Modifier
                    })
            ) {
                // 自定义输入框
                BasicTextField(
                    value = query,
                    onValueChange = { if (enabled && state.expanded) onQueryChange(it) },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(focusRequester)
                        .onFocusChanged { focused.value = it.hasFocus }
                        .then(if (!state.expanded) Modifier.clearAndSetSemantics { } else Modifier),
                    enabled = enabled && state.expanded,
                    readOnly = !enabled || !state.expanded,
                    textStyle = searchBarTextStyle.copy(color = foreground),
                    cursorBrush = SolidColor(foreground),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        if (enabled && state.expanded) {
                            // The keyboard is hidden before onSearch runs, and focus stays on the
                            // field.
                            keyboardController?.hide()
                            onSearch()
                        }
                    })
                ) { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(start = CouiSearchBarDefaults.iconStart, end = CouiSearchBarDefaults.textEnd),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(CouiSearchBarDefaults.innerIconSlot),
                            contentAlignment = Alignment.Center
                        ) {
                            // The leading icon uses the secondary color, the same one as the
                            // placeholder.
                            CouiIcon(
                                Modifier.size(CouiSearchBarDefaults.iconSize),
                                CouiSearchIcon.imageVector,
                                null,
                                cancelTextColor
                            )
                        }
                        // The text slot takes all the width left between the icon slot and the
                        // optional clear button.
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder sits underneath the inner text field in the same Box
                            // and is shown only while the query is empty.
                            if (query.isEmpty()) {
                                BasicText(
                                    placeholder,
                                    style = searchBarTextStyle.copy(color = cancelTextColor),
                                    maxLines = 1
                                )
                            }
                            innerTextField()
                        }
                        // The clear button appears only when expanded with text. Its click passes
                        // "" straight to onQueryChange.
                        if (state.expanded && query.isNotEmpty()) {
                            Canvas(
                                modifier = Modifier
                                    .size(CouiSearchBarDefaults.innerIconSlot)
                                    .semantics { contentDescription = clearDescription }
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = enabled,
                                        role = Role.Button
                                    ) { onQueryChange("") }
                            ) {
                                // 清除图标按 36 单位网格绘制。
                                val iconScale = size.width / 36f
                                // The drawing uses a 36-unit grid scaled to the slot. For example,
                                // a 48 px slot gives a scale of 1.333 and a centered circle radius
                                // of 12 px.
                                drawCircle(colors.clear, 9f * iconScale)
                                // The path points are in the same 36-unit grid and are rebuilt on
                                // every draw.
                                val cross = Path()
                                cross.moveTo(18f, 16.868f)
                                cross.lineTo(15.031f, 13.898f)
                                cross.lineTo(13.899f, 15.03f)
                                cross.lineTo(16.869f, 18f)
                                cross.lineTo(13.898f, 20.97f)
                                cross.lineTo(15.03f, 22.101f)
                                cross.lineTo(18f, 19.131f)
                                cross.lineTo(20.97f, 22.101f)
                                cross.lineTo(22.102f, 20.969f)
                                cross.lineTo(19.132f, 18f)
                                cross.lineTo(22.101f, 15.03f)
                                cross.lineTo(20.969f, 13.899f)
                                cross.close()
                                // The pivot is Offset.Zero so grid coordinates stay anchored at
                                // the canvas top-left. The default center pivot would shift them.
                                scale(iconScale, iconScale, Offset.Zero) {
                                    drawPath(cross, Color.White)
                                }
                            }
                        }
                    }
                }
            }
            val cancelDrawModifier = if (floatingRenderer != null) {
                // As with the body, the cancel content only reaches the screen through cancelLayer
                // in the floating pair.
                Modifier.drawWithContent {
                    cancelLayer.record { this@drawWithContent.drawContent() }
                }
            } else {
                // The fallback mirrors the body: fill, spotlight, then content, all clipped.
                Modifier
                    .background(floatingFallbackColor, searchBarShape)
                    .clip(searchBarShape)
                    .drawWithContent {
                        cancelSpotlightDraw?.invoke(this)
                        drawContent()
                    }
            }
            Box(
                modifier = Modifier
                    .width(with(density) { cancelWidthPx.toDp() })
                    .height(CouiSearchBarDefaults.surfaceHeight)
                    .graphicsLayer {
                        val surface = cancelSurface(state, surfaceHeightPx, rtl, cancelWidthPx, cancelTouchMotion, cancelPressMotion, searchSurfaceSize)
                        // The Layout already places the cancel child at maxWidth − cancelWidthPx
                        // in LTR and at 0 in RTL. That offset is subtracted so only the slide and
                        // touch offsets remain. Example: width 1000, cancel 150, progress 0.5
                        // gives bounds.left 860 and a translation of 10.
                        translationX = surface.bounds.left -
                            (if (rtl) 0f else searchSurfaceSize.value.width.toFloat() - cancelWidthPx)
                        // Only the touch offset is applied, because the Layout's placement already
                        // provides the vertical centering.
                        translationY = cancelTouchMotion.translationY.value
                        scaleX = surface.scaleX
                        scaleY = surface.scaleY
                        // The fallback fades with cancelProgress clamped to 0..1.
                        alpha = if (floatingRenderer != null) surface.alpha else state.cancelProgress.coerceIn(0f, 1f)
                    }
                    .couiTouchMotion(cancelTouchMotion, enabled && state.expanded && !state.running)
                    .couiPressMotion(cancelPressMotion, enabled && state.expanded)
                    .then(cancelSpotlightModifier)
                    .then(cancelDrawModifier)
                    .clip(searchBarShape)
                    .couiToolbarFeedback(dark, cancelInteractionSource, enabled && state.expanded)
                    .couiMovingActionClick(
                        cancelInteractionSource,
                        enabled && state.expanded,
                        state.running,
                        closeSearchAction
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Alpha is rounded to 1/255 steps. For example, foreground alpha 1 and progress
                // 0.5 give 127.5 → 128 → about 0.502.
                val alpha = (foreground.alpha * 255f * state.cancelProgress.coerceIn(0f, 1f)).roundToInt() / 255f
                // The blur falls from 30 px at progress 0 to none at 1. Progress above 1 clamps to
                // 0.
                val blurRadius = (1f - state.cancelProgress).coerceAtLeast(0f) *
                    CouiSearchBarDefaults.cancelContentBlurRadius
                BasicText(
                    cancelText,
                    Modifier.graphicsLayer {
                        // At full progress the radius is 0, so no effect is attached. DECAL leaves
                        // pixels outside the text bounds transparent while blurring.
                        renderEffect = if (blurRadius > 0f) {
                            RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.DECAL).asComposeRenderEffect()
                        } else {
                            null
                        }
                    },
                    style = searchBarTextRecipe.copy(color = foreground.copy(alpha = alpha)),
                    maxLines = 1
                )
            }
        }
    ) { children, constraints ->
        val bodyWidth = (constraints.maxWidth - (cancelWidthPx + cancelGapPx) * state.widthProgress)
            .roundToInt()
            .coerceAtLeast(1)
        // Example: maxWidth 1000, cancel 150, gap 24 and widthProgress 1 give 1000 − 174 = 826;
        // progress 0 gives 1000. The floor of 1 keeps fixed constraints positive.
        val body = children[0].measure(Constraints.fixed(bodyWidth, surfaceHeightPx))
        // The cancel child is always measured at full width. Its slide and scale come only from
        // the graphicsLayer.
        val cancel = children[1].measure(Constraints.fixed(cancelWidthPx, surfaceHeightPx))
        // The Layout takes the whole incoming size, so onSizeChanged reports the same width the
        // surfaces rely on.
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Example: maxHeight 180 with a 120 px surface gives an offset of 30, using integer
            // division as the surface functions do.
            val bodyVerticalOffset = (constraints.maxHeight - surfaceHeightPx) / 2
            if (state.active && state.cancelProgress > 0f) {
                // The cancel child is placed only while active with positive progress, so an
                // unplaced child draws nothing. zIndex 1 keeps it above the body.
                cancel.placeRelative(constraints.maxWidth - cancelWidthPx, bodyVerticalOffset, 1f)
            }
            // placeRelative puts the body at the end in RTL, which bodySurface mirrors with its
            // own offset.
            body.placeRelative(0, bodyVerticalOffset)
        }
    }
}

/** 输入框主体。 */
private fun bodySurface(
    cancelWidthPx: Int,
    cancelGapPx: Int,
    state: CouiSearchBarState,
    surfaceHeightPx: Int,
    rtl: Boolean,
    motion: CouiTouchMotion,
    pressMotion: CouiPressMotion,
    surfaceSize: MutableState<IntSize>
): CouiFloatingSurface {
    // This repeats the measure-block formula with the recorded size, so the drawn bounds match the
    // measured body.
    val bodyWidth = (surfaceSize.value.width - (cancelWidthPx + cancelGapPx) * state.widthProgress)
        .roundToInt()
        .coerceAtLeast(1)
        .toFloat()
    // Integer division happens before the float conversion, matching the Layout's offset.
    val bodyVerticalOffset = ((surfaceSize.value.height - surfaceHeightPx) / 2).toFloat()
    // In RTL the body sits against the right edge, so its left is the full width minus the body
    // width.
    val bodyHorizontalOffset = if (rtl) surfaceSize.value.width - bodyWidth else 0f
    // Touch and press scales combine additively. For example, 1.02 and 0.95 give 0.97.
    return CouiFloatingSurface(
        Rect(
            motion.translationX.value + bodyHorizontalOffset,
            motion.translationY.value + bodyVerticalOffset,
            bodyHorizontalOffset + motion.translationX.value + bodyWidth,
            bodyVerticalOffset + motion.translationY.value + surfaceHeightPx
        ),
        motion.scaleX.value + pressMotion.scale.value - 1f,
        motion.scaleY.value + pressMotion.scale.value - 1f,
        1f
    )
}

/** 取消按钮表层。 */
private fun cancelSurface(
    state: CouiSearchBarState,
    surfaceHeightPx: Int,
    rtl: Boolean,
    cancelWidthPx: Int,
    motion: CouiTouchMotion,
    pressMotion: CouiPressMotion,
    surfaceSize: MutableState<IntSize>
): CouiFloatingSurface {
    val progress = state.cancelProgress
    val bodyVerticalOffset = ((surfaceSize.value.height - surfaceHeightPx) / 2).toFloat()
    // This matches where the Layout places the cancel child in each direction.
    val bodyHorizontalOffset = if (rtl) 0f else surfaceSize.value.width.toFloat() - cancelWidthPx
    // The button slides 20 px toward the trailing edge as progress falls: 20 px right in LTR at
    // progress 0, and none at 1.
    val localX = (1f - progress) * CouiSearchBarDefaults.cancelTranslationPx *
        (if (rtl) -1f else 1f)
    // Scale grows from 0.5 to 1 as progress goes from 0 to 1. The 0.001 floor keeps it positive if
    // progress reaches −1 or less.
    val appear = (progress * 0.5f + 0.5f).coerceAtLeast(0.001f)
    val left = bodyHorizontalOffset + localX
    // The fifth argument ramps over the first fifth of cancelProgress (0.1 → 0.5, 0.2 or more →
    // 1). The last argument passes state.active.
    return CouiFloatingSurface(
        Rect(
            motion.translationX.value + left,
            motion.translationY.value + bodyVerticalOffset,
            left + motion.translationX.value + cancelWidthPx,
            bodyVerticalOffset + motion.translationY.value + surfaceHeightPx
        ),
        appear * (motion.scaleX.value + pressMotion.scale.value - 1f),
        appear * (motion.scaleY.value + pressMotion.scale.value - 1f),
        1f,
        (progress / 0.2f).coerceIn(0f, 1f),
        state.active
    )
}
