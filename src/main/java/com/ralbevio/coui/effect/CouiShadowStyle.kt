/*
 * Holds the shadow and light parameters. Construction throws IllegalArgumentException on invalid
 * values.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class CouiShadowStyle(
    val elevation: Dp,
    val color: Color,
    val lightY: Dp,
    val lightZ: Dp,
    val lightRadius: Dp
) {
    init {
        require(elevation.value.isFinite() && elevation.value >= 0f) { "投影高度必须是有限的非负值" }
        require(lightY.value.isFinite()) { "光源 Y 必须是有限值" }
        // The light must sit strictly above the elevation, so equal values are rejected.
        require(lightZ.value.isFinite() && lightZ > elevation) { "光源 Z 必须是有限值且大于投影高度" }
        require(lightRadius.value.isFinite() && lightRadius.value >= 0f) { "光源半径必须是有限的非负值" }
    }
}
