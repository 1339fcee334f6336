/*
 * Pairs a list of 2D shadow points with a list of integer indices.
 */
package com.ralbevio.coui.effect

data class OffsetPolygon(
    val points: List<ShadowPoint>,
    val indices: List<Int>
)
