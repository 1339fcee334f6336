/*
 * Supplies a bring-into-view policy whose distance is zero, so bring-into-view requests leave the
 * scroll position where it is.
 */
package com.ralbevio.coui.scroll

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * [BringIntoViewSpec] that never scrolls content into view: it always returns a zero scroll distance.
 */
@Suppress("DeprecatedCallableAddReplaceWith")
@OptIn(ExperimentalFoundationApi::class)
internal object InputOnlyBringIntoViewSpec : BringIntoViewSpec {
    /**
     * Returns the interface default; this override only satisfies the deprecated member.
     */
    @Deprecated("Animation spec customization is no longer supported.")
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = super.scrollAnimationSpec

    /**
     * offset, size and containerSize are all ignored.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
