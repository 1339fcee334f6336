/*
 * Holds the geometry of one shape in a metaball effect. The init block throws
 * IllegalArgumentException when the centre, size or corner radius is non-finite or negative.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * 融合效果中的一个主体形状
 *
 * - [center] 形状中心的位置。
 * - [size] 形状的宽度和高度。
 * - [cornerRadius] 形状的圆角半径。
 */
data class CouiMetaballBody(
    val center: Offset,
    val size: Size,
    val cornerRadius: Float
) {
    init {
        require(center.x.isFinite() && center.y.isFinite()) {
            "融合主体中心必须是有限值"
        }
        // Zero width or height passes, so an empty body is allowed; NaN fails isFinite and is
        // rejected.
        require(size.width.isFinite() && size.height.isFinite() && size.width >= 0f && size.height >= 0f) {
            "融合主体尺寸必须是有限的非负值"
        }
        require(cornerRadius.isFinite() && cornerRadius >= 0f) {
            "融合圆角必须是有限的非负值"
        }
    }
}
