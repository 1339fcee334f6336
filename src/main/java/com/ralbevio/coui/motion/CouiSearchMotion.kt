/*
 * Runs a search expand/collapse transition with two springs: one drives a 0..1 progress for the
 * search content, and one drives a toolbar alpha that fades out as search expands. updateTarget
 * retunes both springs for the direction of travel and sends them toward the new end. The search
 * spring's end listener settles progress and clears retained and animationRunning. retained keeps
 * the search content present while it collapses. finishCollapse resets everything once collapse is
 * done, and dispose only cancels the springs. The values are Compose state, so readers recompose
 * on each frame.
 */
package com.ralbevio.coui.motion

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI

@Stable
internal class CouiSearchMotion(
    private val enabled: Boolean,
    private val expandedState: State<Boolean>,
) {
    /**
     * Last target passed to updateTarget. running stays true while expanded differs from it, or
     * while the search spring still moves.
     */
    private var animationTarget = expandedState.value
    private var searchAnimation = newAnimation(isToolbar = false)
    private var toolbarAnimation = newAnimation(isToolbar = true)

    private var retained by mutableStateOf(expandedState.value)
    private var animationRunning by mutableStateOf(false)

    var progress by mutableFloatStateOf(if (expandedState.value) 1f else 0f)
        private set
    var toolbarAlpha by mutableFloatStateOf(if (expandedState.value) 0f else 1f)
        private set

    val expanded: Boolean get() = expandedState.value
    val present: Boolean get() = expanded || retained
    val running: Boolean get() = expanded != animationTarget || animationRunning
    val toolbarScale: Float
        get() {
            // For example, collapsed at alpha 0.5 gives 0.5 + 0.5 * 0.5 = 0.75. Expanded at alpha
            // 0 gives the floor of 0.8.
            val base = if (expanded) 0.8f else 0.5f
            return base + (1f - base) * toolbarAlpha
        }

    /**
     * Shared bounds follow the search spring's tuning while expanded and the toolbar spring's
     * tuning otherwise.
     */
    val actionBoundsTransform = BoundsTransform { _, _ ->
        val animation = if (expanded) searchAnimation.spring else toolbarAnimation.spring
        spring(
            dampingRatio = animation.dampingRatio,
            stiffness = animation.stiffness,
        )
    }

    fun updateTarget(target: Boolean) {
        // A repeated target is ignored. When disabled, the target is recorded but progress and
        // toolbarAlpha keep their values.
        if (animationTarget == target) return
        animationTarget = target
        if (!enabled) return

        // Setting retained here keeps present true through a collapse until the search spring
        // ends.
        retained = true
        animationRunning = true
        searchAnimation.spring.apply {
            setDampingRatio(0.8f)
            setStiffness(searchStiffness(if (target) 0.55f else 0.45f))
        }
        toolbarAnimation.spring.apply {
            // This gives damping 0.7 when expanding and 0.8 when collapsing.
            setDampingRatio(1f - if (target) 0.3f else 0.2f)
            setStiffness(searchStiffness(if (target) 0.4f else 0.5f))
        }

        // The start is seeded only when a spring is idle. A reversal mid-flight then continues
        // from the current position and velocity instead of jumping.
        if (!searchAnimation.isRunning) searchAnimation.setStartValue(progress * 1_000f)
        if (!toolbarAnimation.isRunning) toolbarAnimation.setStartValue((1f - toolbarAlpha) * 1_000f)
        searchAnimation.animateToFinalPosition(if (target) 1_000f else 0f)
        toolbarAnimation.animateToFinalPosition(if (target) 1_000f else 0f)
    }

    /**
     * Does nothing while expanded. It creates fresh springs and restores the collapsed resting
     * values.
     */
    fun finishCollapse() {
        if (expanded) return
        dispose()
        searchAnimation = newAnimation(isToolbar = false)
        toolbarAnimation = newAnimation(isToolbar = true)
        progress = 0f
        toolbarAlpha = 1f
        retained = false
        animationRunning = false
        animationTarget = false
    }

    fun dispose() {
        searchAnimation.cancel()
        toolbarAnimation.cancel()
    }

    // The springs run on a 0..1000 scale; values are normalised back to 0..1.
    private fun newAnimation(isToolbar: Boolean): SpringAnimation {
        return SpringAnimation(FloatValueHolder()).apply {
            setSpring(SpringForce().apply {
                setDampingRatio(0.8f)
                setStiffness(searchStiffness(0.55f))
            })
            setMinimumVisibleChange(0.001f)
            addUpdateListener { _, value, _ ->
                val normalized = value / 1_000f
                if (isToolbar) {
                    toolbarAlpha = (1f - normalized).coerceIn(0f, 1f)
                } else {
                    progress = normalized
                }
            }
            if (!isToolbar) {
                addEndListener { _, canceled, _, _ ->
                    if (!canceled) {
                        progress = if (expanded) 1f else 0f
                        retained = expanded
                        animationRunning = false
                    }
                }
            }
        }
    }
}

// Stiffness of a spring with the given response time.
private fun searchStiffness(response: Float): Float {
    // Uses unit mass, so k = (2π / response)². For example, response 0.5 gives about 12.57 rad/s
    // and a stiffness of about 157.9.
    val angular = 2f * PI / response
    return (angular * angular).toFloat()
}
