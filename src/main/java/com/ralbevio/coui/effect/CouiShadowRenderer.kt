/*
 * Draws a shadow for a scaled caster onto a Canvas as two layers, an ambient layer at a small
 * fixed alpha and a spot layer at full alpha, each cached per surface slot. draw builds a
 * ShadowKey for each layer and reuses the slot's ProjectionDraw while the key is equal; otherwise
 * makeDraw computes the projection. That projection yields either a Mesh using one of four shared
 * specifications, or a stroked Path recorded into a blurred RenderNode through blurDraw and
 * filteredNode. updateColor must run before every draw, because it writes the colour into the mesh
 * uniform or records the node. Caster clipping goes through runtime shaders that receive the
 * caster rectangle as u_rect.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Mesh
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build

import java.nio.FloatBuffer
import java.nio.ShortBuffer

import kotlin.math.ceil
import kotlin.math.floor

internal class CouiShadowRenderer(surfaceCount: Int = 1) {
    // 不同系数的静态材质共享同一组 GPU 资源，实例只保存最近一次投影树。
    private val specifications get() = SharedShadowResources.bundle.specifications
    private val lutShader get() = SharedShadowResources.bundle.lutShader
    /**
     * Per-instance cache of node clip shaders: index 0 holds the oval shader and index 1 the other
     * shapes.
     */
    private val clipShaders = arrayOfNulls<RuntimeShader>(2)
    // 每个表面的环境层与点光源层各缓存一个绘制。
    private val slots = Array(surfaceCount) { Array<ProjectionDraw?>(2) { null } }
    fun draw(
        canvas: Canvas,
        slot: Int,
        width: Float,
        height: Float,
        sx: Float,
        sy: Float,
        windowX: Float,
        windowY: Float,
        alpha: Float,
        color: Int,
        elevation: Float,
        lightY: Float,
        lightZ: Float,
        lightRadius: Float,
        outline: CouiShadowOutline,
        radius: Float = minOf(width, height) * 0.5f,
        clipping: Boolean = true
    ) {
        // Any non-positive size, scale, alpha or elevation draws nothing and leaves the cached
        // draws untouched.
        if (alpha <= 0f || width <= 0f || height <= 0f || sx <= 0f || sy <= 0f || elevation <= 0f) return
        require(!clipping || outline != CouiShadowOutline.RoundRect) { "普通圆角投影尚未提供 inverse clip" }
        val fast = isFastShadowGeometry(width, height, sx, sy, outline == CouiShadowOutline.Oval)
        repeat(2) { layer ->
            val surfaceAlpha = if (layer == 0) 0.03529412f else 1f
            // Truncated, then clamped to 0..255; for the spot layer with alpha 0.5 and a colour
            // alpha of 200, this gives 100.
            val outAlpha = (surfaceAlpha * alpha * Color.alpha(color)).toInt().coerceIn(0, 255)
            if (outAlpha == 0) return@repeat
            // Keeps the caller's RGB and replaces only the alpha byte.
            val outColor = color and 0x00ffffff or (outAlpha shl 24)
            // 环境层和快速网格不依赖窗口位置，可复用固定支持区。
            val staticPosition = layer == 0 || fast
            val transparent = alpha < 1f
            // Data-class equality on this key decides reuse, so any changed float rebuilds the
            // layer. The radius is clamped to half the shorter side, so a radius of 80 on a 100×60
            // caster becomes 30.
            val key = ShadowKey(
                width = width,
                height = height,
                sx = sx,
                sy = sy,
                x = if (staticPosition) 0f else windowX,
                y = if (staticPosition) 0f else windowY,
                transparent = transparent,
                elevation = elevation,
                lightY = lightY,
                lightZ = lightZ,
                lightRadius = lightRadius,
                outline = outline,
                radius = radius.coerceIn(0f, minOf(width, height) * 0.5f),
                clipping = clipping
            )
            // key 不同时重建该层的绘制。
            var draw = slots[slot][layer]?.takeIf { it.key == key }
            if (draw == null) {
                draw = makeDraw(key, spot = layer == 1)
                slots[slot][layer] = draw
            }
            updateColor(draw, outColor)
            val node = draw.node
            // Path nodes are recorded in canvas coordinates, while meshes, including meshes inside
            // a node, are built around the projection offset and therefore need the translate.
            if (node != null) {
                canvas.save()
                if (draw.mesh != null) canvas.translate(draw.projection.offset.x, draw.projection.offset.y)
                canvas.drawRenderNode(node)
                canvas.restore()
            } else {
                // A projection with no indices yields a draw that has neither a mesh nor a node,
                // so nothing is drawn for that layer.
                val mesh = draw.mesh ?: return@repeat
                canvas.save()
                canvas.translate(draw.projection.offset.x, draw.projection.offset.y)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // 按投影主体边界裁剪 Mesh。
                    draw.clipShader?.let(canvas::clipShader)
                }
                canvas.drawMesh(mesh, BlendMode.MODULATE, draw.paint)
                canvas.restore()
            }
        }
    }

    private fun makeDraw(key: ShadowKey, spot: Boolean): ProjectionDraw {
        val projection = floatingShadowGeometry(
            width = key.width,
            height = key.height,
            sx = key.sx,
            sy = key.sy,
            tx = key.x,
            ty = key.y,
            elevation = key.elevation,
            lightY = key.lightY,
            lightZ = key.lightZ,
            lightRadius = key.lightRadius,
            transparent = key.transparent,
            oval = key.outline == CouiShadowOutline.Oval,
            spot = spot,
            radius = key.radius,
            clockwise = key.outline == CouiShadowOutline.RoundRect
        )
        val oval = key.outline == CouiShadowOutline.Oval
        // The caster's scaled bounds, moved into the mesh's local space by removing the projection
        // offset.
        val caster = RectF(
            -projection.offset.x, -projection.offset.y,
            key.width * key.sx - projection.offset.x,
            key.height * key.sy - projection.offset.y
        )
        val data = projection.data
        val color = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.color = Color.WHITE
        }
        if (data == null) return blurDraw(key, projection, oval, spot, color)
        if (data.indices.isEmpty()) return ProjectionDraw(key, projection, color)
        // 网格顶点（每 5 个浮点一个）的包围盒。
        val region = RectF(data.vertices[0], data.vertices[1], data.vertices[0], data.vertices[1])
        for (i in 0 until data.vertices.size step 5) {
            region.left = minOf(region.left, data.vertices[i])
            region.top = minOf(region.top, data.vertices[i + 1])
            region.right = maxOf(region.right, data.vertices[i])
            region.bottom = maxOf(region.bottom, data.vertices[i + 1])
        }
        // Fast geometry uses specifications 0 and 1, other geometry uses 2 and 3, and the +1
        // applies unless it is a clipped oval. For example, fast non-oval gives 1 and a non-fast
        // clipped oval gives 2.
        val specIndex = (if (projection.fast) 0 else 2) + if (oval && key.clipping) 0 else 1
        val mesh = Mesh(
            specifications[specIndex], 0,
            FloatBuffer.wrap(data.vertices),
            data.vertices.size / 5, ShortBuffer.wrap(data.indices),
            region
        )
        if (oval && key.clipping) {
            mesh.setFloatUniform("u_rect", caster.left, caster.top, caster.right, caster.bottom)
        }
        // Below this API level draw skips canvas.clipShader, so a fast clipped non-oval mesh is
        // wrapped in a node whose runtime-shader effect does the clipping, with sigma 0 meaning no
        // blur.
        if (!oval && key.clipping && projection.fast && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val node = filteredNode(region, caster, oval, 0f, key.clipping)
            color.shader = lutShader
            return ProjectionDraw(key, projection, color, mesh, node)
        }
        var clipShader: RuntimeShader? = null
        if (!oval && key.clipping) {
            // Built per draw rather than cached, because its u_rect is fixed to this projection's
            // caster.
            clipShader = RuntimeShader(SharedShadowResources.materialClipSource)
                .apply { setFloatUniform("u_rect", caster.left, caster.top, caster.right, caster.bottom) }
        }
        // Fast meshes shade through the LUT and clip on the canvas; other meshes use the clip
        // shader as their paint shader and keep no canvas clip.
        color.shader = if (projection.fast) lutShader else clipShader
        return ProjectionDraw(
            key, projection, color, mesh,
            clipShader = if (projection.fast) clipShader else null
        )
    }

    private fun blurDraw(
        key: ShadowKey,
        projection: ShadowProjection,
        oval: Boolean,
        spot: Boolean,
        color: Paint
    ): ProjectionDraw {
        // 无网格数据时用路径描边加模糊。
        val radius = key.radius
        val rect = RectF(0f, 0f, key.width * key.sx, key.height * key.sy)
        val shapeRect = RectF(rect)
        if (spot) {
            // Unary minus binds after coerceIn, so t lies in -0.95..0; elevation 10 with lightZ
            // 110 gives -0.1, which shifts the spot shape up and left.
            val t = -(key.elevation / (key.lightZ - key.elevation)).coerceIn(0f, 0.95f)
            shapeRect.left = t * key.sx * key.width * 0.5f
            shapeRect.top = t * key.sy * key.lightY
            shapeRect.right = shapeRect.left + rect.width() * projection.scale
            shapeRect.bottom = shapeRect.top + rect.height() * projection.scale
        }
        val path = Path()
        if (oval) {
            path.addOval(shapeRect, Path.Direction.CW)
        } else {
            path.addRoundRect(
                shapeRect, radius * key.sx * projection.scale, radius * key.sy * projection.scale,
                if (key.outline == CouiShadowOutline.RoundRect) Path.Direction.CW else Path.Direction.CCW
            )
        }
        color.style = Paint.Style.FILL_AND_STROKE
        color.strokeWidth = maxOf(projection.stroke, 0f)
        // σ = blur * 0.57735 + 0.5，边界按 3σ 外扩。
        val sigma = if (projection.blur > 0f) projection.blur * 0.57735f + 0.5f else 0f
        val padding = color.strokeWidth + 3f * sigma + 1f
        val clip = RectF(shapeRect)
            .apply { inset(-ceil(padding.toDouble()).toFloat(), -ceil(padding.toDouble()).toFloat()) }
        // The clip receives the unshifted caster rect, while the blurred content is the possibly
        // shifted shapeRect.
        val node = filteredNode(clip, rect, oval, sigma, key.clipping)
        return ProjectionDraw(key, projection, color, node = node, path = path)
    }

    private fun updateColor(draw: ProjectionDraw, color: Int) {
        // A node with no display list yet, or one that has lost it, is recorded even when the
        // colour is unchanged. A fresh draw has a null colour, so its first call always writes.
        if (draw.color == color && draw.node?.hasDisplayList() != false) return
        draw.color = color
        val alpha = Color.alpha(color) / 255f
        // 颜色按预乘 alpha 写入 u_color。
        draw.mesh?.setFloatUniform(
            "u_color",
            Color.red(color).updateColorChannel(alpha, draw), Color.green(color).updateColorChannel(alpha, draw),
            Color.blue(color).updateColorChannel(alpha, draw), alpha
        )
        draw.node?.let { node ->
            // 颜色变化后重新录制 RenderNode。
            val canvas = node.beginRecording()
            // The node sits at its own left/top, so recording is shifted back to keep the content
            // in canvas coordinates.
            canvas.translate(-node.left.toFloat(), -node.top.toFloat())
            // The mesh is drawn when present; only path draws fall through to drawPath with the
            // paint colour set.
            draw.mesh?.let { mesh -> canvas.drawMesh(mesh, BlendMode.MODULATE, draw.paint) }
                ?: draw.path?.let { path ->
                    draw.paint.color = color
                    canvas.drawPath(path, draw.paint)
                }
            node.endRecording()
        }
    }

    private fun Int.updateColorChannel(alpha: Float, draw: ProjectionDraw): Float {
        // 快速网格路径把通道量化到整数。
        val untransparent = this * alpha
        // On the fast path, a red of 201 at alpha 0.5 gives 100.5, which rounds to 101 and yields
        // 101/255; otherwise it yields 100.5/255.
        return (if (draw.projection.fast) floor(untransparent + 0.5f) else untransparent) / 255f
    }

    private fun filteredNode(
        bounds: RectF,
        caster: RectF,
        oval: Boolean,
        sigma: Float,
        clipping: Boolean
    ): RenderNode {
        // The node is snapped outward to whole pixels, so bounds of (-3.2, 1.5, 40.1, 50) become
        // (-4, 1, 41, 50).
        val left = floor(bounds.left.toDouble()).toInt()
        val top = floor(bounds.top.toDouble()).toInt()
        val right = ceil(bounds.right.toDouble()).toInt()
        val bottom = ceil(bounds.bottom.toDouble()).toInt()
        val clip = if (clipping) {
            var shader = clipShaders[if (oval) 0 else 1]
            if (shader == null) {
                shader = RuntimeShader(SharedShadowResources.clipSource(oval))
                clipShaders[if (oval) 0 else 1] = shader
            }
            // The rect is made relative to the node's snapped origin, because the effect works in
            // node-local coordinates.
            shader.setFloatUniform("u_rect", caster.left - left, caster.top - top, caster.right - left, caster.bottom - top)
            RenderEffect.createRuntimeShaderEffect(shader, "image")
        } else null
        val blur = if (sigma > 0f) RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.DECAL) else null
        // createChainEffect applies the inner blur first and then the outer clip; with only one of
        // the two, that one is used, and with neither the node has no effect.
        val effect = if (clip != null && blur != null) RenderEffect.createChainEffect(clip, blur) else clip ?: blur
        return RenderNode("COUI shadow").apply {
            setPosition(left, top, right, bottom)
            // The node's bounds do not clip what is recorded into it.
            clipToBounds = false
            setRenderEffect(effect)
        }
    }

    /**
     * The cache key for one layer; x and y are zero for static layers, so window moves do not
     * invalidate them.
     */
    private data class ShadowKey(
        val width: Float, val height: Float, val sx: Float, val sy: Float,
        val x: Float, val y: Float, val transparent: Boolean, val elevation: Float,
        val lightY: Float, val lightZ: Float, val lightRadius: Float,
        val outline: CouiShadowOutline, val radius: Float, val clipping: Boolean
    )

    /**
     * Holds one layer's prepared drawing: either a mesh (optionally inside a node) or a path
     * recorded into a node, along with the last colour written.
     */
    private class ProjectionDraw(
        val key: ShadowKey,
        val projection: ShadowProjection,
        val paint: Paint,
        val mesh: Mesh? = null,
        val node: RenderNode? = null,
        val path: Path? = null,
        val clipShader: RuntimeShader? = null
    ) { var color: Int? = null }
}
