/*
 * The press spotlight of floating surfaces. rememberCouiSpotlight keeps one SpotlightState and one
 * SpotlightDrawing per preset, appearance and reset key, and returns a modifier that feeds it the
 * pointer (observed at the Initial pass, never consumed, so clicks below still work) plus a draw
 * lambda that paints the light with the preset's intensity, blend mode and radius. A null preset
 * or a disabled spotlight gives an empty modifier and a lambda that draws nothing. inputTarget
 * maps the pointer into the coordinates of the layer the light is drawn in.
 */
package com.ralbevio.coui.effect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

@Composable
fun rememberCouiSpotlight(
    enabled: Boolean,
    preset: SpotlightPreset?,
    dark: Boolean,
    color: Color = Color.White,
    clip: Boolean = false,
    resetKey: Any? = null,
    diffuse: Float? = null,
    inputTarget: ((Offset, Boolean) -> LayoutCoordinates?)? = null,
    diagnostic: (SpotlightDiagnostic) -> Unit = {},
): Pair<Modifier, DrawScope.() -> Unit> {
    if (preset == null) return Modifier to {}
    val style = SpotlightStyle(
        intensity = if (dark) preset.darkIntensity else preset.lightIntensity,
        ambient = preset.ambient,
        diffuse = diffuse ?: preset.diffuse,
        // The light hangs 100 px above the surface and the grain is dithered by one level.
        lightHeight = 100f,
        noise = preset.noise,
        dither = 1f,
        blendMode = if (dark) preset.darkBlendMode else preset.lightBlendMode,
        endRadius = preset.endRadius,
        color = color.takeIf { it != Color.Unspecified } ?: Color.White,
    )
    val currentDiagnostic = rememberUpdatedState(diagnostic)
    val currentInputTarget = rememberUpdatedState(inputTarget)
    val state = remember(preset, dark, resetKey) {
        SpotlightState(style.startRadius, style.endRadius) { currentDiagnostic.value(it) }
    }
    val drawing = remember(state) { SpotlightDrawing() }
    DisposableEffect(state) { onDispose { state.dispose() } }
    // A spotlight switched off mid-press fades out instead of staying lit.
    SideEffect { if (!enabled) state.release() }
    if (!enabled) return Modifier to {}

    val own = remember(state) { arrayOfNulls<LayoutCoordinates>(1) }
    val modifier = Modifier
        .onGloballyPositioned { own[0] = it }
        .pointerInput(state) {
            // Positions are kept as fractions of the drawn area, as SpotlightState expects.
            fun locate(position: Offset, pressed: Boolean) {
                val source = own[0]
                val target = currentInputTarget.value?.invoke(position, pressed)
                val local = if (target != null && source != null && source.isAttached && target.isAttached) {
                    target.localPositionOf(source, position)
                } else position
                val area = target?.size ?: size
                state.setSize(area)
                if (area.width > 0 && area.height > 0) {
                    state.move(Offset(local.x / area.width, local.y / area.height))
                }
            }
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                locate(down.position, true)
                state.press()
                try {
                    while (true) {
                        val change = awaitPointerEvent(PointerEventPass.Initial).changes
                            .firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        locate(change.position, true)
                    }
                } finally {
                    state.release()
                }
            }
        }
    val draw: DrawScope.() -> Unit = draw@{
        val progress = state.progress
        val radius = state.radius
        if (progress <= 0f || radius <= 0f) return@draw
        val center = Offset(state.position.x * size.width, state.position.y * size.height)
        state.reportDraw(
            drawContext.canvas.nativeCanvas.isHardwareAccelerated,
            IntSize(size.width.toInt(), size.height.toInt()),
            progress,
        )
        val shader = drawing.shader()
        shader.setFloatUniform("u_lightPosAndHeight", center.x, center.y, radius, style.intensity * progress)
        shader.setFloatUniform(
            "u_lightColorAndAmbient",
            style.color.red, style.color.green, style.color.blue, style.ambient,
        )
        shader.setFloatUniform("u_lightingParams", style.diffuse, style.lightHeight, style.noise, style.dither)
        shader.setFloatUniform("resolution", size.width, size.height)
        val paint = drawing.paint(style.blendMode)
        paint.shader = shader
        paint.color = Color.White.toArgb()
        // Unclipped, the light may spill past the node up to its radius.
        if (clip) {
            drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
        } else {
            drawContext.canvas.nativeCanvas.drawRect(
                min(0f, center.x - radius), min(0f, center.y - radius),
                max(size.width, center.x + radius), max(size.height, center.y + radius),
                paint,
            )
        }
    }
    return modifier to draw
}
