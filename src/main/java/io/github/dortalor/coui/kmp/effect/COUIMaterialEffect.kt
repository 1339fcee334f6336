/*
 * Draws the frosted material look for panels and content buttons as Compose modifiers: a tinted,
 * clipped surface, a drop shadow, a touch-following spotlight, hover and press masks, and a
 * shadow-and-edge stroke drawn with runtime shaders. Each modifier remembers its shaders and a
 * SpotLightState. A pointerInput block drives the spotlight through glow, follow and extinguish. A
 * drawWithCache block sizes the shader uniforms once per cache pass and then reads the animated
 * values on every draw. The press scale helper and its easing curve are plain math with no Compose
 * state.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.layerOverflow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * Holds stateless constants and modifier factories, so every per-element value lives in the
 * remember calls inside each modifier.
 */
object COUIMaterialEffect {
    /**
     * Used both by dropShadow and by shadowOverflow, so changing it also changes the overflow
     * reported to callers that reserve space.
     */
    private val MaterialShadow = Shadow(16.dp, Color.Black, offset = DpOffset(0.dp, 3.2.dp), alpha = 0.11764706f)

    /**
     * The light pair is drawn with ColorDodge then Luminosity, and the dark pair with SrcOver then
     * Overlay, only when both of those blend modes are supported.
     */
    private val FilterLight1 = Color(0x6633_3333)
    private val FilterLight2 = Color(0x99F5_F5F5)
    private val FilterDark1 = Color(0xCC26_2626)
    private val FilterDark2 = Color(0xB37F_7F7F)

    /**
     * Drawn last inside the clip, above the tint and spotlight, with alpha taken from the press or
     * hover animation and chosen by theme.
     */
    private val PressMaskLight = Color(0x1F00_0000)
    private val PressMaskDark = Color(0x33FF_FFFF)
    private val HoverMaskLight = Color(0x1400_0000)
    private val HoverMaskDark = Color(0x26FF_FFFF)

    /**
     * When disabled it returns the receiver untouched, with no shadow, motion or tint. Otherwise
     * it layers motion, shadow, spotlight tracking and custom drawing, and finally draws content
     * on top of everything.
     */
    @Composable @Suppress("LocalVariableName")
    fun Modifier.materialPanel(
        interactionSource: MutableInteractionSource,
        cornerRadius: Dp = 20.dp,
        enabled: Boolean = LocalCOUIMaterialEffectEnabled.current,
        motionEnabled: Boolean = true,
        spotLightSuppressed: () -> Boolean = { false },
        touchMotionSuppressed: (() -> Boolean)? = null,
    ): Modifier {
        if (!enabled) return this
        // The pointerInput block is keyed on Unit and never restarts, so it reads the suppression
        // lambda through this state to see the latest one.
        val currentSuppressed = rememberUpdatedState(spotLightSuppressed)
        val isDark = COUITheme.colorScheme.isDark()
        val barColor = COUITheme.colorScheme.bar
        val isPressed = interactionSource.collectIsPressedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        val pressProgress = remember { Animatable(0f) }
        // Each change of isPressed restarts the effect and cancels the running spring, so a quick
        // release reverses the animation from its current value.
        LaunchedEffect(isPressed.value) {
            pressProgress.animateTo(
                if (isPressed.value) 1f else 0f,
                spring(dampingRatio = 1f, stiffness = 438.65f),
            )
        }
        val hoverProgress = remember { Animatable(0f) }
        // Hover only animates in while motion is enabled; turning motion off fades an active hover
        // back to 0.
        LaunchedEffect(isHovered.value, motionEnabled) {
            hoverProgress.animateTo(
                targetValue = if (isHovered.value && motionEnabled) 1f else 0f,
                animationSpec = spring(dampingRatio = 1f, stiffness = 438.65f),
            )
        }
        // Created once; if runtime shaders are unavailable this stays null, which turns off both
        // the spotlight and the stroke.
        val shaders = remember {
            if (isRuntimeShaderSupported()) {
                RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source)
            } else {
                null
            }
        }
        // A second shadow-edge shader, separate from the pair, so the same uniforms can be split
        // into two brushes drawn with different blend modes.
        val edgeShader = remember { if (isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) else null }
        val spotLight = remember { SpotLightState() }
        val scope = rememberCoroutineScope()
        val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
        // Checked once per remembered instance; when false, the tint falls back to a flat bar
        // color.
        val blendModesSupported = remember {
            BlendMode.ColorDodge.isSupported() && BlendMode.Luminosity.isSupported()
        }
        val pressMaskColor = if (isDark) PressMaskDark else PressMaskLight
        val hoverMaskColor = if (isDark) HoverMaskDark else HoverMaskLight

        val motionModifier = couiTouchMotion(
            interactionSource = interactionSource,
            enabled = motionEnabled,
            suppressed = touchMotionSuppressed,
        )
        val surfaceModifier = motionModifier.dropShadow(shape, MaterialShadow)
        // Without shaders there is nothing to light, so no pointer tracking is installed.
        val touchModifier = if (shaders == null) {
            Modifier
        } else {
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the light start even when a child has already
                    // consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    scope.launch { if (!currentSuppressed.value()) spotLight.glow(down.position) }
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // The gesture ends when the first pointer leaves the event, lifts, or
                        // stops being pressed; the light is put out in every one of these cases.
                        if (change == null || change.changedToUp() || !change.pressed) {
                            scope.launch { spotLight.extinguish() }
                            break
                        }
                        // Suppression is checked on every move, so a suppressed gesture keeps the
                        // light where it was rather than moving it.
                        scope.launch { if (!currentSuppressed.value()) spotLight.follow(change.position) }
                    }
                }
            }
        }

        return surfaceModifier
            .then(touchModifier)
            .drawWithCache {
                // The radius is capped at half the shorter side. For example, 20.dp at density 2
                // is 40px, which a 60×200 panel caps to 30px.
                val radius = min(cornerRadius.toPx(), min(size.width, size.height) / 2f)
                val surfacePath = Path().apply {
                    addRoundRect(RoundRect(rect = size.toRect(), cornerRadius = CornerRadius(radius)))
                }
                val shadowEdgeShader = shaders?.first
                val frameworkBrush: Brush?
                val frameworkEdgeBrush: Brush?
                if (shadowEdgeShader == null || edgeShader == null) {
                    frameworkBrush = null
                    frameworkEdgeBrush = null
                } else {
                    // Both shaders get identical uniforms first; splitFrameworkStroke then runs on
                    // the fully configured pair.
                    configureShadowEdge(shadowEdgeShader, size.width, size.height, radius, isDark)
                    configureShadowEdge(edgeShader, size.width, size.height, radius, isDark)
                    splitFrameworkStroke(shadowEdgeShader, edgeShader)
                    frameworkBrush = shadowEdgeShader.asBrush()
                    frameworkEdgeBrush = edgeShader.asBrush()
                }

                // Order: clip, tint, spotlight, hover mask, press mask, restore, then the
                // unclipped stroke brushes, then content.
                onDrawWithContent {
                    val originalSize = drawContext.size
                    drawContext.canvas.save()
                    // The try/finally keeps the canvas save and restore balanced even if a draw
                    // call throws, so the stroke below is never drawn clipped.
                    try {
                        drawContext.transform.clipPath(surfacePath, ClipOp.Intersect)
                        if (blendModesSupported) {
                            if (isDark) {
                                drawRect(color = FilterDark1, blendMode = BlendMode.SrcOver)
                                drawRect(color = FilterDark2, blendMode = BlendMode.Overlay)
                            } else {
                                drawRect(color = FilterLight1, blendMode = BlendMode.ColorDodge)
                                drawRect(color = FilterLight2, blendMode = BlendMode.Luminosity)
                            }
                        } else {
                            drawRect(color = barColor)
                        }

                        val spotLightShader = shaders?.second
                        // Reading the animated values here, in the draw phase, lets the spotlight
                        // and masks redraw without rerunning the cache block.
                        val progress = spotLight.progress.value
                        if (spotLightShader != null && progress > 0f) {
                            val position = spotLight.position.value
                            SpotLightShader.setUniforms(
                                shader = spotLightShader,
                                x = position.x,
                                y = position.y,
                                radius = SpotLightShader.radius(progress, spotLight.extinguishing),
                                intensity = SpotLightType.OpaqueSmall2.endIntensity(isDark) * progress,
                            )
                            drawRect(
                                brush = spotLightShader.asBrush(),
                                blendMode = SpotLightType.OpaqueSmall2.blendMode(isDark),
                            )
                        }
                        val hoverAlpha = hoverProgress.value
                        if (hoverAlpha > 0f) drawRect(
                            color = hoverMaskColor,
                            alpha = hoverAlpha.coerceIn(0f, 1f),
                        )

                        val pressAlpha = pressProgress.value
                        if (pressAlpha > 0f) drawRect(
                            color = pressMaskColor,
                            alpha = pressAlpha.coerceIn(0f, 1f),
                        )
                    } finally {
                        drawContext.canvas.restore()
                        // The size recorded before clipping is put back along with the canvas
                        // state.
                        drawContext.size = originalSize
                    }

                    frameworkBrush?.let { drawRect(brush = it) }
                    frameworkEdgeBrush?.let { drawRect(brush = it, blendMode = frameworkEdgeBlendMode) }
                    drawContent()
                }
            }
    }

    /**
     * The pressed scale grows with area from 0.85 at 400px² or less to 0.97 at 22,500px² or more,
     * eased by bezier0001.
     */
    fun pressTargetScale(width: Float, height: Float): Float {
        // For example, a 100×100 target has an area of 10,000, giving progress 9,600/22,100 ≈
        // 0.434. That eases to ≈ 0.852, so base ≈ 0.952 when the aspect stays at or below the
        // threshold.
        val progress = ((width * height).coerceIn(400f, 22_500f) - 400f) / 22_100f
        val base = 0.85f + bezier0001(progress) * 0.120000005f
        val aspect = pressAspectRatio(width, height)
        // Long shapes average the area-based scale with a second scale that runs from 0.85 toward
        // 1.0 as the aspect goes from the threshold to 15. The result is clamped to the range 0.4
        // to 1.
        return if (aspect > PressAspectRatioThreshold) {
            val extra = bezier0001(
                ((aspect - PressAspectRatioThreshold) / (15f - PressAspectRatioThreshold)).coerceIn(0f, 1f)
            )
            ((base + (0.85f + extra * 0.14999998f)) / 2f).coerceIn(0.4f, 1f)
        } else {
            base.coerceIn(0.4f, 1f)
        }
    }

    private fun Density.configureShadowEdge(
        shader: RuntimeShader,
        width: Float,
        height: Float,
        cornerRadius: Float,
        isDark: Boolean,
    ) {
        // Sizes that differ by at least half a pixel take weight 1 and the capsule presets;
        // near-square sizes take weight 2 and the circle presets. For example, 120×40 in dark mode
        // uses capsuleDark, and 48×48 uses circleDark.
        val isCapsule = abs(width - height) >= 0.5f
        configureShadowEdge(
            shader = shader,
            width = width,
            height = height,
            cornerRadius = cornerRadius,
            weight = if (isCapsule) 1f else 2f,
            isCapsule = isCapsule,
            params = when {
                isCapsule && isDark -> ShadowEdgePresets.capsuleDark
                isCapsule -> ShadowEdgePresets.capsuleLight
                isDark -> ShadowEdgePresets.circleDark
                else -> ShadowEdgePresets.circleLight
            },
        )
    }

    /**
     * Writes the common, shadow and edge uniform arrays and turns on both the shadow and the edge
     * passes. The edge width is converted from dp to px with the receiver Density.
     */
    internal fun Density.configureShadowEdge(
        shader: RuntimeShader,
        width: Float,
        height: Float,
        cornerRadius: Float,
        weight: Float,
        isCapsule: Boolean,
        params: StrokeEffectParams,
    ) {
        shader.setFloatUniform(
            "u_commonArray",
            ShadowEdgeShader.commonArray(width, height, cornerRadius, weight),
        )
        shader.setFloatUniform("u_shadow", 1f)
        shader.setFloatUniform(
            "u_shadowArray",
            ShadowEdgeShader.shadowArray(
                values = if (isCapsule) ShadowEdgePresets.capsuleShadow else ShadowEdgePresets.circleShadow,
                width = width,
                height = height,
                fadeScale = params.shadowFadeScale,
                fadeIn = params.shadowFadeIn,
                fadeOut = params.shadowFadeOut,
                density = density,
            ),
        )
        shader.setFloatUniform("u_edge", 1f)
        shader.setFloatUniform(
            "u_edgeArray",
            ShadowEdgeShader.edgeArray(
                values = if (isCapsule) ShadowEdgePresets.capsuleEdge else ShadowEdgePresets.circleEdge,
                width = width,
                height = height,
                edgeWidth = params.edgeWidth.dp.toPx(),
                edgeAlpha = params.edgeAlpha,
                edgeAngle = params.edgeAngle,
                density = density,
            ),
        )
    }

    /**
     * Unlike materialPanel, this draws nothing extra and installs no tracking when runtime shaders
     * are missing. It draws no tint or masks, only the spotlight and the stroke.
     */
    @Composable @Suppress("LocalVariableName")
    internal fun Modifier.contentButtonMaterial(
        type: ContentButtonMaterialType,
        enabled: Boolean,
        cornerRadius: Dp,
    ): Modifier {
        val shaders = remember {
            if (isRuntimeShaderSupported()) {
                RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source)
            } else {
                null
            }
        }
        if (shaders == null) return this
        // Not guarded, because reaching this line means shaders were non-null and runtime shaders
        // are supported.
        val edgeShader = remember { RuntimeShader(ShadowEdgeShader.source) }
        val isDark = COUITheme.colorScheme.isDark()
        val spotLight = remember { SpotLightState() }
        val scope = rememberCoroutineScope()
        // The stroke is still drawn while disabled, with parameters from type.stroke for that
        // state; only the spotlight tracking is dropped.
        val params = type.stroke(isDark, enabled)
        val spotLightEnd = type.spotLight.endIntensity(isDark)
        val spotLightBlend = type.spotLight.blendMode(isDark)
        // This is the same gesture loop as materialPanel, but with no suppression check.
        val touchModifier = if (enabled) {
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    scope.launch { spotLight.glow(down.position) }
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null || change.changedToUp() || !change.pressed) {
                            scope.launch { spotLight.extinguish() }
                            break
                        }
                        scope.launch { spotLight.follow(change.position) }
                    }
                }
            }
        } else {
            Modifier
        }

        return this.then(touchModifier)
            .drawWithCache {
                val side = min(size.width, size.height)
                val isCapsule = abs(size.width - size.height) >= 0.5f
                val maxRadius = side / 2f
                val radius: Float
                val weight: Float
                // Drawable types always use weight 2 and a single brush. Other types use weight 3
                // when a corner radius is given, and otherwise use weight 1 or 2 by shape with a
                // fully rounded radius. For example, a 100×40 button with 8.dp at density 2.5 gets
                // a radius of 20px and weight 3.
                if (type.drawable) {
                    radius = if (cornerRadius != Dp.Unspecified) {
                        min(cornerRadius.toPx(), maxRadius)
                    } else {
                        maxRadius
                    }
                    weight = 2f
                } else {
                    if (cornerRadius == Dp.Unspecified) {
                        radius = maxRadius
                        weight = if (isCapsule) 1f else 2f
                    } else {
                        radius = min(cornerRadius.toPx(), maxRadius)
                        weight = 3f
                    }
                }
                configureShadowEdge(shaders.first, size.width, size.height, radius, weight, isCapsule, params)
                val frameworkEdgeBrush = if (type.drawable) {
                    null
                } else {
                    configureShadowEdge(edgeShader, size.width, size.height, radius, weight, isCapsule, params)
                    splitFrameworkStroke(shaders.first, edgeShader)
                    edgeShader.asBrush()
                }
                val frameworkBrush = shaders.first.asBrush()
                onDrawWithContent {
                    val progress = spotLight.progress.value
                    // The spotlight is drawn before the stroke, so the stroke stays above the
                    // light.
                    if (progress > 0f) {
                        val position = spotLight.position.value
                        SpotLightShader.setUniforms(
                            shader = shaders.second,
                            x = position.x,
                            y = position.y,
                            radius = SpotLightShader.radius(progress, spotLight.extinguishing),
                            intensity = progress * spotLightEnd,
                        )
                        drawRect(brush = shaders.second.asBrush(), blendMode = spotLightBlend)
                    }
                    drawRect(brush = frameworkBrush)
                    frameworkEdgeBrush?.let { drawRect(brush = it, blendMode = frameworkEdgeBlendMode) }
                    drawContent()
                }
            }
    }

    /** Extra space the material shadow draws outside the bounds. */
    internal val shadowOverflow: Dp get() = MaterialShadow.layerOverflow()

    /**
     * Exposes the private hover colors so other components can match the panel hover tint.
     */
    internal val hoverMaskLight: Color get() = HoverMaskLight
    internal val hoverMaskDark: Color get() = HoverMaskDark

    /**
     * Inverts x = t³ with 24 bisection steps, to about 2⁻²⁴ precision, and then returns the
     * smoothstep 3t² − 2t³. For example, 0.125 gives t = 0.5 and a result of 0.5. Inputs at or
     * below 0 return about 0, and inputs at or above 1 return about 1.
     */
    private fun bezier0001(value: Float): Float {
        var start = 0f
        var end = 1f
        // Solve x(t) = t^3 for t by bisection, then evaluate y(t).
        repeat(24) {
            val mid = (start + end) / 2f
            if (mid * mid * mid < value) start = mid else end = mid
        }
        val t = (start + end) / 2f
        return 3f * t * t - 2f * t * t * t
    }
}
