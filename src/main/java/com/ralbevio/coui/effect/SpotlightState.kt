/*
 * Drives a spotlight's visibility, radius and position with three springs. Progress runs from 0 to
 * 10000 and is normalized into the progress state, while x and y chase the target point. press
 * grows the light, release fades it with extra widening, and reaching zero snaps the position and
 * resets; dispose stops the springs and turns later calls into no-ops. Compose state exposes the
 * results for drawing, and onDiagnostic receives press, release and first-draw events.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.pow

internal class SpotlightState(
    private val startRadius: Float,
    private val endRadius: Float,
    private val onDiagnostic: (SpotlightDiagnostic) -> Unit,
) {
    var progress by mutableFloatStateOf(0f)
        private set
    var position by mutableStateOf(Offset.Zero)
        private set
    var radius by mutableFloatStateOf(0f)
        private set

    private var bounds = IntSize.Zero
    private var disposed = false
    private var extinguishing = false
    private var reportNextDraw = false
    // Progress is animated in the range 0..10000 and normalized to 0..1.
    private val progressValue = FloatValueHolder()
    private val positionXValue = FloatValueHolder()
    private val positionYValue = FloatValueHolder()
    private val positionXAnimation = SpringAnimation(positionXValue).apply {
        spring = createSpring(0.35f, 0.15f)
        minimumVisibleChange = 0.0001f
        addUpdateListener { _, value, _ -> position = position.copy(x = value) }
    }
    private val positionYAnimation = SpringAnimation(positionYValue).apply {
        spring = createSpring(0.35f, 0.15f)
        minimumVisibleChange = 0.0001f
        addUpdateListener { _, value, _ -> position = position.copy(y = value) }
    }
    /**
     * Shared with progressAnimation so press and release can retune stiffness before retargeting.
     * Damping 1 means progress never overshoots.
     */
    private val progressSpring = createSpring(0.15f, 0f)
    private val progressAnimation = SpringAnimation(progressValue).apply {
        spring = progressSpring
        minimumVisibleChange = 1f
        addUpdateListener { _, value, _ -> updateProgress(value) }
    }

    fun setSize(size: IntSize) {
        bounds = size
    }

    fun move(target: Offset) {
        if (disposed) return
        // While the light is off, jump straight to the target so the light appears there instead
        // of sliding in. Setting the holders makes the next animation start from that point.
        if (progressValue.value == 0f) {
            positionXValue.value = target.x
            positionYValue.value = target.y
            position = target
            return
        }
        positionXAnimation.animateToFinalPosition(target.x)
        positionYAnimation.animateToFinalPosition(target.y)
    }

    fun press() {
        if (disposed) return
        extinguishing = false
        reportNextDraw = true
        onDiagnostic(SpotlightDiagnostic.Pressed)
        // Restores the press speed, because release leaves the spring at response 0.4: stiffness
        // (2π/0.15)² ≈ 1755 against (2π/0.4)² ≈ 247.
        progressSpring.stiffness = responseToStiffness(0.15f)
        progressAnimation.animateToFinalPosition(10000f)
    }

    fun release() {
        // Releases repeated during one fade are ignored, so Released fires once per fade.
        if (disposed || extinguishing) return
        extinguishing = true
        onDiagnostic(SpotlightDiagnostic.Released(progress))
        progressSpring.stiffness = responseToStiffness(0.4f)
        progressAnimation.animateToFinalPosition(0f)
    }

    fun dispose() {
        disposed = true
        progressAnimation.cancel()
        positionXAnimation.cancel()
        positionYAnimation.cancel()
    }

    fun reportDraw(hardware: Boolean, size: IntSize, progress: Float) {
        if (!reportNextDraw) return
        reportNextDraw = false
        onDiagnostic(SpotlightDiagnostic.FirstDraw(hardware, size, progress))
    }

    private fun updateProgress(value: Float) {
        progress = (value / 10000f).coerceIn(0f, 1f)
        if (value == 0f) {
            radius = 0f
            extinguishing = false
            positionXAnimation.skipToEnd()
            positionYAnimation.skipToEnd()
            return
        }
        // While extinguishing, the radius also grows as progress falls. With start 100 and end
        // 500, progress 0.5 gives 300 on press but 300 + 500 * 2 * 0.5 = 800 on release. At
        // progress 1 both give 500, so the release starts without a jump.
        radius = startRadius + (endRadius - startRadius) * progress +
            if (extinguishing && value > 0f) endRadius * 2f * (1f - progress) else 0f
        // Once the disc lies wholly outside the bounds nothing visible remains, so the spring
        // jumps to its target.
        if (spotLightOutOfBounds()) progressAnimation.skipToEnd()
    }

    private fun spotLightOutOfBounds(): Boolean {
        val centerX = position.x * bounds.width
        val centerY = position.y * bounds.height
        return centerX - radius > bounds.width ||
            centerX + radius < 0f ||
            centerY - radius > bounds.height ||
            centerY + radius < 0f
    }

    private fun createSpring(response: Float, bounce: Float): SpringForce =
        SpringForce().apply {
            stiffness = responseToStiffness(response)
            dampingRatio = 1f - bounce
        }

    private fun responseToStiffness(response: Float): Float =
        (2.0 * PI / response).pow(2).toFloat()
}
