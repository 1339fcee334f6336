/*
 * Draws one project drawable scaled and rotated about the centre of the given box, with an alpha
 * from 0 to 1. The canvas transform is restored afterwards.
 */
package com.ralbevio.coui.switch_

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.ralbevio.coui.R
import kotlin.ranges.coerceIn

/** 加载状态中央图标，只使用项目内资源绘制。 */
internal class CouiSwitchLoadingGlyph(resources: Resources) {
    /**
     * mutate keeps alpha changes from reaching other users of this drawable, and a missing
     * resource throws at construction.
     */
    private val drawable: Drawable = requireNotNull(
        ResourcesCompat.getDrawable(resources, R.drawable.coui_switch_loading, null),
    ).mutate()

    fun draw(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        scale: Float,
        alpha: Float,
        rotation: Float,
    ) {
        val centerX = (left + right) / 2f
        val centerY = (top + bottom) / 2f
        val restore = canvas.save()
        canvas.scale(scale, scale, centerX, centerY)
        canvas.rotate(rotation, centerX, centerY)
        drawable.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        // Example: an alpha of 0.5 gives 127.
        drawable.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
        drawable.draw(canvas)
        canvas.restoreToCount(restore)
    }
}
