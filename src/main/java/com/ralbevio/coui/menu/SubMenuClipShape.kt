/*
 * Builds a clip outline that grows as progress goes from 0 to 1. The base shape is laid out at a
 * height between layout.clipHeight and the full height and is pushed down by layout.padding, which
 * shrinks to zero.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class SubMenuClipShape(
    private val base: Shape,
    private val layout: SubMenuLayout,
    private val progress: Float
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val eased = 1f - progress
        val padding = layout.padding * eased
        // At progress 0.5 with clipHeight 40 and height 200, the height is 120.
        val growHeight = layout.clipHeight + (size.height - layout.clipHeight) * progress
        val outline = base.createOutline(
            Size(size.width, growHeight.coerceAtLeast(0f)),
            layoutDirection,
            density
        )
        val path = Path()
        // Every outline kind becomes a path, so the same vertical offset applies to all.
        when (outline) {
            is Outline.Generic -> path.addPath(outline.path, Offset(0f, padding))
            is Outline.Rounded -> {
                val roundPath = Path().apply { addRoundRect(outline.roundRect) }
                path.addPath(roundPath, Offset(0f, padding))
            }
            is Outline.Rectangle -> {
                path.addRect(outline.rect.translate(Offset(0f, padding)))
            }
        }
        return Outline.Generic(path)
    }
}
