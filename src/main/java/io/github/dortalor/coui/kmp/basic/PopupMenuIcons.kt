/* The indicators of popup menu rows: the chevron of a row that opens a submenu, and the check of the picked row. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight
import io.github.dortalor.coui.kmp.icon.basic.check

object PopupMenuIcons {
    val expandableIndicator: ImageVector get() = COUIIcons.Basic.ArrowRight
    val check: ImageVector get() = COUIIcons.Basic.check
}
