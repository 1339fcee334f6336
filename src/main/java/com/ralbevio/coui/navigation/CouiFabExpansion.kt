/*
 * Drives the spring-animated show and hide of the navigation FAB, which slides sideways towards a
 * menu edge and shrinks to half size when hidden. updateTarget starts the springs, and their
 * update listeners write translationX and scale into Compose state that surface reads. The flags
 * present, interactive and touchMotionEnabled switch at different moments, so hidden FAB content
 * stays drawn until the slide ends. dispose cancels both springs and must be called when the owner
 * goes away. The top-level helpers compute the slide offset, scaled bounds, menu overlap and fade,
 * and the item a released gesture navigates to.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.ralbevio.coui.effect.CouiFloatingSurface

/** Spring expansion and collapse state for the navigation FAB. */
internal class CouiFabExpansion(initialVisible: Boolean) {
    /**
     * Last requested visibility; unlike present it flips as soon as a new target arrives.
     */
    private var active = initialVisible

    var present by mutableStateOf(initialVisible)
        private set

    var interactive by mutableStateOf(initialVisible)
        private set

    var touchMotionEnabled by mutableStateOf(initialVisible)
        private set

    private var translationX by mutableFloatStateOf(0f)
    private var scale by mutableFloatStateOf(if (initialVisible) 1f else 0.5f)
    private var hiddenTranslation = 0f
    private var layout: Pair<Rect, Rect>? = null
    private var translationAnimation = newTranslationAnimation()
    private var scaleAnimation = newScaleAnimation()

    /** Updates the expansion target; a new layout snaps to it, otherwise the springs animate towards it. */
    fun updateTarget(visible: Boolean, menu: Rect, fab: Rect, collapseToLeft: Boolean) {
        // Empty or zero-size rectangles are ignored, so all state stays as it was.
        if (menu.width <= 0f || menu.height <= 0f || fab.width <= 0f || fab.height <= 0f) return
        val nextLayout = menu to fab
        hiddenTranslation = couiFabHiddenTranslation(menu, fab, collapseToLeft)
        // A changed layout cancels and rebuilds both springs and snaps to the target, so no
        // velocity from the old geometry carries over.
        if (layout != nextLayout) {
            layout = nextLayout
            active = visible
            dispose()
            translationAnimation = newTranslationAnimation()
            scaleAnimation = newScaleAnimation()
            translationX = if (visible) 0f else hiddenTranslation
            scale = if (visible) 1f else 0.5f
            present = visible
            interactive = visible
            touchMotionEnabled = visible
            return
        }
        // Asking again for the current visibility leaves running springs alone.
        if (active == visible) return

        active = visible
        present = true
        // Showing enables input at once, while hiding only stops touch motion; interactive clears
        // when the scale spring ends.
        if (visible) interactive = true else touchMotionEnabled = false
        // Start values are seeded only when idle, so a reversal mid-flight continues from the
        // current value and velocity.
        if (!translationAnimation.isRunning) translationAnimation.setStartValue(translationX)
        if (!scaleAnimation.isRunning) scaleAnimation.setStartValue(scale * Scale)
        // Scale is animated in units of Scale, so 1.0 becomes 10000 and 0.5 becomes 5000, giving
        // the spring's default one-unit visible change a precision of 1/10000.
        scaleAnimation.animateToFinalPosition(if (visible) Scale else Scale * 0.5f)
        translationAnimation.animateToFinalPosition(if (visible) 0f else hiddenTranslation)
    }

    /** Returns the FAB layer moved and scaled by the current animation state, or a hidden one when not present. */
    fun surface(node: CouiFloatingSurface): CouiFloatingSurface {
        // While hidden the layer keeps its bounds but is transparent and leaves the metaball merge.
        if (!present) return node.copy(alpha = 0f, visible = false)
        val bounds = node.bounds.translate(Offset(translationX, 0f))
        return node.copy(
            bounds = bounds,
            scaleX = node.scaleX * snappedScale(node.bounds.width),
            scaleY = node.scaleY * snappedScale(node.bounds.height),
        )
    }

    fun offsetX(): Float = translationX

    /** Snaps a scaled length to whole pixels. */
    fun snappedScale(size: Float): Float =
        if (size > 0f) Math.round(scale * size) / size else scale

    /** Ends a running collapse once the FAB is fully overlapped by the menu. */
    fun finishCollapseIfOverlapped(ratio: Float) {
        // cancel reports canceled to the end listener, which then skips clearing present, so
        // present is cleared here.
        if (active || !translationAnimation.isRunning || ratio < 1f) return
        translationAnimation.cancel()
        translationAnimation = newTranslationAnimation()
        translationX = hiddenTranslation
        present = false
    }

    fun dispose() {
        translationAnimation.cancel()
        scaleAnimation.cancel()
    }

    private fun newTranslationAnimation(): SpringAnimation =
        SpringAnimation(FloatValueHolder()).apply {
            spring = expansionSpring()
            setMinimumVisibleChange(0.001f)
            addUpdateListener { _, value, _ -> translationX = value }
            // Only a natural finish counts: an expand enables touch motion and a collapse removes
            // the FAB.
            addEndListener { _, canceled, _, _ ->
                if (!canceled) {
                    if (active) {
                        touchMotionEnabled = true
                    } else {
                        present = false
                    }
                }
            }
        }

    private fun newScaleAnimation(): SpringAnimation =
        SpringAnimation(FloatValueHolder()).apply {
            spring = expansionSpring()
            addUpdateListener { _, value, _ -> scale = value / Scale }
            addEndListener { _, canceled, _, _ -> if (!canceled && !active) interactive = false }
        }

    private fun expansionSpring(): SpringForce =
        SpringForce().apply {
            dampingRatio = 0.65f
            stiffness = 130.50717f
        }

    private companion object {
        const val Scale = 10_000f
    }
}

/** Horizontal offset that aligns the FAB with the menu's left or right edge. */
internal fun couiFabHiddenTranslation(menu: Rect, fab: Rect, collapseToLeft: Boolean): Float =
    (if (collapseToLeft) menu.left else menu.right - fab.width) - fab.left

/** Returns the bounds scaled around their center by the surface's scale factors. */
internal fun couiDrawingBounds(surface: CouiFloatingSurface): Rect = with(surface) {
    val scaledWidth = bounds.width * scaleX
    val scaledHeight = bounds.height * scaleY
    return Rect(
        left = bounds.center.x - scaledWidth * 0.5f,
        top = bounds.center.y - scaledHeight * 0.5f,
        right = bounds.center.x + scaledWidth * 0.5f,
        bottom = bounds.center.y + scaledHeight * 0.5f,
    )
}

/** Computes the fraction of the FAB area covered by [menu]. */
internal fun couiFabOverlapRatio(fab: Rect, menu: Rect): Float {
    val area = fab.width * fab.height
    // A FAB with zero area reports no overlap, and a negative intersection size from disjoint
    // rectangles is clamped to zero.
    if (area <= 0f) return 0f
    val overlap = fab.intersect(menu)
    return ((overlap.width.coerceAtLeast(0f) * overlap.height.coerceAtLeast(0f)) / area)
        .coerceIn(0f, 1f)
}

/**
 * Picks the navigation target for a released gesture: a release on another item than the pressed one
 * wins, then a pending target equal to the preview, then a release on the pressed item.
 */
internal fun couiNavigationReleaseTarget(
    preview: Int,
    pending: Int?,
    down: Int?,
    up: Int?,
    cancelled: Boolean,
): Int? =
    when {
        // The order of branches matters. With preview 2, pending 2, down 1 and up 4 the result is
        // 4. With up equal to 1 the result is the pending 2. A cancelled gesture can only return
        // the pending target.
        !cancelled && up != null && (down == null || up != down) && up != preview -> up
        pending != null && pending == preview -> pending
        !cancelled && up != null && down != null && up == down && up != preview -> up
        else -> null
    }

/** Keeps the FAB opaque until half of its area is behind the menu, then fades linearly to zero. */
internal fun couiFabOverlapAlpha(ratio: Float): Float =
    if (ratio > 0.5f) 1f - ((ratio - 0.5f) / 0.5f) else 1f
