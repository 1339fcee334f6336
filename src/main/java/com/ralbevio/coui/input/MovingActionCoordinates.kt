/*
 * Plain mutable box for layout coordinates; writing to it triggers no recomposition.
 */
package com.ralbevio.coui.input

import androidx.compose.ui.layout.LayoutCoordinates

internal class MovingActionCoordinates {
    var value: LayoutCoordinates? = null
}
