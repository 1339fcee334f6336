/*
 * The pieces a SpringChainState is configured with: the spring constants (in Origami units), the
 * per-row share of the stretch, the edge being pulled and the geometry of the scrolling container.
 */
package io.github.dortalor.coui.kmp.effect

enum class SpringChainEdge { Start, End }

/** Reads the scrolling container's current geometry. */
interface SpringChainTarget {
    fun isVertical(): Boolean
    fun isReverseLayout(): Boolean
    fun lastRowIndex(): Int
    fun viewportLength(): Int
}

/** The share of the pulled [distance] that the row [index] steps away from [edge] adds. */
fun interface SpringChainTransCalculator {
    fun getTrans(index: Int, distance: Float, edge: SpringChainEdge): Float
}

object SpringChainDefaults {
    const val mainTension = 40f
    const val mainFriction = 7f
    const val attachmentTension = 48f
    const val attachmentFriction = 8f
    const val maxRows = 32

    /**
     * The row at the edge takes 30 % of the distance and each next row 70 % of the one before, so
     * accumulated rows approach the whole distance far from the edge.
     */
    val transCalculator = SpringChainTransCalculator { index, distance, _ ->
        distance * 0.3f * Math.pow(0.7, index.toDouble()).toFloat()
    }
}
