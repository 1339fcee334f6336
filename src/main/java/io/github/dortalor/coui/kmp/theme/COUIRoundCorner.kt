/*
 * Corner radii and squircle weights shared by the components. Above 2 a weight is the exponent of
 * the superellipse corner, giving flatter, smoother (G2) corners as it grows; 2 and below (the
 * circle and the capsule) draw circular arcs. UnspecifiedWeight lets the squircle functions and the
 * edge shader pick the capsule or the G2 weight from the radius and the size.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.unit.dp

object COUIRoundCorner {
    /** Larger than any control, so the shapes clamp it to half the short side: a capsule. */
    val full = 1000.dp
    val M = 12.dp
    const val capsuleWeight = 1f
    const val circularWeight = 2f
    const val defaultG2Weight = 3f
    const val UnspecifiedWeight = 0f

    object Normal {
        val XL = 16.dp
        const val weight = defaultG2Weight
    }

    object Large {
        const val weight = 3.5f
    }
}
