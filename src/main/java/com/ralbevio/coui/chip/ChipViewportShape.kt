/*
 * Builds the clip outline from the current layout size. The shadow expansion is converted from dp
 * to pixels with the supplied density.
 */
package com.ralbevio.coui.chip

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 视口裁剪形状：上下各外扩 [ChipShadowExpansion]，为阴影留出空间，水平方向不外扩。
 */
internal object ChipViewportShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val expansion = with(density) { ChipShadowExpansion.toPx() }
        // The top edge goes negative. A 40px-tall viewport with a 6px expansion clips from -6 to
        // 46.
        return Outline.Rectangle(Rect(0f, -expansion, size.width, size.height + expansion))
    }
}
