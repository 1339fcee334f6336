package com.ralbevio.coui.effect

/**
 * Triangle mesh: vertex coordinates and the indices of its triangles.
 */
data class ShadowMeshData(
    val vertices: FloatArray,
    val indices: ShortArray
)
