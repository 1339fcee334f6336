/*
 * Pairs a blur graphics layer with its x and y scales.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.layer.GraphicsLayer

class PreparedKawaseBlur(
    val layer: GraphicsLayer,
    val scaleX: Float,
    val scaleY: Float
)
