/*
 * Paints a slider onto an Android Canvas from a motion state and a color set: an inactive track,
 * an active progress band, optional tick dots, a thumb and a glitter overlay on the band. Track
 * and progress outlines come from the Compose Shape and are turned into cached
 * android.graphics.Path objects, which are rebuilt only when their bounds change. Positions are
 * measured from a fixed 14 dp horizontal padding and are mirrored for right-to-left. The thumb is
 * either a flat circle with a shadow or a textured layer that uses a cached glow bitmap, which
 * dispose() releases; clipTrack relies on the track path left by the last draw.
 */
package com.ralbevio.coui.slider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CouiSliderRenderer(
    private val density: Float,
    private val shape: Shape,
    private val layoutDirection: LayoutDirection,
) {
    /**
     * Shared paint whose color, alpha, shader and shadow are set for each shape, so every step
     * that changes one of these must restore it afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val trackPath = Path()
    private val progressPath = Path()
    /**
     * Last bounds used to build the matching path; updateTrackGeometry compares against them so it
     * can skip rebuilding an outline that has not changed.
     */
    private val trackBounds = RectF()
    private val progressBounds = RectF()
    /**
     * Scratch rect at the origin whose size is handed to the Shape outline.
     */
    private val trackRect = RectF()
    private val outlineDensity = Density(density)
    private val textureRect = RectF()
    private val textureGlowSourceRect = RectF()
    /**
     * Vertical gradient in unit space running from the bottom (y=1) to the top (y=0); the lower
     * fifth keeps 0xE6 white and then fades to 0x8C at the top once the matrix scales it to the
     * thumb diameter.
     */
    private val layerA =
        LinearGradient(
            0f,
            1f,
            0f,
            0f,
            intArrayOf(0xE6FFFFFF.toInt(), 0xE6FFFFFF.toInt(), 0x8CFFFFFF.toInt()),
            floatArrayOf(0.0f, 0.2f, 1.0f),
            Shader.TileMode.CLAMP,
        )
    /**
     * Reused for both the texture and glitter local matrices; each use starts with setScale, which
     * clears earlier values.
     */
    private val matrix = Matrix()

    /**
     * Glow bitmap built on a textured thumb draw and kept until the radius changes or dispose().
     */
    private var layerB: Bitmap? = null
    private var layerBRadius = 0f

    /**
     * Unit gradient along x from transparent to 0xA0 white, stretched across the progress band at
     * draw time.
     */
    private val glitterGradient =
        LinearGradient(
            0f,
            0f,
            1f,
            0f,
            0x00FFFFFF,
            0xA0FFFFFF.toInt(),
            Shader.TileMode.CLAMP,
        )

    fun draw(
        canvas: Canvas,
        height: Float,
        motion: CouiSliderMotion,
        colors: CouiSliderColors,
        enabled: Boolean,
        rtl: Boolean,
        tickCount: Int,
    ) {
        // Truncating before halving puts the center on a whole pixel; a height of 47.6 gives 47
        // and a centerY of 23.
        val fullHeight = height.toInt()
        val centerY = (fullHeight / 2).toFloat()
        val horizontalPadding = 14f * density
        val trackLength = motion.length
        val visualFraction = motion.visualFraction
        // Converts to a left-to-right screen fraction; in RTL, a visualFraction of 0.3 places the
        // thumb at 0.7 of the track.
        val thumbTrackFraction = if (rtl) 1f - visualFraction else visualFraction
        val thumbX = horizontalPadding + trackLength * thumbTrackFraction
        val progressSpread = 10f * density

        // Track is widened by half its height past both ends, so the rounded caps extend beyond
        // the thumb's travel instead of shortening it.
        val backgroundRadius = currentBackgroundHeight(motion) / 2f
        updateTrackGeometry(
            pathTarget = trackPath,
            boundsTarget = trackBounds,
            left = horizontalPadding - backgroundRadius,
            top = centerY - backgroundRadius,
            right = horizontalPadding + trackLength + backgroundRadius,
            bottom = centerY + backgroundRadius,
        )
        paint.color = colors.inactiveTrack.toArgb()
        canvas.drawPath(trackPath, paint)

        // In RTL the active band starts at the right end; min/max order the edges either way, and
        // the 10 dp spread gives the band a fixed 20 dp height and carries it past both endpoints.
        val activeStart = if (rtl) horizontalPadding + trackLength else horizontalPadding
        val activeEnd = thumbX
        updateTrackGeometry(
            pathTarget = progressPath,
            boundsTarget = progressBounds,
            left = min(activeStart, activeEnd) - progressSpread,
            top = centerY - progressSpread,
            right = max(activeStart, activeEnd) + progressSpread,
            bottom = centerY + progressSpread,
        )
        paint.color = colors.activeTrack.toArgb()
        canvas.drawPath(progressPath, paint)

        val thumbRadiusPx = motion.thumbRadius.value * density
        if (tickCount > 0) {
            // tickCount intervals give tickCount+1 dots including both ends; tickCount 4 places
            // dots at 0, 0.25, 0.5, 0.75 and 1.
            repeat(tickCount + 1) { i ->
                val fraction = i.toFloat() / tickCount
                val tickTrackFraction = if (rtl) 1f - fraction else fraction
                val tickX = horizontalPadding + trackLength * tickTrackFraction
                val tickRadius = 3f * density
                // Ticks hidden under the thumb are skipped.
                if (abs(tickX - thumbX) + tickRadius > thumbRadiusPx) {
                    // Compares the unmirrored fraction with visualFraction, so ticks on the
                    // progress side get the active color in both directions.
                    paint.color =
                        if (fraction <= visualFraction) colors.activeTick.toArgb() else colors.inactiveTick.toArgb()
                    canvas.drawCircle(tickX, centerY, tickRadius, paint)
                }
            }
        }

        drawThumb(canvas, thumbX, centerY, thumbRadiusPx, motion, colors, enabled)

        // Exponential ease from the glitter value to an overlay alpha.
        val glitterAlpha =
            (
                (1.0 - exp(-ln(85.0) / 360.0 * motion.glitter.value.coerceAtLeast(0f))) *
                    255
            ).roundToInt()
        // The rate is ln(85)/360, so a glitter value of 360 gives (1 - 1/85) * 255, about 252;
        // values of zero or below give 0 and skip the overlay.
        if (glitterAlpha > 0) {
            // In RTL the origin moves to the right edge and the x scale turns negative, so the
            // gradient always goes from transparent at the active start to bright at the thumb
            // end.
            val translationX = if (rtl) progressBounds.right else progressBounds.left
            glitterGradient.setLocalMatrix(
                matrix.apply {
                    setScale(if (rtl) -progressBounds.width() else progressBounds.width(), 1f)
                    postTranslate(translationX, 0f)
                },
            )
            paint.shader = glitterGradient
            paint.alpha = glitterAlpha.coerceIn(0, 255)
            canvas.drawPath(progressPath, paint)
            // Reset so later fills with the shared paint use plain colors.
            paint.shader = null
            paint.alpha = 255
        }
    }

    /**
     * Clips to the outline from the most recent draw, so it must be called after draw has run.
     */
    fun clipTrack(canvas: Canvas) {
        canvas.clipPath(trackPath)
    }

    /**
     * A later textured draw creates a new glow bitmap.
     */
    fun dispose() {
        layerB?.recycle()
        layerB = null
    }

    /**
     * Height goes from 20 dp to 28 dp as heightFraction rises; only intermediate fractions are
     * rounded to whole pixels, so 0.3 at density 3 gives 67.2, which becomes 67.
     */
    private fun currentBackgroundHeight(motion: CouiSliderMotion): Float {
        val baseHeight = (20f + 8f * motion.heightFraction) * density
        val shouldSnapToDeviceGrid = motion.heightFraction > 0f && motion.heightFraction < 1f
        return if (shouldSnapToDeviceGrid) baseHeight.roundToInt().toFloat() else baseHeight
    }

    private fun updateTrackGeometry(
        pathTarget: Path,
        boundsTarget: RectF,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        if (boundsTarget.left == left &&
            boundsTarget.top == top &&
            boundsTarget.right == right &&
            boundsTarget.bottom == bottom
        ) {
            return
        }

        boundsTarget.set(left, top, right, bottom)
        // The outline is built at the origin with only a width and height, and the resulting path
        // is then moved by left and top.
        trackRect.set(0f, 0f, right - left, bottom - top)
        val outline = shape.createOutline(Size(trackRect.width(), trackRect.height()), layoutDirection, outlineDensity)
        val composePath = androidx.compose.ui.graphics.Path()
        composePath.addOutline(outline)
        // Only Android-backed Compose paths expose internalPath.
        if (composePath !is AndroidPath) {
            throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        }
        pathTarget.set(composePath.internalPath)
        pathTarget.offset(left, top)
    }

    private fun drawThumb(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        radius: Float,
        motion: CouiSliderMotion,
        colors: CouiSliderColors,
        enabled: Boolean,
    ) {
        // Scales texture from 0..100 to an alpha of 0..255, so 40 gives 102.
        val alphaTexture = (motion.texture.value * 2.55f).toInt().coerceIn(0, 255)
        if (enabled && alphaTexture > 0) {
            textureRect.set(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
            )
            // An offscreen layer bounded by the thumb square applies alphaTexture to the gradient
            // and glow together; restoreToCount composites the result.
            val saveCount =
                canvas.saveLayerAlpha(
                    textureRect.left,
                    textureRect.top,
                    textureRect.right,
                    textureRect.bottom,
                    alphaTexture,
                )
            // Maps the gradient's unit height onto the thumb diameter, starting at its top.
            matrix.setScale(1f, radius * 2)
            matrix.postTranslate(textureRect.left, textureRect.top)
            layerA.setLocalMatrix(matrix)

            paint.color = 0xFFFFFFFF.toInt()
            paint.shader = layerA
            canvas.drawRoundRect(textureRect, radius, radius, paint)
            paint.shader = null

            // Created with the current radius and reused until the radius changes.
            var currentLayerB = layerB
            if (currentLayerB == null || layerBRadius != radius) {
                currentLayerB = createLayerB(radius)
                layerB = currentLayerB
                layerBRadius = radius
            }

            // The 12 px margin matches createLayerB's padding, so the bitmap's circle lines up
            // with the thumb.
            textureGlowSourceRect.set(
                textureRect.left - 12f,
                textureRect.top - 12f,
                textureRect.right + 12f,
                textureRect.bottom + 12f,
            )
            canvas.drawBitmap(currentLayerB, null, textureGlowSourceRect, bitmapPaint)

            canvas.restoreToCount(saveCount)

            // Cover circle is drawn after the layer is restored, with its own alpha taken from
            // thumbCover on the same 0..100 scale.
            paint.color = 0xFFFFFFFF.toInt()
            paint.alpha = (motion.thumbCover.value * 2.55f).toInt().coerceIn(0, 255)
            canvas.drawCircle(centerX, centerY, radius, paint)
            paint.alpha = 255
        } else {
            // Flat thumb for the disabled or untextured state; the shadow is cleared afterwards so
            // it does not carry over to later fills.
            paint.color = colors.thumb.toArgb()
            if (enabled) {
                paint.setShadowLayer(
                    4f * density,
                    0f,
                    2f * density,
                    colors.thumbShadow.toArgb(),
                )
            }
            canvas.drawCircle(centerX, centerY, radius, paint)
            paint.clearShadowLayer()
        }
    }

    private fun createLayerB(radius: Float): Bitmap {
        val padding = 12f
        val circleDiameter = radius * 2
        // Side is the diameter plus 12 px on each side, rounded up; a radius of 30.2 gives 85.
        val size = ceil((circleDiameter + padding * 2).toDouble()).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val bmpCanvas = Canvas(bmp)
        val rect = RectF(padding, padding, padding + circleDiameter, padding + circleDiameter)

        val layerBPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x77FFFFFF
            }

        bmpCanvas.drawRoundRect(rect, radius, radius, layerBPaint)

        val clipPath =
            Path().apply {
                addOval(rect, Path.Direction.CCW)
            }
        // Clipping to the oval keeps only the inner half of the stroke's shadow.
        bmpCanvas.clipPath(clipPath)

        // Transparent stroke whose shadow forms an inner glow along the clipped edge.
        layerBPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            color = Color.TRANSPARENT
            setShadowLayer(5f, 0f, 0.4f, 0xFFFFFFFF.toInt())
        }
        bmpCanvas.drawOval(rect, layerBPaint)
        return bmp
    }
}
