/*
 * Side navigation defaults: the scrim and divider, the rule that docks the drawer (a layout at
 * least 840 dp wide, or 600 dp in a parent/child flow), and the drawer's width in each mode.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

object SideNavigationBarDefaults {
    val maskColor: Color = Color(0x33000000)
    val dividerThickness: Dp = 0.5.dp
    const val AnimationDurationMillis = 300
    private val DockedMinWidth = 840.dp
    private val DockedMinWidthParentChild = 600.dp
    private val DockedDrawerWidth = 280.dp
    private val OverlayDrawerMaxWidth = 320.dp

    @Suppress("UNUSED_PARAMETER")
    fun drawerMode(width: Dp, height: Dp, isParentAndChildHierarchy: Boolean): SideNavigationBarMode =
        if (width >= DockedMinWidth || isParentAndChildHierarchy && width >= DockedMinWidthParentChild) {
            SideNavigationBarMode.Docked
        } else {
            SideNavigationBarMode.Overlay
        }

    @Suppress("UNUSED_PARAMETER")
    fun drawerWidth(width: Dp, height: Dp, mode: SideNavigationBarMode): Dp =
        if (mode == SideNavigationBarMode.Docked) DockedDrawerWidth else min(width * 0.8f, OverlayDrawerMaxWidth)
}
