/*
 * Connects a RippleDrawable to Compose. Each invalidation bumps an int state that readers observe
 * to redraw. Animation frames run on the given handler and are posted with the ripple as their
 * token.
 */
package com.ralbevio.coui.effect

import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler

import androidx.compose.runtime.MutableIntState

internal class ToolbarRippleCallback(
    private val drawableInvalidation: MutableIntState,
    private val handler: Handler,
    private val ripple: RippleDrawable,
) : Drawable.Callback {
    override fun invalidateDrawable(who: Drawable) {
        drawableInvalidation.intValue += 1
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // Removing before posting keeps at most one pending post per runnable when the drawable
        // reschedules it.
        handler.removeCallbacks(what, ripple)
        handler.postAtTime(what, ripple, `when`)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        handler.removeCallbacks(what, ripple)
    }
}
