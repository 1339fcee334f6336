/*
 * Groups an optional mesh with offset, blur, scale and stroke values.
 */
package com.ralbevio.coui.effect

data class ShadowProjection(
    val data: ShadowMeshData?,
    val offset: ShadowPoint,
    val fast: Boolean,
    val blur: Float,
    val scale: Float = 1f,
    val stroke: Float = 0f,
)
