/*
 * Namespace of the library's icons. The glyphs themselves are extension properties on
 * COUIIcons.Basic in icon.basic; each is a placeholder: one solid polygon on a 24 dp grid.
 */
package io.github.dortalor.coui.kmp.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object COUIIcons {
    object Basic
}

/** A 24 dp icon filled with the polygon through [xy] (x, y pairs); callers tint it. */
internal fun polygonIcon(name: String, vararg xy: Float): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
        close()
    }.build()
