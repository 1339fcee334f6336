/*
 * Caches the capsule thumb outline as an Android Path and rebuilds it only when the size differs
 * from the previous call.
 */
package com.ralbevio.coui.switch_

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.ralbevio.coui.shape.CouiCapsuleShape

/** Reuses the thumb path whenever the measured size is unchanged. */
internal class ThumbOutlineCache {
    private var previousSize: Size = Size.Zero
    private var cachedPath: android.graphics.Path = android.graphics.Path()

    fun path(size: Size, direction: LayoutDirection, density: Density): android.graphics.Path {
        // Only size is compared, so a new direction or density at the same size returns the old
        // path; a first call with Size.Zero returns the empty initial path.
        if (size != previousSize) {
            previousSize = size
            val outline = CouiCapsuleShape.createOutline(size, direction, density)
            // The cast requires the capsule shape to yield a Generic outline; any other kind
            // throws.
            cachedPath = (outline as Outline.Generic).path.asAndroidPath()
        }
        return cachedPath
    }
}
