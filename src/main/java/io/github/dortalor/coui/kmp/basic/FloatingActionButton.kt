/*
 * Implements a floating action button and an expandable speed-dial menu built on it.
 * FloatingActionButton stacks a modifier chain: show/hide animation, touch motion, focus stroke, a
 * spot shadow offset by the button's window position, an optional blurred backdrop, and a clipped
 * spot light and material stroke when runtime shaders are available. The button only becomes
 * clickable last in that chain. ExpandableFloatingActionButton lays the root button at the bottom
 * with menu items stacked above it. Each ExpandableFabItem runs its own staggered offset, scale
 * and alpha animations when expanded changes. The parent keeps the items composed until the
 * slowest collapse animation has finished.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * COUI 浮动操作按钮：组合材质背景、材质描边、触摸形变、焦点描边、按压点光与触感反馈。
 */
@Composable
internal fun FloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    hapticFeedbackEnabled: Boolean = true,
    shape: Shape = CircleShape,
    containerColor: Color = COUITheme.colorScheme.primary,
    disabledContainerColor: Color = FloatingActionButtonDefaults.disabledContainerColor(),
    contentColor: Color = COUITheme.colorScheme.onPrimary,
    shadowElevation: Dp = FloatingActionButtonDefaults.ShadowElevation,
    shadowColor: Color = containerColor.copy(alpha = FloatingActionButtonDefaults.ShadowAlpha),
    minWidth: Dp = FloatingActionButtonDefaults.MinWidth,
    minHeight: Dp = FloatingActionButtonDefaults.MinHeight,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    // visible 通过动画化的 alpha/scale 体现；隐藏动画完全结束（value 与 targetValue 均为 0）后才移出组合树。
    val shown = remember { Animatable(if (visible) 1f else 0f) }
    // Restarts whenever visible flips, so a reversal mid-animation continues from the current
    // value instead of jumping; a new Animatable starts at the target, so the first composition
    // does not animate.
    LaunchedEffect(visible) {
        shown.animateTo(if (visible) 1f else 0f, tween(FAB_SHOW_HIDE_MILLIS, easing = FabCollapseEasing))
    }
    // Needs both checks: while a show animation runs from 0 the value is still 0 but targetValue
    // is 1, so the button must stay composed.
    val gone by remember { derivedStateOf { shown.value == 0f && shown.targetValue == 0f } }
    // When exactly 1, the show/hide graphics layer below is dropped entirely rather than kept at
    // alpha 1 and scale 1.
    val fullyShown by remember { derivedStateOf { shown.value == 1f } }
    // A hidden button leaves composition only after its fade-out ends; if visible turns true again
    // it recomposes from value 0 and the effect above animates it back in.
    if (!visible && gone) return

    // A button that is fading out is already unclickable and ignores focus and touch motion, even
    // though it is still drawn.
    val clickEnabled = enabled && visible
    val interaction = interactionSource ?: remember { MutableInteractionSource() }
    val isDark = COUITheme.colorScheme.isDark()
    val themePrimary = COUITheme.colorScheme.primary
    // Checked once per composition lifetime; when unsupported, every material effect below falls
    // back to a plain filled, clipped button with the normal indication.
    val shaderSupported = remember { isRuntimeShaderSupported() }
    val materialEnabled = material && shaderSupported
    val backdrop = LocalMaterialBackdrop.current
    // The backdrop is used only when material is on, shaders work and a backdrop provider exists;
    // otherwise backdropModifier stays null and the solid background colour is drawn instead.
    val backdropModifier = if (materialEnabled && backdrop != null) {
        // Keyed on every input of fabBackdropSpec, so the spec and the backdrop modifier built
        // from it are rebuilt only when a colour, theme or enabled state changes.
        val backdropSpec = remember(isDark, enabled, containerColor, disabledContainerColor, themePrimary) {
            fabBackdropSpec(
                isDark = isDark,
                enabled = enabled,
                fill = containerColor,
                disabledFill = disabledContainerColor,
                themeFill = containerColor == themePrimary,
            )
        }
        // Re-created if the provider, the spec or the shape changes; keeping the modifier stable
        // avoids rebuilding the backdrop on every recomposition.
        remember(backdrop, backdropSpec, shape) {
            backdrop.materialBackdrop(backdropSpec, shape)
        }
    } else {
        // The null marks the non-backdrop path and later selects containerColor or
        // disabledContainerColor as the background.
        null
    }
    // 按钮中心点在窗口中的 Y 坐标，用于计算点光源投影的偏移。
    val centerY = remember { mutableFloatStateOf(Float.NaN) }
    // With zero or negative elevation, no shadow modifier is added at all.
    val shadowModifier = if (shadowElevation > 0.dp) {
        Modifier.dropShadow(shape) {
            val elevationPx = shadowElevation.toPx()
            // Before the first layout pass centerY is NaN, so the offset is computed as if the
            // centre sat at window y 0.
            val centerYPx = centerY.floatValue.takeUnless { it.isNaN() } ?: 0f
            // The blur radius comes from the elevation through the defaults; the vertical offset
            // grows with the distance between the button and the fixed light, as
            // fabSpotShadowOffsetY shows.
            radius = FloatingActionButtonDefaults.shadowPenumbra(shadowElevation).toPx()
            // 投影只在 Y 轴上偏移。
            offset = Offset(
                0f,
                fabSpotShadowOffsetY(
                    centerY = centerYPx,
                    elevation = elevationPx,
                    lightY = FloatingActionButtonDefaults.ShadowLightY.toPx(),
                    lightZ = FloatingActionButtonDefaults.ShadowLightZ.toPx(),
                ),
            )
            // The default shadowColor is the container colour at the defaults' shadow alpha, so
            // the shadow is tinted to match the button.
            color = shadowColor
        }
    } else {
        Modifier
    }
    // Holds the press position and progress that popupSpotLightInput writes and fabSpotLight reads
    // when drawing.
    val buttonSpotLight = rememberPopupSpotLight()
    // One shader per button, created again only when materialEnabled toggles; null disables the
    // spot light branch below.
    val shader = remember(materialEnabled) {
        if (materialEnabled) RuntimeShader(SpotLightShader.source) else null
    }
    // pointerInput(Unit) never restarts, so the haptic is read through updated state to make the
    // long-lived gesture loop call the latest instance.
    val currentHaptic by rememberUpdatedState(rememberCouiHaptic())
    val hapticModifier = if (clickEnabled && hapticFeedbackEnabled) {
        // Fires on every press, not only on completed clicks. Because requireUnconsumed is false,
        // it still fires when another handler has already consumed the down event.
        Modifier.pointerInput(Unit) {
            // Each loop waits for one gesture's first down and then returns; the next gesture
            // starts a fresh wait, so one press triggers one haptic.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                currentHaptic(CouiHapticEffect.Press)
            }
        }
    } else {
        // When the button is disabled, hidden or haptics are off, no pointer handler is installed.
        Modifier
    }

    // Modifier order matters: the shadow and backdrop come before clip so they are not cut to the
    // shape, and the spot light, background and stroke come after it so they stay inside the
    // shape.
    Box(
        modifier = modifier
            .then(
                if (!fullyShown) {
                    // 显隐动画期间同时淡入淡出并在 0.6→1.0 之间缩放。
                    Modifier
                        .graphicsLayerWithOverflow(FabItemLayerOverflow) {
                            // p runs from 0 (hidden) to 1 (shown); for example p = 0.5 gives alpha
                            // 0.5 and scale 0.6 + 0.5 × 0.4 = 0.8.
                            val p = shown.value
                            alpha = p
                            val s = FAB_HIDDEN_SCALE + (p * (1f - FAB_HIDDEN_SCALE))
                            scaleX = s
                            scaleY = s
                        }
                } else Modifier
            )
            .onGloballyPositioned { coordinates ->
                centerY.floatValue = coordinates.positionInWindow().y + coordinates.size.height / 2f
            }
            .couiTouchMotion(
                interactionSource = interaction,
                enabled = clickEnabled,
            )
            .couiFocusStroke(
                interactionSource = interaction,
                shape = shape,
                enabled = clickEnabled,
            )
            .then(shadowModifier)
            .then(backdropModifier ?: Modifier)
            .clip(shape)
            .then(
                if (materialEnabled && enabled && shader != null) {
                    // The spot light needs material, a non-null shader and an enabled button;
                    // disabled buttons get no press light even when material is on.
                    fabSpotLight(
                        modifier = Modifier.popupSpotLightInput(buttonSpotLight, true),
                        shader = shader,
                        spotLight = buttonSpotLight,
                        isDark = isDark,
                    )
                } else {
                    // Without the spot light, the default indication passed to clickable gives the
                    // press feedback instead.
                    Modifier
                }
            )
            .background(
                when {
                    // The backdrop already paints the tinted fill, so drawing the container colour
                    // here would cover the blur.
                    backdropModifier != null -> Color.Transparent
                    // The disabled colour is used only on the non-backdrop path; the backdrop spec
                    // handles the disabled fill itself.
                    enabled -> containerColor
                    else -> disabledContainerColor
                },
            )
            .then(if (materialEnabled) fabMaterialStroke(Modifier, isDark, enabled) else Modifier)
            .then(hapticModifier)
            .clickable(
                interactionSource = interaction,
                indication = if (materialEnabled) null else LocalIndication.current,
                enabled = clickEnabled,
                role = Role.Button,
                onClick = onClick,
            )
            .defaultMinSize(
                minWidth = minWidth,
                minHeight = minHeight,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Content colour is provided only to this button's content, so icons drawn with
        // LocalContentColor pick up contentColor.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

/** 材质描边：两个 ShadowEdge 着色器分别绘制中心阴影与边缘高光。 */
@Composable
private fun fabMaterialStroke(modifier: Modifier, isDark: Boolean, enabled: Boolean): Modifier {
    // Both shaders are created once per composition and reused, because drawWithCache sets their
    // uniforms again on every cache rebuild.
    val shader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val shader2 = remember { RuntimeShader(ShadowEdgeShader.source) }
    // Computed during composition, so a change to enabled or the theme recomposes and gives a new
    // drawWithCache block with fresh parameters.
    val params = fabStrokeParams(isDark, enabled)
    // The cache block runs again when the size changes; uniforms depend on width, height and
    // radius, for example a 56×56 button gives radius 28.
    return modifier.drawWithCache {
        val radius = min(size.width, size.height) / 2f
        // Both shaders receive identical uniforms here; the only things that set them apart are
        // splitFrameworkStroke and the blend mode used to draw shader2.
        listOf(shader, shader2).forEach { s ->
            s.setFloatUniform(
                "u_commonArray",
                ShadowEdgeShader.commonArray(size.width, size.height, radius, FabCornerWeight),
            )
            // The shadow and edge terms are both switched on for each shader before their
            // parameter arrays are filled.
            s.setFloatUniform("u_shadow", 1f)
            s.setFloatUniform(
                "u_shadowArray",
                ShadowEdgeShader.shadowArray(
                    ShadowEdgePresets.circleShadow,
                    size.width,
                    size.height,
                    params.shadowFadeScale,
                    params.shadowFadeIn,
                    params.shadowFadeOut,
                    density,
                ),
            )
            // The edge width comes from the parameters in dp and is converted to pixels with the
            // draw scope density.
            s.setFloatUniform("u_edge", 1f)
            s.setFloatUniform(
                "u_edgeArray",
                ShadowEdgeShader.edgeArray(
                    ShadowEdgePresets.circleEdge,
                    size.width,
                    size.height,
                    params.edgeWidth.dp.toPx(),
                    params.edgeAlpha,
                    params.edgeAngle,
                    density,
                ),
            )
        }
        // Must run after the uniforms are set and before the brushes are built, since the brushes
        // take their shaders as they stand at that point.
        splitFrameworkStroke(shader, shader2)
        val center = shader.asBrush()
        val edge = shader2.asBrush()
        // Both stroke layers are drawn before drawContent, so the stroke sits under the button's
        // icon rather than over it.
        onDrawWithContent {
            drawRect(brush = center)
            drawRect(
                brush = edge,
                blendMode = frameworkEdgeBlendMode,
            )
            drawContent()
        }
    }
}

/** 在按钮内容之上叠加按压点光。 */
private fun fabSpotLight(
    modifier: Modifier,
    shader: RuntimeShader,
    spotLight: SpotLightState,
    isDark: Boolean,
): Modifier = modifier
    .drawWithContent {
        // Content is drawn first, so the light is blended on top of it.
        drawContent()
        val lightProgress = spotLight.progress.value
        // A progress of zero or less means no press is active, so the shader is skipped and
        // nothing extra is drawn.
        if (lightProgress <= 0f) return@drawWithContent
        val position = spotLight.position.value
        // The light type is fixed here; its end radius, end intensity and blend mode still depend
        // on isDark.
        val type = SpotLightType.OpaqueSmall1
        // Radius grows with progress towards the type's end radius, and intensity scales linearly
        // with it; at progress 0.5 the intensity is half of endIntensity.
        SpotLightShader.setUniforms(
            shader = shader,
            x = position.x,
            y = position.y,
            radius = SpotLightShader.radius(
                progress = lightProgress,
                extinguishing = spotLight.extinguishing,
                endRadius = type.endRadius,
            ),
            intensity = type.endIntensity(isDark) * lightProgress,
        )
        // Covers the whole clipped rect; the shader itself limits the light to a disc around the
        // press position.
        drawRect(brush = shader.asBrush(), blendMode = type.blendMode(isDark))
    }

/** 按启用状态与深浅色选择描边参数。 */
internal fun fabStrokeParams(
    isDark: Boolean,
    enabled: Boolean,
): StrokeEffectParams = when {
    // An enabled button always gets FabStroke, whatever the theme; only disabled buttons pick a
    // parameter set by dark or light.
    enabled -> FabStroke
    isDark -> FabStrokeDisabledDark
    else -> FabStrokeDisabledLight
}

/** FAB 材质背景：主色或禁用色填充，叠加白色 Overlay。 */
internal fun fabBackdropSpec(
    isDark: Boolean,
    enabled: Boolean,
    fill: Color,
    disabledFill: Color,
    themeFill: Boolean,
): MaterialBackdropSpec {
    // The overlay colour only changes for an enabled button in the light theme; disabled buttons
    // and the dark theme share one value.
    val overlay = if (enabled && !isDark) Color(0x1AFFFFFF) else Color(0x19FFFFFF)
    // When the fill is the theme primary, the tint becomes partly translucent (230 or 229 of 255
    // when enabled, 77 of 255 when disabled) so the blur shows through; any other fill is used as
    // given.
    val tint = if (themeFill) {
        if (enabled) fill.copy(alpha = (if (isDark) 230f else 229f) / 255f)
        else fill.copy(alpha = 77f / 255f)
    } else if (enabled) fill else disabledFill
    // A fixed 10 blur radius with the tint drawn normally over it and the overlay colour blended
    // in Overlay mode.
    return MaterialBackdropSpec(
        blurRadius = 10f,
        tintColor = tint,
        tintBlendMode = BlendMode.SrcOver,
        overlayColor = overlay,
        overlayBlendMode = BlendMode.Overlay,
    )
}

/**
 * 点光源位于 (lightY, lightZ) 时，高度为 elevation 的按钮投影在 Y 方向上的偏移；
 * elevation 不为正或光源不高于按钮时无偏移。
 */
public fun fabSpotShadowOffsetY(centerY: Float, elevation: Float, lightY: Float, lightZ: Float): Float {
    // The offset is similar-triangle projection: for centerY 500, lightY 0, elevation 6 and lightZ
    // 600, (500 − 0) × 6 / 594 ≈ 5.05, so buttons further below the light cast longer shadows; the
    // guard also avoids a zero or negative denominator.
    return if (elevation <= 0f || lightZ <= elevation) {
        0f
    } else {
        (centerY - lightY) * elevation / (lightZ - elevation)
    }
}

/** 记住绑定到当前组合协程作用域的 [FloatingActionButtonScrollState]。 */
@Composable
public fun rememberFloatingActionButtonScrollState(
    autoShowDelayMillis: Long = FloatingActionButtonDefaults.AutoShowDelayMillis,
): FloatingActionButtonScrollState {
    // The state is tied to this composition's scope, so its coroutines end when the caller leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A new state object replaces the old one if the scope or the delay changes, dropping whatever
    // the previous one held.
    return remember(scope, autoShowDelayMillis) {
        FloatingActionButtonScrollState(scope, autoShowDelayMillis)
    }
}

/**
 * 可展开浮动操作按钮：点击根按钮切换 [expanded]，菜单项在根按钮上方依次展开。
 *
 * 动画时序：
 * - 基础时长 300ms。
 * - 展开曲线 cubic-bezier(0.25, 0.1, 0.25, 1.0)，收起曲线 cubic-bezier(0.3, 0.0, 0.1, 1.0)。
 * - 相邻菜单项错开 50ms：展开时离根按钮最远的菜单项最先开始，收起时离根按钮最近的菜单项最先开始。
 */
@Composable
public fun ExpandableFloatingActionButton(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<FloatingActionButtonItem>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    hapticFeedbackEnabled: Boolean = true,
    containerColor: Color = COUITheme.colorScheme.primary,
    disabledContainerColor: Color = FloatingActionButtonDefaults.disabledContainerColor(),
    contentColor: Color = COUITheme.colorScheme.onPrimary,
    rotation: Float = FloatingActionButtonDefaults.ExpandedRotation,
    content: @Composable () -> Unit,
) {
    // 保持菜单内容在收起动画（总时长约 300 + 50*(count-1) 毫秒）期间处于可组合状态。
    val itemsComposed = remember { mutableStateOf(expanded) }
    // Restarts when expanded or the item count changes; expanding again during the wait cancels
    // the pending delay, so the items are not removed.
    LaunchedEffect(expanded, items.size) {
        if (expanded) {
            // Set at once on expand, so the items are composed before their enter animations
            // start.
            itemsComposed.value = true
        } else {
            // 等待所有菜单项的收起动画结束后再卸载菜单内容。
            val lastStaggerDelay = (items.size - 1).coerceAtLeast(0) * FAB_ITEM_STAGGER_MILLIS
            // The label fade-out, at 200 ms, is shorter than the base duration, so waiting for
            // offset, alpha and scale is enough.
            delay(lastStaggerDelay + FAB_MENU_DURATION_MILLIS)
            itemsComposed.value = false
        }
    }

    // 根按钮图标在展开时旋转到 rotation。
    val fabTargetRotation = if (expanded) rotation else 0f
    // Rotation uses the expand curve in both directions over the base duration.
    val fabRotation = animateFloatAsState(
        targetValue = fabTargetRotation,
        animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabExpandEasing),
        label = "fabRotation",
    )

    // Wrapping the callback and state lets the effect below and the root button's click lambda
    // read current values without restarting.
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)
    val currentExpanded = rememberUpdatedState(expanded)

    // 按钮隐藏时若菜单仍处于展开状态，则请求收起。
    LaunchedEffect(visible) {
        // Runs only when visible changes; hiding while expanded asks the caller to collapse, which
        // then collapses the menu through the normal path.
        if (!visible && currentExpanded.value) {
            currentOnExpandedChange.value(false)
        }
    }

    // 子节点依次为各菜单项与根按钮：根按钮贴底，菜单项自 index 0 起依次向上排列，均与末端对齐。
    val measurePolicy = remember {
        // Remembered once because it depends only on the measured children, whose last one is
        // always the root button box.
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val placeables = measurables.map { it.measure(childConstraints) }
            // The layout is as wide as the widest child and as tall as all children stacked, so
            // labels widen the whole column.
            val width = placeables.maxOfOrNull { it.width } ?: 0
            val height = placeables.sumOf { it.height }
            layout(width, height) {
                var y = height
                // The root button is placed first at the very bottom; items are stacked upward
                // from its top edge.
                placeables.lastOrNull()?.let { fab ->
                    y -= fab.height
                    // x = width − child width aligns to the end; placeRelative mirrors it in
                    // right-to-left layouts, keeping children against the start edge there.
                    fab.placeRelative(width - fab.width, y)
                }
                // Item 0 lands right above the root button and higher indices above it; for
                // heights 56 (root), 88 and 72, y runs 216→160, 160→72 and 72→0.
                for (i in 0 until placeables.size - 1) {
                    val item = placeables[i]
                    // Each item's height already includes its bottom padding, so the gap above the
                    // root button and between items comes from that padding.
                    y -= item.height
                    item.placeRelative(width - item.width, y)
                }
            }
        }
    }

    // While no items are composed, the only child is the root button, and the measure policy
    // places it alone.
    Layout(
        content = {
            if (expanded || itemsComposed.value) {
                // The current expanded value is passed to each item so it can run its own
                // staggered animation, while itemsComposed only decides presence.
                items.indices.forEach { i ->
                    ExpandableFabItem(
                        item = items[i],
                        index = i,
                        count = items.size,
                        expanded = expanded,
                        material = material,
                        hapticFeedbackEnabled = hapticFeedbackEnabled,
                    )
                }
            }
            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // The root button keeps the default circle shape, shadow and sizes; only colours,
                // state and flags are forwarded.
                FloatingActionButton(
                    onClick = { currentOnExpandedChange.value(!currentExpanded.value) },
                    enabled = enabled,
                    visible = visible,
                    material = material,
                    hapticFeedbackEnabled = hapticFeedbackEnabled,
                    containerColor = containerColor,
                    disabledContainerColor = disabledContainerColor,
                    contentColor = contentColor,
                ) {
                    // Rotation is applied only to the content box, so the button's shape, shadow
                    // and stroke stay still while the icon turns.
                    Box(
                        modifier = Modifier.graphicsLayer { rotationZ = fabRotation.value },
                        contentAlignment = Alignment.Center,
                    ) { content() }
                }
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/** 可展开菜单中的一项：可选的标签按钮加上小 FAB。 */
@Composable
private fun ExpandableFabItem(
    item: FloatingActionButtonItem,
    index: Int,
    count: Int,
    expanded: Boolean,
    material: Boolean,
    hapticFeedbackEnabled: Boolean,
) {
    // 收起时菜单项相对展开位置向下的位移。
    val density = LocalDensity.current
    // Higher items travel further: index 0 moves 88 dp, index 1 moves 160 dp and index 2 moves 232
    // dp from below.
    val closedOffsetPx = with(density) {
        (FabFirstItemTravel + FabItemTravel * index.toFloat()).toPx()
    }
    // The Animatables start in the collapsed pose, so an item composed while expanded animates in
    // from there on its first effect run.
    val offset = remember { Animatable(closedOffsetPx) }
    val scale = remember { Animatable(FAB_ITEM_COLLAPSED_SCALE) }
    val buttonAlpha = remember { Animatable(0f) }
    val labelAlpha = remember { Animatable(0f) }

    // 展开为 true、收起为 false，决定标签缩放的纵向原点。
    val angularScale = remember { androidx.compose.runtime.mutableStateOf(true) }

    // Restarting on either key cancels the previous run together with all coroutines it launched,
    // so a reversal continues from the current animated values.
    LaunchedEffect(expanded, closedOffsetPx) {
        if (!expanded) {
            // Switched before the delay, so the label pivot moves to the bottom edge as soon as
            // collapsing is requested.
            angularScale.value = false
            // 收起：离根按钮最近的菜单项（index 0）最先开始。
            delay(index * FAB_ITEM_STAGGER_MILLIS)
            // Offset, label alpha and button alpha run as child coroutines in parallel, while
            // scale runs in the effect body itself.
            launch {
                offset.animateTo(
                    targetValue = closedOffsetPx,
                    animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabCollapseEasing),
                )
            }
            launch {
                // The label fades out faster than the button, so it is already gone before the
                // item finishes shrinking.
                labelAlpha.animateTo(targetValue = 0f, animationSpec = tween(FAB_LABEL_FADE_OUT_MILLIS))
            }
            launch {
                buttonAlpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabCollapseEasing),
                )
            }
            // Awaited in the body; the effect ends once scale reaches the collapsed value, by
            // which time the parallel tweens of equal length have also finished.
            scale.animateTo(
                targetValue = FAB_ITEM_COLLAPSED_SCALE,
                animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabCollapseEasing),
            )
        } else {
            // Switched before the stagger delay, so the label pivot is on the top edge for the
            // whole expansion.
            angularScale.value = true
            // 展开：离根按钮最远的菜单项（index count-1）最先开始。
            delay((count - 1 - index) * FAB_ITEM_STAGGER_MILLIS)
            // The offset uses a spring on expand instead of a tween, so it may settle slightly
            // after the 300 ms alpha and scale tweens.
            launch {
                offset.animateTo(targetValue = 0f, animationSpec = FabItemSpring)
            }
            launch {
                // The label fades in over 350 ms, slightly longer than the base duration, so it
                // finishes after the button.
                labelAlpha.animateTo(targetValue = 1f, animationSpec = tween(FAB_LABEL_FADE_IN_MILLIS))
            }
            launch {
                buttonAlpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabExpandEasing),
                )
            }
            // Scale grows from 0.6 to 1 on the expand curve; both the label and the small button
            // read this same value.
            scale.animateTo(
                targetValue = 1f,
                animationSpec = tween(FAB_MENU_DURATION_MILLIS.toInt(), easing = FabExpandEasing),
            )
        }
    }

    // Right-to-left layout puts the label's scale pivot on its left edge, the side facing the
    // small button there.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // 未指定的颜色回退到主题主色或白色。
    val themePrimary = COUITheme.colorScheme.primary
    val themeDark = COUITheme.colorScheme.isDark()
    // Unspecified means the item did not choose a colour; the button then uses the theme primary
    // like the root button.
    val effectiveContainer = if (item.containerColor == Color.Unspecified) themePrimary else item.containerColor
    val effectiveLabelContainer =
        if (item.labelContainerColor != Color.Unspecified) item.labelContainerColor else themePrimary
    val effectiveLabelColor = if (item.labelColor == Color.Unspecified) Color.White else item.labelColor
    // Holds expanded, not item.enabled; clicks during collapse are dropped because the value is
    // already false then.
    val currentExpanded = rememberUpdatedState(expanded)
    val currentItem = rememberUpdatedState(item)
    // 仅在展开状态下响应点击。
    val itemOnClick = remember { { if (currentExpanded.value) currentItem.value.onClick() } }

    // Translation moves the whole row, padding included, so the label and small button travel
    // together.
    Row(
        modifier = Modifier
            .graphicsLayer {
                translationY = offset.value
            }
            .padding(
                bottom = if (index == 0) FabFirstItemBottomMargin else FabItemBottomMargin,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or empty label adds neither the label button nor its spacer, leaving only the
        // small button.
        if (!item.label.isNullOrEmpty()) {
            // The label is its own clickable button sharing itemOnClick, so tapping the label acts
            // like tapping the icon.
            Button(
                onClick = itemOnClick,
                modifier = Modifier
                    .graphicsLayerWithOverflow(FabLabelLayerOverflow) {
                        // The label shares the item's scale but has its own alpha, which allows
                        // its faster fade.
                        scaleX = scale.value
                        scaleY = scale.value
                        alpha = labelAlpha.value
                        // 缩放原点横向位于靠近小 FAB 的一侧；展开时纵向位于上缘，收起时位于下缘。
                        transformOrigin = TransformOrigin(
                            pivotFractionX = if (isRtl) 0f else 1f,
                            pivotFractionY = if (!angularScale.value) 1.0f else 0.0f,
                        )
                    }
                    .dropShadow(CircleShape) {
                        // The label shadow uses fixed elevation and offset values and a shadow
                        // tinted from the label container colour.
                        radius = FloatingActionButtonDefaults.shadowPenumbra(FabLabelShadowElevation).toPx()
                        this.offset = Offset(0f, FabLabelShadowOffsetY.toPx())
                        color = effectiveLabelContainer.copy(alpha = FloatingActionButtonDefaults.ShadowAlpha)
                    },
                enabled = item.enabled,
                minWidth = 0.dp,
                minHeight = 0.dp,
                colors = ButtonDefaults.buttonColorsPrimary(
                    effectiveLabelContainer,
                    effectiveLabelContainer.copy(alpha = effectiveLabelContainer.alpha * FAB_LABEL_DISABLED_ALPHA),
                    effectiveLabelColor,
                    if (themeDark) FabLabelDisabledTextColorDark else FabLabelDisabledTextColorLight,
                ),
                insideMargin = FabLabelInsideMargin,
                material = if (material) ButtonMaterial.Primary else ButtonMaterial.None,
            ) {
                // Text longer than 220 dp wraps once and is then ellipsized at the end of the
                // second line.
                Text(
                    text = item.label,
                    fontSize = FabLabelTextSize,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.widthIn(max = FabLabelMaxWidth),
                )
            }
            // Only present next to a label, keeping a fixed gap between the label and the small
            // button.
            Spacer(modifier = Modifier.width(FabLabelSpacing))
        }

        // The small button reuses FloatingActionButton with its default circle shape and shadow;
        // visibility is driven only by this item's alpha and scale.
        FloatingActionButton(
            onClick = itemOnClick,
            modifier = Modifier.graphicsLayerWithOverflow(FabItemLayerOverflow) {
                scaleX = scale.value
                scaleY = scale.value
                alpha = buttonAlpha.value
            },
            enabled = item.enabled,
            material = material,
            hapticFeedbackEnabled = hapticFeedbackEnabled,
            containerColor = effectiveContainer,
        ) {
            // The icon inherits LocalContentColor from the inner button, which uses the default
            // content colour here.
            item.icon()
        }
    }
}

/**
 * A hidden root button is drawn at 60% scale at p = 0 and grows to full size as it appears.
 */
private const val FAB_HIDDEN_SCALE = 0.6f

/**
 * Collapsed items start and end at 60% scale and grow to 1 when expanded.
 */
private const val FAB_ITEM_COLLAPSED_SCALE = 0.6f

// 相邻菜单项之间的错峰延时。
private const val FAB_ITEM_STAGGER_MILLIS = 50L

/**
 * Multiplies the label container's own alpha, so an already translucent colour gets fainter still.
 */
private const val FAB_LABEL_DISABLED_ALPHA = 0.3f

/**
 * Longer than the base menu duration, so labels appear just after their buttons.
 */
private const val FAB_LABEL_FADE_IN_MILLIS = 350

/**
 * Shorter than the base duration, so labels vanish before their buttons have finished shrinking.
 */
private const val FAB_LABEL_FADE_OUT_MILLIS = 200

// 展开/收起菜单的基础时长。
private const val FAB_MENU_DURATION_MILLIS = 300L

private const val FAB_SCROLL_THRESHOLD_PX = 10f

/**
 * Duration of the root button's show/hide fade and scale, which uses the collapse curve both ways.
 */
private const val FAB_SHOW_HIDE_MILLIS = 350

/**
 * Passed to the shadow-edge shader's common parameters together with the size and the
 * half-min-side radius.
 */
private const val FabCornerWeight = 2f

/**
 * Used for every enabled button, in light and dark themes alike.
 */
private val FabStroke = StrokeEffectParams(0.25f, 2.5f, 0f, 0.3f, 1f, 1f)
/**
 * Used for disabled buttons in the light theme.
 */
private val FabStrokeDisabledLight = StrokeEffectParams(0.075f, 2.5f, 0f, 0.09f, 0.3f, 2f)
/**
 * Used for disabled buttons in the dark theme; it differs from the light set only in its first
 * value.
 */
private val FabStrokeDisabledDark = StrokeEffectParams(0.12f, 2.5f, 0f, 0.09f, 0.3f, 2f)

// 展开曲线。
private val FabExpandEasing: CubicBezierEasing = CubicBezierEasing(0.25f, 0.10f, 0.25f, 1.0f)
// 收起曲线。
internal val FabCollapseEasing: CubicBezierEasing = CubicBezierEasing(0.30f, 0.00f, 0.10f, 1.0f)
/**
 * Drives only the item offset on expand; the damping is below 1, so items may overshoot their
 * final place slightly.
 */
private val FabItemSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.8f,
    stiffness = 500f,
)

// 菜单项收起时的位移：首项 88dp，之后每项再加 72dp。
private val FabFirstItemTravel = 88.dp
/**
 * Added once per index on top of the first item's travel.
 */
private val FabItemTravel = 72.dp
/**
 * The larger gap separates the first item from the root button; later items are spaced by the
 * smaller margin.
 */
private val FabFirstItemBottomMargin = 32.dp
private val FabItemBottomMargin = 16.dp

// 标签与小 FAB 之间的间距。
private val FabLabelSpacing: Dp = 12.dp

/**
 * The first value applies horizontally and the second vertically inside the label button.
 */
private val FabLabelInsideMargin: PaddingValues = PaddingValues(8.dp, 4.dp)
private val FabLabelTextSize: TextUnit = 12.sp
/**
 * Caps the label text width, and so also limits how much the labels widen the whole expandable
 * layout.
 */
private val FabLabelMaxWidth: Dp = 220.dp
/**
 * Disabled label text colour for the light theme, chosen by the theme's isDark flag.
 */
private val FabLabelDisabledTextColorLight = Color(0x26000000)
private val FabLabelDisabledTextColorDark = Color(0x26FFFFFF)

/**
 * Converted to a shadow blur radius through the same penumbra function as the main button's
 * shadow.
 */
private val FabLabelShadowElevation: Dp = 12.dp
private val FabLabelShadowOffsetY: Dp = 2.dp

// 图层向外扩展的范围，避免阴影与缩放内容被图层边界裁切。
private val FabItemLayerOverflow: Dp = 32.dp
/**
 * Labels need less room than the small button because their shadow is smaller and they scale
 * around an edge.
 */
private val FabLabelLayerOverflow: Dp = 8.dp

/**
 * One entry of an expandable floating action button's menu: its icon, an optional label shown
 * beside it, its click, and colours (Unspecified takes the theme's primary, white for the label).
 */
@Immutable
data class FloatingActionButtonItem(
    val icon: @Composable () -> Unit,
    val onClick: () -> Unit,
    val label: String? = null,
    val enabled: Boolean = true,
    val containerColor: Color = Color.Unspecified,
    val labelContainerColor: Color = Color.Unspecified,
    val labelColor: Color = Color.Unspecified,
)

/**
 * Hides a floating action button while the content under it scrolls toward its end and shows it
 * again when the scroll turns back (a move of more than FAB_SCROLL_THRESHOLD_PX either way), or
 * once the scrolling has rested for autoShowDelayMillis. Connect nestedScrollConnection to the
 * scrolling content and pass visible to the button.
 */
@Stable
class FloatingActionButtonScrollState(private val scope: CoroutineScope, private val autoShowDelayMillis: Long) {
    var visible by mutableStateOf(true)
        private set
    private var autoShow: Job? = null

    val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            when {
                consumed.y < -FAB_SCROLL_THRESHOLD_PX -> hide()
                consumed.y > FAB_SCROLL_THRESHOLD_PX -> show()
            }
            return Offset.Zero
        }
    }

    private fun hide() {
        visible = false
        autoShow?.cancel()
        autoShow = scope.launch {
            delay(autoShowDelayMillis)
            visible = true
        }
    }

    private fun show() {
        autoShow?.cancel()
        visible = true
    }
}
