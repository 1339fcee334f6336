/*
 * Drives the search bar's expand and collapse motion with four springs: width, cancel label, page
 * and results. updateTarget flips expanded and starts all four toward 1000 or 0. The getters
 * divide by 1000 to give 0..1 progress. running stays true until every spring reports it has
 * finished, and dispose snaps the springs to the current target.
 */
package com.ralbevio.coui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ralbevio.coui.motion.CouiSpring

import kotlin.math.pow

/** Animation state owner for [CouiSearchBar]. The springs run on a 0..1000 scale. */
class CouiSearchBarState internal constructor(
    expanded: Boolean,
) {
    /**
     * All four springs start at rest, at the end that matches the initial expanded flag.
     */
    private val width = CouiSpring(if (expanded) 1000f else 0f, 0.001f)
    private val cancel = CouiSpring(if (expanded) 1000f else 0f, 0.001f)
    private val page = CouiSpring(if (expanded) 1000f else 0f, 0.001f)
    private val results = CouiSpring(if (expanded) 1000f else 0f, 0.001f)
    var expanded by mutableStateOf(expanded)
        private set
    internal var running by mutableStateOf(false)

    /**
     * This value is not clamped, so spring overshoot can carry it outside 0..1. Only resultsAlpha
     * and contentAlpha are clamped.
     */
    internal val widthProgress: Float
        get() = width.value / 1000f

    internal val cancelProgress: Float
        get() = cancel.value / 1000f

    internal val pageProgress: Float
        get() = page.value / 1000f

    /** Alpha of the results layer, clamped to 0..1. */
    val resultsAlpha: Float
        get() = (results.value / 1000f).coerceIn(0f, 1f)

    /**
     * When collapsing, expanded is already false, so running and widthProgress keep the bar active
     * until the motion ends.
     */
    val active: Boolean
        get() = expanded || running || widthProgress > 0f

    val contentAlpha: Float
        get() {
            val raw = (1f - pageProgress).coerceIn(0f, 1f)

            // On expand the fade is cubed: pageProgress 0.5 gives 0.5³ = 0.125, so content fades
            // out faster. On collapse the fade is linear.
            return if (expanded) raw.pow(3) else raw
        }

    internal fun updateTarget(target: Boolean) {
        // This is called after every composition, so the guard stops the springs from restarting
        // when the flag has not changed.
        if (expanded == target) return

        expanded = target
        // Set before any spring moves, so active is true at once.
        running = true

        val value = if (target) 1000f else 0f

        width.animateTo(
            value,
            0.5f,
            0.25f,
            onEnd = ::updateRunning,
        )

        cancel.animateTo(
            value,
            0.5f,
            0.25f,
            onEnd = ::updateRunning,
        )

        page.animateTo(
            value,
            0.35f,
            onEnd = ::updateRunning,
        )

        // Results move with 0.35 when expanding and with 0.1 when collapsing, unlike the other
        // three springs.
        results.animateTo(
            value,
            if (target) 0.35f else 0.1f,
            onEnd = ::updateRunning,
        )
    }

    /**
     * Ends any motion in progress by snapping every spring to the current target, so the state is
     * left at rest.
     */
    internal fun dispose() {
        val value = if (expanded) 1000f else 0f
        width.snapTo(value)
        cancel.snapTo(value)
        page.snapTo(value)
        results.snapTo(value)
        running = false
    }

    /**
     * Each spring calls this on finish. It clears running only when none of the four is still
     * running.
     */
    private fun updateRunning() {
        running = width.isRunning || cancel.isRunning || page.isRunning || results.isRunning
    }
}
