/*
 * Draws a recorded graphics layer into another node's canvas, so that content captured at one
 * place appears in the right spot elsewhere. The owner sets coordinates to the node that holds the
 * layer, and draw is then called from the target's draw pass. Each call maps the source's space
 * into the target's space and clips the layer to the shape's outline. The matrix and path are
 * reused across calls and reset each time.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

internal class CouiMenuMaterialSource(
    private val layer: GraphicsLayer,
    private val shape: Shape,
) {
    /**
     * neverEqualPolicy makes every assignment notify readers, even when the same coordinates
     * instance is set again after a relayout.
     */
    var coordinates: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())

    private val matrix = Matrix()
    private val path = Path()

    fun draw(scope: DrawScope, target: LayoutCoordinates) {
        val coordinates = coordinates ?: return
        // Nothing is drawn until both nodes are attached and the layer has a non-zero size.
        if (!coordinates.isAttached || !target.isAttached || layer.size == IntSize.Zero) return

        matrix.reset()
        // The matrix takes points from the source's space into the target's space, so the layer
        // lands where the source sits relative to the target.
        target.transformFrom(coordinates, matrix)
        path.reset()
        // The outline is built at the source's own size in its local space, because the clip below
        // is applied after the transform.
        path.addOutline(shape.createOutline(coordinates.size.toSize(), scope.layoutDirection, scope))

        scope.withTransform({ transform(matrix) }) {
            clipPath(path, ClipOp.Intersect) {
                drawLayer(layer)
            }
        }
    }
}
