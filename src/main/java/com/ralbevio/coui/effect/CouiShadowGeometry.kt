/*
 * Turns a shape's size, device transform and light setup into a shadow mesh, plus the offset and
 * blur used to draw it. floatingShadowGeometry first derives the scales that depend on the light.
 * When isFastShadowGeometry accepts the transform, it builds a closed-form fastShadowMesh.
 * Otherwise it walks the outline through addLine and addConic, which map each local point to
 * device space with clipPoint, project it with projectPoint and feed a ShadowTessellator. The walk
 * shares a mutable current point through a Ref, so segments must be added in outline order before
 * finish and mesh are called.
 */
package com.ralbevio.coui.effect

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Weight used for every conic segment; with the control point at a corner of the bounding box,
 * each segment traces a quarter of an ellipse.
 */
private const val ConicWeight = 0.70710677f

/**
 * Accepts only a positive scale that is the same on both axes within a small tolerance, and for
 * ovals only near-circles; a zero or negative sx is refused.
 */
internal fun isFastShadowGeometry(
    width: Float,
    height: Float,
    sx: Float,
    sy: Float,
    oval: Boolean,
): Boolean {
    return sx > 0.00024414062f &&
        abs(sx - sy) <= 0.00024414062f &&
        (!oval || abs(width - height) <= 0.00024414062f)
}

/**
 * Computes one shadow: spot selects the light-cast shadow, otherwise the ambient one. radius
 * defaults to half the smaller side, which fully rounds the short ends.
 */
internal fun floatingShadowGeometry(
    width: Float,
    height: Float,
    sx: Float,
    sy: Float,
    tx: Float,
    ty: Float,
    elevation: Float,
    lightY: Float,
    lightZ: Float,
    lightRadius: Float,
    transparent: Boolean,
    oval: Boolean,
    spot: Boolean,
    radius: Float = min(width, height) * 0.5f,
    clockwise: Boolean = false,
): ShadowProjection {
    val halfPixelX = sx * width * 0.5f
    // The light is taken as horizontally centred on the shape in device space, so its x equals the
    // shape's centre x.
    val spotLightX = tx + halfPixelX
    val spotLightY = sy * lightY + ty
    val lightZDiff = lightZ - elevation
    // spotScale is lightZ/(lightZ-elevation) clamped to [1,1.95], and ambientScale is
    // elevation/(lightZ-elevation) clamped to [0,0.95]; lightZ 600 and elevation 100 give 1.2 and
    // 0.2, so an unclamped spotScale is 1 + ambientScale.
    val spotScale = (lightZ / lightZDiff).coerceIn(1f, 1.95f)
    val ambientScale = (elevation / lightZDiff).coerceIn(0f, 0.95f)
    // The spot penumbra grows with the light radius; the ambient spread is half the elevation
    // capped at 150, so elevation 100 gives 50.
    val ambientHeight = if (spot) lightRadius * ambientScale else min(elevation * 0.5f, 150f)
    // Grows by 1 for every 128 of elevation and never drops below 1; elevation 100 gives 1.78125.
    val depthScale = max(elevation / 128f, 0f) + 1f

    // The fast path describes the shadow as a rounded rect expanded by the blur in local units,
    // then scales it back to device units by sx and sy.
    if (isFastShadowGeometry(width, height, sx, sy, oval)) {
        // Dividing by sx is valid because the fast check guarantees that sx is positive.
        val blurWidth = ambientHeight / sx
        val originX: Float
        val originY: Float
        val coreWidth: Float
        val coreHeight: Float
        val coreRadius: Float
        val coreBlur: Float
        if (spot) {
            // Shift of the enlarged shadow in local units: the push away from the light plus the
            // extra translation that scaling by spotScale introduces.
            originX = (-ambientScale * spotLightX + spotScale * tx - tx) / sx
            originY = (-ambientScale * spotLightY + spotScale * ty - ty) / sy
            coreWidth = originX + width * spotScale
            coreHeight = originY + height * spotScale
            coreRadius = radius * spotScale
            // A see-through caster needs the core to span its full scaled width; an opaque one
            // only needs to reach past the farthest inner-corner offset.
            coreBlur = if (transparent) {
                blurWidth + coreWidth - originX
            } else {
                val innerRadius = coreRadius - radius
                val center0 = ShadowPoint(originX + innerRadius, originY + innerRadius)
                val center1 = ShadowPoint(coreWidth - width - innerRadius, coreHeight - height - innerRadius)
                val furthestDistSq = max(center0.lengthSquared(), center1.lengthSquared())
                val furthestDist = sqrt(furthestDistSq)
                blurWidth + max(blurWidth, furthestDist + innerRadius)
            }
        } else {
            originX = 0f
            originY = 0f
            coreWidth = width
            coreHeight = height
            coreRadius = radius
            coreBlur = if (transparent) width + blurWidth * 2f else ambientHeight
        }
        // Spot blur is twice the penumbra; ambient blur grows with depthScale.
        val mesh = fastShadowMesh(
            isCircle = oval,
            left = (originX - blurWidth) * sx,
            top = (originY - blurWidth) * sy,
            right = (coreWidth + blurWidth) * sx,
            bottom = (coreHeight + blurWidth) * sy,
            radius = (coreRadius + blurWidth) * sx,
            blur = if (spot) ambientHeight * 2f else ambientHeight * depthScale,
            inset = coreBlur * sx,
        )
        // The blur is baked into the mesh, so no extra blur radius or offset is applied.
        return ShadowProjection(
            data = mesh,
            offset = ShadowPoint(0f, 0f),
            fast = true,
            blur = 0f,
        )
    }

    val halfPixelY = sy * height * 0.5f
    // Device-space centre of the shape.
    val pixelPos = ShadowPoint(spotLightX, halfPixelY + ty)
    // The x part is always zero because spotLightX equals the centre x. The y part shifts the
    // shadow away from the light: ambientScale 0.2 with the light 300 above the centre gives +60.
    val precomputedDir = ShadowPoint(
        (spotLightX - pixelPos.x) * -ambientScale,
        -ambientScale * (spotLightY - pixelPos.y),
    )

    // The shadow escapes the outline when the surface is see-through or the offset leaves the bounds.
    val clipped = transparent ||
        abs(precomputedDir.x) > halfPixelX ||
        abs(precomputedDir.y) > halfPixelY
    // When the shift, scaled by spotScale, stays within the penumbra, a pivot centred on the shape
    // is enough.
    val centerDistOk = !clipped && precomputedDir.length() * spotScale + spotScale < ambientHeight
    // Otherwise spot shadows are built in device space around the light, and finalOffset later
    // cancels the translation.
    val useLightSpace = spot && !clipped && !centerDistOk

    val offsetX = if (useLightSpace) tx else 0f
    val offsetY = if (useLightSpace) ty else 0f
    val pivotX = if (useLightSpace) spotLightX else halfPixelX
    val pivotY = if (useLightSpace) spotLightY else halfPixelY

    val tessellator = ShadowTessellator()
    val current = Ref.ObjectRef<ShadowPoint>()
    val halfHeight = height * 0.5f
    // Start point of the walk; the oval path begins at the left-edge midpoint, and the
    // rounded-rect branches overwrite it.
    current.element = ShadowPoint(0f, halfHeight)
    // Four quarter arcs, each running from one edge midpoint to the next with a bounding-box
    // corner as its control.
    if (oval) {
        val halfWidth = width * 0.5f
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, 0f, halfWidth, 0f)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, 0f, width, halfHeight)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, height, halfWidth, height)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, height, 0f, halfHeight)
    } else if (clockwise) {
        val bottomEdge = height - radius
        current.element = ShadowPoint(0f, bottomEdge)
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, radius)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, 0f, radius, 0f)
        val rightEdge = width - radius
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, rightEdge, 0f)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, 0f, width, radius)
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, bottomEdge)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, height, rightEdge, height)
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, radius, height)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, height, 0f, bottomEdge)
    } else {
        current.element = ShadowPoint(0f, radius)
        val bottomEdge = height - radius
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, bottomEdge)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, height, radius, height)
        val rightEdge = width - radius
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, rightEdge, height)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, height, width, bottomEdge)
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, radius)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, width, 0f, rightEdge, 0f)
        addLine(current, spot, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, radius, 0f)
        addConic(spot, current, tessellator, sx, offsetX, sy, offsetY, spotScale, ambientScale, pivotX, pivotY, 0f, 0f, 0f, radius)
    }
    // Must come after the last segment, because the mesh is built from the closed outline.
    tessellator.finish()

    // The first argument is the penumbra for spot and ambientHeight*(depthScale-1) for ambient,
    // 50*0.78125 = 39.06 at elevation 100. Spot passes the computed clip flag, ambient passes only
    // transparency.
    val triangles = tessellator.mesh(
        if (spot) ambientHeight else ambientHeight * depthScale - ambientHeight,
        ambientHeight,
        if (spot) clipped else transparent,
        spot,
        radius,
    )
    val mesh = if (triangles != null) {
        // Five floats per vertex: x, y, two zeroed slots, alpha.
        val vertexData = FloatArray(triangles.positions.size * 5) { index ->
            val vertex = index / 5
            when (index % 5) {
                0 -> triangles.positions[vertex].x
                1 -> triangles.positions[vertex].y
                // Alpha is divided by 255, so 255 becomes 1.
                4 -> triangles.alpha[vertex].toFloat() / 255f
                else -> 0f
            }
        }
        // Indices are narrowed to 16-bit shorts.
        val indexData = ShortArray(triangles.indices.size) { triangles.indices[it].toShort() }
        ShadowMeshData(vertexData, indexData)
    } else {
        // When the tessellator returns no triangles, the projection carries a null mesh.
        null
    }

    // Ambient shadows are not moved. Light-space meshes already contain tx and ty, so offsetting
    // by their negation cancels them. Otherwise the mesh is moved by the precomputed shift.
    val finalOffset = if (!spot) {
        ShadowPoint(0f, 0f)
    } else if (useLightSpace) {
        ShadowPoint(-tx, -ty)
    } else {
        precomputedDir
    }
    // Ambient blur is half the spread scaled by depthScale, 25*1.78125 = 44.53 for a spread of 50;
    // the last value is half the remainder, (50-44.53)/2 = 2.73.
    return ShadowProjection(
        mesh,
        finalOffset,
        false,
        if (spot) ambientHeight else ambientHeight * 0.5f * depthScale,
        if (spot) spotScale else 1f,
        if (spot) 0f else (ambientHeight - ambientHeight * 0.5f * depthScale) * 0.5f,
    )
}

/**
 * Maps a local point to device space by scaling first, then translating.
 */
private fun clipPoint(
    sx: Float,
    tx: Float,
    sy: Float,
    ty: Float,
    pixelPos: ShadowPoint,
): ShadowPoint {
    return ShadowPoint(
        x = pixelPos.x * sx + tx,
        y = pixelPos.y * sy + ty,
    )
}

/**
 * For spot shadows, x*spotScale - pivot*ambientScale equals x + ambientScale*(x - pivot) while
 * spotScale is unclamped, pushing points away from the pivot: x 100, pivot 50 and scales 1.2 and
 * 0.2 give 110. Ambient points are only mapped to device space.
 */
private fun projectPoint(
    spot: Boolean,
    spotScale: Float,
    ambientScale: Float,
    pivotX: Float,
    pivotY: Float,
    sx: Float,
    offsetX: Float,
    sy: Float,
    offsetY: Float,
    pixelPos: ShadowPoint,
): ShadowPoint {
    val clipped = clipPoint(sx, offsetX, sy, offsetY, pixelPos)
    return if (spot) {
        ShadowPoint(
            x = clipped.x * spotScale - pivotX * ambientScale,
            y = clipped.y * spotScale - ambientScale * pivotY,
        )
    } else {
        clipped
    }
}

/**
 * Moves the shared current point to (x, y). For spot shadows it records the point's unprojected
 * device position as a clip vertex, then it adds the projected point as a line.
 */
private fun addLine(
    current: Ref.ObjectRef<ShadowPoint>,
    spot: Boolean,
    tessellator: ShadowTessellator,
    sx: Float,
    tx: Float,
    sy: Float,
    ty: Float,
    spotScale: Float,
    ambientScale: Float,
    pivotX: Float,
    pivotY: Float,
    x: Float,
    y: Float,
) {
    val next = ShadowPoint(x, y)
    current.element = next
    if (spot) {
        tessellator.addClip(
            clipPoint(
                sx = sx,
                tx = tx,
                sy = sy,
                ty = ty,
                pixelPos = next,
            ),
        )
    }
    tessellator.line(
        projectPoint(
            spot = spot,
            spotScale = spotScale,
            ambientScale = ambientScale,
            pivotX = pivotX,
            pivotY = pivotY,
            sx = sx,
            offsetX = tx,
            sy = sy,
            offsetY = ty,
            pixelPos = next,
        ),
    )
}

/**
 * Adds a conic from the shared current point and then makes end the new current point. For spot
 * shadows, the arc midpoint and the end become clip vertices that approximate the caster outline.
 */
private fun addConic(
    spot: Boolean,
    current: Ref.ObjectRef<ShadowPoint>,
    tessellator: ShadowTessellator,
    sx: Float,
    tx: Float,
    sy: Float,
    ty: Float,
    spotScale: Float,
    ambientScale: Float,
    pivotX: Float,
    pivotY: Float,
    controlX: Float,
    controlY: Float,
    endX: Float,
    endY: Float,
) {
    val source = current.element
    val control = ShadowPoint(controlX, controlY)
    val end = ShadowPoint(endX, endY)
    if (spot) {
        // Midpoint of the weighted conic, used as an extra clip vertex.
        val clipMiddle = (
            clipPoint(sx, tx, sy, ty, source) * 0.25f +
                clipPoint(sx, tx, sy, ty, control) * 0.35355338f +
                clipPoint(sx, tx, sy, ty, end) * 0.25f
            ) * 1.1715728f
        // The factors are half of ConicWeight and 1/(0.5+0.5*ConicWeight), which evaluates the
        // conic at t = 0.5. The source is not added here because the previous segment already
        // added it.
        tessellator.addClip(clipMiddle)
        tessellator.addClip(clipPoint(sx, tx, sy, ty, end))
    }
    tessellator.conic(
        projectPoint(spot, spotScale, ambientScale, pivotX, pivotY, sx, tx, sy, ty, source),
        projectPoint(spot, spotScale, ambientScale, pivotX, pivotY, sx, tx, sy, ty, control),
        projectPoint(spot, spotScale, ambientScale, pivotX, pivotY, sx, tx, sy, ty, end),
        ConicWeight,
    )
    current.element = end
}
