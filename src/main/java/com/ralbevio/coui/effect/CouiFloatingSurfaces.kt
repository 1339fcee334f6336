/*
 * Draws one, two or three floating surfaces over a backdrop. Each surface gets a shadow layer, an
 * optional caustic glow layer, a shader-driven material layer and its content layer, all collected
 * into one ordered list. The public entry points check surface counts and material indices, then
 * all pass into floatingSurfaces. Its drawWithCache block rebuilds the layer list whenever the
 * layout coordinates, or any state read through the surfaces lambda, change. Material and caustic
 * layers are patches: pixel-aligned clips of the backdrop, re-recorded every frame together with
 * the layers composed before them and filtered through RuntimeShader render effects. At draw time,
 * shadows are recorded first, then patches in creation order, then every layer is drawn in
 * composed order.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendModeColorFilter
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.util.DisplayMetrics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.shape.CouiCapsuleShape

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * Single-surface form for callers that never use the menu light edge. It forwards everything to
 * the full single-surface overload with useMenuLightEdge set to false.
 */
@Composable
internal fun Modifier.couiFloatingSurface(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    material: CouiFloatingMaterial,
    shadow: CouiFloatingShadow,
    shape: Shape,
    contentLayer: GraphicsLayer,
    contourGlowEnabled: Boolean,
    foregroundComposition: Boolean = false,
    beforeContent: (DrawScope.(Path) -> Unit)? = null,
    surface: () -> CouiFloatingSurface,
): Modifier = couiFloatingSurface(
    backdrop = backdrop,
    renderer = renderer,
    material = material,
    shadow = shadow,
    shape = shape,
    contentLayer = contentLayer,
    contourGlowEnabled = contourGlowEnabled,
    foregroundComposition = foregroundComposition,
    beforeContent = beforeContent,
    useMenuLightEdge = false,
    surface = surface,
)

/**
 * Wraps one surface's material, shadow, shape and content layer into one-element lists for
 * floatingSurfaces, so the multi-surface pipeline also serves a lone surface.
 */
@Composable
internal fun Modifier.couiFloatingSurface(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    material: CouiFloatingMaterial,
    shadow: CouiFloatingShadow,
    shape: Shape,
    contentLayer: GraphicsLayer,
    contourGlowEnabled: Boolean,
    foregroundComposition: Boolean,
    beforeContent: (DrawScope.(Path) -> Unit)?,
    useMenuLightEdge: Boolean,
    sampleDrawnSurfaces: Boolean = false,
    surface: () -> CouiFloatingSurface,
): Modifier {
    // A standalone renderer makes createRenderEffect always use shader 0 and the single-ball shape
    // context, so the multi-ball slot uniforms are never set here.
    require(renderer.standalone)
    return floatingSurfaces(
        backdrop = backdrop,
        renderer = renderer,
        materials = listOf(material),
        shadows = listOf(shadow),
        shapes = listOf(shape),
        contentLayers = listOf(contentLayer),
        contourGlowEnabled = contourGlowEnabled,
        foregroundComposition = foregroundComposition,
        beforeContent = beforeContent?.let { content ->
            // A single surface ignores the index passed to the callback.
            remember<DrawScope.(Int, Path) -> Unit>(content) {
                { _, path -> content(path) }
            }
        },
        useMenuLightEdge = useMenuLightEdge,
        sampleDrawnSurfaces = sampleDrawnSurfaces,
        surfaces = remember(surface) { { listOf(surface()) } },
    )
}

/**
 * Three-surface form. It needs exactly three entries in every list, with material indices 1, 2 and
 * 2 in any order. Those indices later choose the shader for a non-standalone renderer (index minus
 * one) and are passed to floatingBallSlots.
 */
@Composable
internal fun Modifier.couiFloatingSurfaces(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    materials: List<CouiFloatingMaterial>,
    shadows: List<CouiFloatingShadow>,
    shapes: List<Shape>,
    contentLayers: List<GraphicsLayer>,
    contourGlowEnabled: Boolean,
    surfaces: () -> List<CouiFloatingSurface>,
): Modifier {
    // The renderer's surfaceCount decides how many shadow, caustic and material layers are
    // remembered, so it must match the list sizes checked on the next line.
    require(renderer.surfaceCount == 3)
    require(materials.size == 3 && shadows.size == 3 && shapes.size == 3 && contentLayers.size == 3)
    require(materials.map { it.index }.sorted() == listOf(1, 2, 2))
    return floatingSurfaces(
        backdrop,
        renderer,
        materials,
        shadows,
        shapes,
        contentLayers,
        contourGlowEnabled,
        surfaces = surfaces,
    )
}

/**
 * Two-surface form. The material indices must be exactly [1, 2] in list order, and drawOrder must
 * be a permutation of 0 and 1. It passes useMenuLightEdge as false and sampleDrawnSurfaces as
 * true, so material patches keep their prefix even in foreground composition.
 */
@Composable
internal fun Modifier.couiFloatingPair(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    materials: List<CouiFloatingMaterial>,
    shadows: List<CouiFloatingShadow>,
    shapes: List<Shape>,
    contentLayers: List<GraphicsLayer>,
    contourGlowEnabled: Boolean,
    beforeContent: (DrawScope.(Int, Path) -> Unit)? = null,
    drawOrder: List<Int> = listOf(0, 1),
    foregroundComposition: Boolean = false,
    surfaces: () -> List<CouiFloatingSurface>,
): Modifier {
    require(renderer.surfaceCount == 2)
    require(materials.size == 2 && shadows.size == 2 && shapes.size == 2 && contentLayers.size == 2)
    require(materials.map { it.index } == listOf(1, 2))
    // drawOrder is later used through indexOf to sort each draw group, so any index missing from
    // it would sort first with position -1.
    require(drawOrder.sorted() == listOf(0, 1))
    return floatingSurfaces(
        backdrop,
        renderer,
        materials,
        shadows,
        shapes,
        contentLayers,
        contourGlowEnabled,
        foregroundComposition,
        false,
        true,
        beforeContent,
        drawOrder,
        surfaces,
    )
}

/**
 * Shared pipeline. List parameters are indexed by surface position, and the surfaces lambda must
 * return exactly renderer.surfaceCount entries on every draw.
 */
@Composable
private fun Modifier.floatingSurfaces(
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    materials: List<CouiFloatingMaterial>,
    shadows: List<CouiFloatingShadow>,
    shapes: List<Shape>,
    contentLayers: List<GraphicsLayer>,
    contourGlowEnabled: Boolean,
    foregroundComposition: Boolean = false,
    useMenuLightEdge: Boolean = false,
    sampleDrawnSurfaces: Boolean = false,
    beforeContent: (DrawScope.(Int, Path) -> Unit)? = null,
    drawOrder: List<Int>? = null,
    surfaces: () -> List<CouiFloatingSurface>,
): Modifier {
    val configuration = LocalConfiguration.current
    val localDensity = LocalDensity.current
    val density = localDensity.density
    val view = LocalView.current
    // Lazily computed default light height, reset when display parameters change.
    val cornerRadiusScale = remember(configuration, density, view) {
        floatArrayOf(Float.NaN)
    }
    // One remembered layer per surface for each role, so that recording and drawing reuse the same
    // GraphicsLayer objects across frames.
    val shadowLayers = List(renderer.surfaceCount) { rememberGraphicsLayer() }
    val causticLayers = List(renderer.surfaceCount) { rememberGraphicsLayer() }
    val materialLayers = List(renderer.surfaceCount) { rememberGraphicsLayer() }
    // Per-surface cache of the last size and capsule outline. Keying it on renderer gives a fresh
    // array, of the right length, whenever the renderer changes.
    val clipOutlines = remember(renderer) {
        arrayOfNulls<Pair<Size, Outline>>(renderer.surfaceCount)
    }
    // One effect per material. createColorFilterEffect applies its filter to the output of its
    // input, so the blur runs first, then the first colour filter, then the second. A zero blur
    // radius uses a zero offset effect, which passes the content through so the filter chain still
    // has an input.
    val blurEffects = remember(materials) {
        materials.map { material ->
            val blur = if (material.blurRadius == 0f) {
                RenderEffect.createOffsetEffect(0f, 0f)
            } else {
                RenderEffect.createBlurEffect(
                    material.blurRadius,
                    material.blurRadius,
                    Shader.TileMode.MIRROR,
                )
            }
            RenderEffect.createColorFilterEffect(
                BlendModeColorFilter(material.secondColor.toArgb(), material.secondBlendMode),
                RenderEffect.createColorFilterEffect(
                    BlendModeColorFilter(material.firstColor.toArgb(), material.firstBlendMode),
                    blur,
                ),
            )
        }
    }
    // neverEqualPolicy makes every onGloballyPositioned write count as a change, even when the
    // same LayoutCoordinates instance is delivered. Because the cache block reads this state, each
    // reposition rebuilds the cache.
    val layoutCoordinates = remember {
        mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())
    }
    return onGloballyPositioned { layoutCoordinates.value = it }.drawWithCache {
        val coordinates = layoutCoordinates.value
        val surfaceStates = surfaces()
        // A wrong-sized list would break every index-based lookup into materials, shadows, shapes
        // and layers below, so it fails fast here.
        require(surfaceStates.size == renderer.surfaceCount)
        // Without attached coordinates, a non-empty node and non-empty surface bounds, no backdrop
        // region or outline can be computed, so only the node's own content is drawn.
        if (
            !(
                coordinates != null &&
                    coordinates.isAttached &&
                    size.width > 0f &&
                    size.height > 0f &&
                    surfaceStates.all {
                        it.bounds.width > 0f && it.bounds.height > 0f
                    }
                )
        ) {
            return@drawWithCache onDrawWithContent { drawContent() }
        }
        // The root's bounds expressed in this node's local space, unclipped. Every patch is
        // intersected with it, so patches never sample outside the window content.
        val backdropBounds = coordinates.localBoundingBoxOf(coordinates.findRootCoordinates(), false)
        // composed holds every layer in final draw order. patches holds the backdrop-sampling
        // layers that must be re-recorded each frame.
        val composed = ArrayList<GraphicsLayer>()
        val patches = ArrayList<FloatingPatch>()
        val outlines = surfaceStates.mapIndexed { index, surface ->
            val shape = shapes[index]
            val size = surface.bounds.size
            // CouiCapsuleShape is compared by identity. Only that shape is cached; for any other
            // shape the slot is cleared, so a later switch back to the capsule cannot reuse an
            // outline of a different size.
            if (shape === CouiCapsuleShape) {
                // Capsule outlines are cached per surface while the size stays the same.
                val cached = clipOutlines[index]
                if (cached != null && cached.first == size) {
                    cached.second
                } else {
                    shape.createOutline(size, layoutDirection, this)
                        .also { clipOutlines[index] = size to it }
                }
            } else {
                clipOutlines[index] = null
                shape.createOutline(size, layoutDirection, this)
            }
        }
        // Paths are only built when beforeContent exists. The empty list is never indexed, because
        // the only lookup is inside the same null check.
        val outlinePaths = if (beforeContent == null) {
            emptyList()
        } else {
            outlines.map { outline ->
                if (outline is Outline.Generic) {
                    outline.path
                } else {
                    Path().apply { addOutline(outline) }
                }
            }
        }
        // Example: local density 3, a 1080 px short side and a display density of 3 give 1080 /
        // 1350 = 0.8, and 500 × 3 × (0.8 + 2) / 3 = 1400. checkNotNull throws if the view has no
        // display yet.
        val cornerExtra = cornerRadiusScale[0].takeIf { !it.isNaN() } ?: run {
            val metrics = DisplayMetrics()
            checkNotNull(view.display).getRealMetrics(metrics)
            (500f * density * ((min(metrics.widthPixels, metrics.heightPixels) / (metrics.density * 450f)) + 2f) / 3f)
                .also { cornerRadiusScale[0] = it }
        }
        // Window position of this node. The shadow renderer adds each shadow layer's translation
        // to it, so it receives window coordinates.
        val origin = coordinates.localToWindow(Offset.Zero)
        // Hidden surfaces keep their previous layer properties, but their layers are never added
        // to composed, so they are not drawn.
        surfaceStates.forEachIndexed { index, surface ->
            if (surface.visible) {
                val bounds = surface.bounds
                val layer = contentLayers[index]
                layer.translationX = bounds.left
                layer.translationY = bounds.top
                layer.scaleX = surface.scaleX
                layer.scaleY = surface.scaleY
                layer.alpha = surface.alpha
                val shadowLayer = shadowLayers[index]
                // Places the unscaled shadow layer at the top-left of the bounds scaled about
                // their centre. Example: left 100, width 200, scaleX 0.5 give centre 200 and
                // translation 200 − 50 = 150.
                shadowLayer.translationX = bounds.center.x -
                    (bounds.right - bounds.left) * surface.scaleX * 0.5f
                shadowLayer.translationY = bounds.center.y -
                    (bounds.bottom - bounds.top) * surface.scaleY * 0.5f
                // Scale and alpha stay neutral on the shadow layer because the recorded size and
                // the renderer's arguments already include the surface's scale and alpha.
                shadowLayer.scaleX = 1f
                shadowLayer.scaleY = 1f
                shadowLayer.alpha = 1f
                shadowLayer.clip = false
                shadowLayer.compositingStrategy = CompositingStrategy.ModulateAlpha
                // The content layer is clipped to the surface outline at its unscaled size. Its
                // own scale then shrinks the clip together with the content.
                contentLayers[index].setOutline(outlines[index])
                contentLayers[index].clip = true
            }
        }
        // All shadows and caustics of a group are composed before any of that group's materials
        // and content, so later groups are stacked above earlier ones.
        floatingDrawGroups(shadows.map { it.elevation }).forEach { group ->
            val ordered = group
                .filter { surfaceStates[it].visible }
                .let { if (drawOrder == null) it else it.sortedBy { index -> drawOrder.indexOf(index) } }
            ordered.forEach { index ->
                composed += shadowLayers[index]
                // In foreground composition, a caustic whose colour alpha times surface alpha is
                // at most 0.001 would be invisible, so no patch is made for it. In normal
                // composition the caustic is kept regardless of alpha.
                if (
                    contourGlowEnabled &&
                    (
                        !foregroundComposition ||
                            shadows[index].causticColor.alpha * surfaceStates[index].alpha > 0.001f
                    )
                ) {
                    val surface = surfaceStates[index]
                    val shadow = shadows[index]
                    // shadow.layout holds the glow's extents around a surface-sized box. Example:
                    // layout (−10, −10, 10, 10) with a 200 × 80 surface gives Rect(−10, −10, 210,
                    // 90). mapRect then converts this box for placement.
                    val outer = Rect(
                        shadow.layout.left,
                        shadow.layout.top,
                        shadow.layout.right +
                            (surface.bounds.right - surface.bounds.left),
                        shadow.layout.bottom +
                            (surface.bounds.bottom - surface.bounds.top),
                    )
                    causticLayers[index].appendPatch(
                        backdropBounds = backdropBounds,
                        patches = patches,
                        composed = composed,
                        bounds = surface.mapRect(outer),
                        blendMode = if (foregroundComposition) BlendMode.SrcOver else BlendMode.Src,
                        includePrefix = true,
                    ) { bounds ->
                        renderer.causticShader(index).let { shader ->
                            shader.setIntUniform(
                                "u_foregroundComposition",
                                if (foregroundComposition) 1 else 0,
                            )
                            // Offset of the aligned patch from the surface's top-left and the
                            // inverse scale let the shader map patch pixels back into unscaled
                            // surface space.
                            shader.setFloatUniform(
                                "u_offset",
                                bounds.left - surface.bounds.left,
                                bounds.top - surface.bounds.top,
                            )
                            shader.setFloatUniform(
                                "u_invScale",
                                1f / surface.scaleX,
                                1f / surface.scaleY,
                            )
                            shader.setFloatUniform(
                                "u_commonArray",
                                floatArrayOf(
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                    surface.bounds.right - surface.bounds.left,
                                    surface.bounds.bottom - surface.bounds.top,
                                    surface.resolvedCornerRadius,
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                ),
                            )
                            shader.setFloatUniform(
                                "u_pyrolysisArray",
                                floatArrayOf(
                                    shadow.causticColor.red,
                                    shadow.causticColor.green,
                                    shadow.causticColor.blue,
                                    shadow.causticColor.alpha * surface.alpha,
                                    shadow.layout.left,
                                    shadow.layout.top,
                                    shadow.layout.right,
                                    shadow.layout.bottom,
                                    shadow.sdf,
                                    shadow.power,
                                    shadow.powerMix,
                                    shadow.speed,
                                    0.45f,
                                    0.6f,
                                ),
                            )
                            // The caustic shader receives the patch's recorded content, which is
                            // the backdrop plus the layers composed before it, through
                            // u_originShader.
                            RenderEffect.createRuntimeShaderEffect(shader, "u_originShader")
                        }
                    }
                }
            }
            // Material patches keep a prefix when not in foreground composition, or when
            // sampleDrawnSurfaces is set. With a prefix, the material samples earlier shadows,
            // glows and surfaces, not just the bare backdrop.
            ordered.forEach { index ->
                val surface = surfaceStates[index]
                val material = materials[index]
                materialLayers[index].appendPatch(
                    backdropBounds = backdropBounds,
                    patches = patches,
                    composed = composed,
                    bounds = surface.materialRect(material.extension),
                    blendMode = if (foregroundComposition) BlendMode.SrcOver else BlendMode.Src,
                    includePrefix = !foregroundComposition || sampleDrawnSurfaces,
                ) { bounds ->
                    surface.createRenderEffect(
                        renderer = renderer,
                        shader = renderer.shaders[
                            if (renderer.standalone) 0 else material.index - 1
                        ],
                        material = material,
                        useMenuLightEdge = useMenuLightEdge,
                        index = index,
                        materials = materials,
                        density = density,
                        contourGlowEnabled = contourGlowEnabled,
                        blurEffects = blurEffects,
                        foregroundComposition = foregroundComposition,
                        surfaceProvider = { surfaceStates },
                        bounds = bounds,
                    )
                }
                // Content is composed right after its own material, so later surfaces in the group
                // cover earlier surfaces' content.
                composed += contentLayers[index]
            }
        }
        // Snapshot of the order built above, read by every draw call until the cache is rebuilt.
        val finalLayers = composed.toList()
        onDrawWithContent {
            drawContent()
            shadowLayers.forEachIndexed { index, shadowLayer ->
                val surface = surfaceStates[index]
                if (surface.visible) {
                    val shadowBounds = surface.bounds
                    // Size is the scaled surface size rounded up and at least 1 px, because
                    // recording a zero-sized layer would leave nothing to draw.
                    shadowLayer.record(
                        localDensity,
                        layoutDirection,
                        IntSize(
                            ceil((shadowBounds.right - shadowBounds.left) * surface.scaleX)
                                .toInt()
                                .coerceAtLeast(1),
                            ceil((shadowBounds.bottom - shadowBounds.top) * surface.scaleY)
                                .toInt()
                                .coerceAtLeast(1),
                        ),
                    ) {
                        val shadow = shadows[index]
                        // A custom corner radius smaller than half the short side draws a rounded rect.
                        val customShadow = surface.cornerRadius != null &&
                            surface.resolvedCornerRadius < min(shadowBounds.width, shadowBounds.height) * 0.5f
                        renderer.shadowRenderer.draw(
                            drawContext.canvas.nativeCanvas,
                            index,
                            shadowBounds.width,
                            shadowBounds.height,
                            surface.scaleX,
                            surface.scaleY,
                            origin.x + shadowLayer.translationX,
                            origin.y + shadowLayer.translationY,
                            surface.alpha,
                            shadow.color.toArgb(),
                            shadow.elevation,
                            shadow.lightY,
                            if (shadow.lightZ > 0f) shadow.lightZ else cornerExtra,
                            shadow.lightRadius,
                            if (customShadow) {
                                CouiShadowOutline.RoundRect
                            } else if (shadow.smoothCorner) {
                                CouiShadowOutline.SmoothCapsule
                            } else {
                                CouiShadowOutline.Oval
                            },
                            surface.resolvedCornerRadius,
                            !customShadow,
                        )
                    }
                }
            }
            // Patches are recorded after the shadows and in creation order. Each prefix therefore
            // draws shadow layers and earlier patches already recorded for this frame.
            patches.forEach { patch ->
                patch.layer.record(
                    IntSize(
                        (patch.bounds.right - patch.bounds.left).toInt(),
                        (patch.bounds.bottom - patch.bounds.top).toInt(),
                    ),
                ) {
                    // Shifting by the patch's top-left makes backdrop and prefix layers, drawn at
                    // their own positions, land at the patch's origin. The layer's topLeft moves
                    // them back when drawn.
                    translate(-patch.bounds.left, -patch.bounds.top) {
                        backdrop.draw(this, coordinates)
                        patch.prefix.forEach { drawLayer(it) }
                    }
                }
            }
            finalLayers.forEach { layer ->
                if (beforeContent != null) {
                    // indexOf returns −1 for shadow, caustic and material layers, so beforeContent
                    // only runs just before a content layer.
                    val index = contentLayers.indexOf(layer)
                    if (index >= 0) {
                        beforeContent(index, outlinePaths[index])
                    }
                }
                drawLayer(layer)
            }
        }
    }
}

/**
 * Turns this layer into a backdrop patch covering bounds and appends it to composed. Patches
 * entirely outside the backdrop are dropped and never drawn.
 */
private fun GraphicsLayer.appendPatch(
    backdropBounds: Rect,
    patches: MutableList<FloatingPatch>,
    composed: MutableList<GraphicsLayer>,
    bounds: Rect,
    blendMode: BlendMode = BlendMode.Src,
    includePrefix: Boolean = true,
    effect: (Rect) -> RenderEffect,
) {
    val clipped = bounds.intersect(backdropBounds)
    if (clipped.width <= 0f || clipped.height <= 0f) return
    // Rounds outward to whole pixels so that the recorded size, topLeft and shader bounds agree.
    // Example: 10.3–50.6 becomes 10–51.
    val aligned = Rect(
        floor(clipped.left),
        floor(clipped.top),
        ceil(clipped.right),
        ceil(clipped.bottom),
    )
    topLeft = IntOffset(aligned.left.toInt(), aligned.top.toInt())
    clip = true
    // Src replaces what lies below within the clip. This works because the patch already contains
    // the backdrop and its prefix; foreground composition uses SrcOver instead.
    this.blendMode = blendMode
    renderEffect = effect(aligned).asComposeRenderEffect()
    patches += FloatingPatch(
        this,
        aligned,
        if (includePrefix) composed.toList() else emptyList(),
    )
    composed += this
}

/**
 * Builds the material effect for one surface patch. bounds is the aligned patch rectangle, and all
 * ball geometry is computed relative to its top-left and height.
 */
private fun CouiFloatingSurface.createRenderEffect(
    renderer: CouiFloatingRenderer,
    shader: RuntimeShader,
    material: CouiFloatingMaterial,
    useMenuLightEdge: Boolean,
    index: Int,
    materials: List<CouiFloatingMaterial>,
    density: Float,
    contourGlowEnabled: Boolean,
    blurEffects: List<RenderEffect>,
    foregroundComposition: Boolean,
    surfaceProvider: () -> List<CouiFloatingSurface>,
    bounds: Rect,
): RenderEffect {
    val height = bounds.bottom - bounds.top
    val origin = bounds.topLeft
    // ball returns at least eight floats; elements 2 to 5 also feed the shape context helpers.
    val ball = ball(height, origin)
    shader.setFloatUniform("u_size", bounds.right - bounds.left, height)
    shader.setFloatUniform("u_alpha", alpha)
    shader.setFloatUniform("uUseMenuLightEdge", if (useMenuLightEdge) 1f else 0f)
    shader.setFloatUniform(
        "u_commonArray",
        floatArrayOf(
            (bounds.right - bounds.left) * 0.5f,
            0.5f * height,
            ball[0],
            ball[1],
            ball[2],
            ball[3],
            ball[4],
            ball[5],
            ball[6],
            ball[7],
            height,
            0f,
        ),
    )
    if (renderer.standalone) {
        shader.setFloatUniform(
            "u_baseShapeCtxArray",
            floatingShapeContext(ball[2], ball[3], ball[5], ball[4]),
        )
    } else {
        // Other surfaces' balls are computed in this patch's frame. Hidden slots become zeros, and
        // missing slots are padded to three, so every u_ball uniform is always set.
        val slots = floatingBallSlots(index, materials.map { it.index })
        val balls = slots.map { slot ->
            if (surfaceProvider()[slot].visible) surfaceProvider()[slot].ball(height, origin) else FloatArray(8)
        }
        val filledBalls = List(3) { singleBallIndex -> balls.getOrNull(singleBallIndex) ?: FloatArray(8) }
        filledBalls.forEachIndexed { targetBallIndex, values ->
            shader.setFloatUniform("u_ball${targetBallIndex + 1}Array", values)
            shader.setFloatUniform(
                "u_ball${targetBallIndex + 1}ShapeCtxArray",
                floatingShapeContext(values[2], values[3], values[5], values[4]),
            )
        }
        // Pairwise precomputed values for each ball pair, with a gap parameter of 4 dp converted
        // to pixels.
        shader.setFloatUniform("u_preCmpArray12", floatingPair(filledBalls[0], filledBalls[1], 4f * density))
        shader.setFloatUniform("u_preCmpArray13", floatingPair(filledBalls[0], filledBalls[2], 4f * density))
        shader.setFloatUniform("u_preCmpArray23", floatingPair(filledBalls[1], filledBalls[2], 4f * density))
    }
    // Disabling contour glow zeroes the edge and inner glow alphas but still sets the uniforms, so
    // the shader keeps valid values.
    val edge = floatingEdge(
        ball,
        material.edgeWidthDp * density,
        if (contourGlowEnabled) material.edgeAlpha else 0f,
        material.strokeType,
    )
    val inner = floatingInnerGlow(
        ball,
        if (contourGlowEnabled) material.innerGlowAlpha else 0f,
        material.strokeType,
        material.innerGlowScale,
    )
    // The first three entries of both arrays are overwritten with the material's light colour,
    // whatever the helpers put there.
    listOf(edge, inner).forEach { array ->
        array[0] = material.lightColor.red
        array[1] = material.lightColor.green
        array[2] = material.lightColor.blue
    }
    shader.setFloatUniform("u_edgeArray", edge)
    shader.setFloatUniform("u_shadowArray", inner)
    shader.setFloatUniform(
        "u_shadowShapeCtxArray",
        floatingShadowShapeContext(ball, inner),
    )
    shader.setColorUniform("u_color", Color.Transparent.toArgb())
    shader.setColorUniform("u_themeTint", resolveCouiThemeTint(material.themeTint).toArgb())

    // createChainEffect feeds its inner effect into its outer one. The blur and colour filters
    // therefore process the patch content first, and the runtime shader then reads the result as
    // u_originShader.
    val effect = RenderEffect.createChainEffect(
        RenderEffect.createRuntimeShaderEffect(shader, "u_originShader"),
        blurEffects[index],
    )
    // Outside foreground composition, the effect is drawn source-over on top of the renderer's
    // destination effect.
    return if (foregroundComposition) {
        effect
    } else {
        RenderEffect.createBlendModeEffect(
            renderer.destinationEffect,
            effect,
            android.graphics.BlendMode.SRC_OVER,
        )
    }
}

/**
 * Converts a Compose outline into the layer's clip outline. A rounded rectangle becomes a path so
 * that its corner radii are kept.
 */
private fun GraphicsLayer.setOutline(outline: Outline) {
    when (outline) {
        is Outline.Rectangle -> setRectOutline(outline.rect.topLeft, outline.rect.size)
        is Outline.Rounded -> setPathOutline(Path().apply { addRoundRect(outline.roundRect) })
        is Outline.Generic -> setPathOutline(outline.path)
    }
}

/**
 * One backdrop-sampling layer of a frame: the layer to re-record, its aligned bounds in node space
 * and the layers composed before it that it draws over the backdrop.
 */
private class FloatingPatch(
    val layer: GraphicsLayer,
    val bounds: Rect,
    val prefix: List<GraphicsLayer>,
)
