/*
 * Remembers a CouiMenuEdge built from the theme mode, corner radius, colours, tint and the ambient
 * contour-glow flag, and rebuilds it whenever any of these change. Dark mode selects the Dark edge
 * style and passes different numeric arguments than light mode.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.ralbevio.coui.effect.CouiEdge
import com.ralbevio.coui.effect.CouiEdgeStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled

@Composable
internal fun rememberCouiMenuEdge(
    dark: Boolean,
    radiusPx: Float,
    cornerWeight: Float,
    mix: Color,
    blend: Color,
    themeTint: Color,
): CouiMenuEdge {
  // This flag is read during composition so that a change in the provided value becomes one of the
  // remember keys.
  val contourEnabled = LocalCouiContourGlowEnabled.current

  return remember(
    dark,
    radiusPx,
    cornerWeight,
    mix,
    blend,
    contourEnabled,
    themeTint,
  ) {
    CouiMenuEdge(
      edge = CouiEdge(
        if (dark) CouiEdgeStyle.Dark else CouiEdgeStyle.Light,
        radiusPx,
        cornerWeight,
        mix,
        blend,
        (if (dark) 0.1f else 0.9f) * 0.6f,
        contourEnabled,
        if (dark) 0.6f else 0.66f,
        themeTint,
      ),
    )
  }
}
