/*
 * Returns false without vibrating unless enabled and the view is attached to a window.
 */
package com.ralbevio.coui.input

import android.view.View

internal fun View.performCouiHapticFeedback(feedback: CouiHapticFeedback, enabled: Boolean = true): Boolean =
    enabled && isAttachedToWindow && performHapticFeedback(feedback.code)
