/*
 * Holds the fixed dimensions and look of the sheet and its toolbar, with light and dark variants.
 * Sheet code reads the public sizes directly. The material, color and toolbar builders take a dark
 * flag, so one theme switch changes every derived look at once.
 */
package com.ralbevio.coui.sheet

import android.graphics.BlendMode

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.dialog.CouiDialogColors
import com.ralbevio.coui.dialog.CouiDialogDefaults
import com.ralbevio.coui.dialog.CouiDialogMaterial
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiMaterialBlendMode

object CouiSheetDefaults {
    val cornerRadius: Dp = 45f.dp
    val maxWidth: Dp = 540f.dp
    val topSpacing: Dp = 40f.dp
    val handleHeight: Dp = 16f.dp
    val bottomPadding: Dp = 60f.dp

    /**
     * These limits and toolbar title spacings are internal to the sheet package, while the other
     * sizes are public for callers to read.
     */
    internal val maxHeight: Dp = 2000f.dp
    internal val toolbarTitleGap: Dp = 4f.dp
    internal val toolbarTitleVerticalPadding: Dp = 12f.dp
    internal val toolbarTitleMinHeight: Dp = 26f.dp

    val toolbarTopSpacing: Dp = 11f.dp
    val toolbarHeight: Dp = 50f.dp
    val toolbarHorizontalPadding: Dp = 16f.dp

    const val edgeWeight: Float = 3f

    /**
     * Dark mode uses a translucent grey with Overlay blending. Light mode uses a paler grey with
     * ColorDodge blending. Both use the same integer parameter of 400.
     */
    fun material(dark: Boolean): CouiDialogMaterial = CouiDialogMaterial(
        Color(if (dark) 0xA4515151 else 0xDCC8C8C8),
        Color(if (dark) 0xB30F0F0F else 0x376E6E6E),
        400,
        if (dark) CouiMaterialBlendMode.Overlay else CouiMaterialBlendMode.ColorDodge
    )

    /**
     * Starts from the dialog colors for the same theme and replaces only the first copy parameter
     * with an opaque sheet background, dark grey or white.
     */
    fun colors(dark: Boolean): CouiDialogColors =
        CouiDialogDefaults.colors(dark).copy(Color(if (dark) 0xFF383838 else 0xFFFFFFFF))

    /**
     * Dark mode draws the edge line thinner and fainter, at 2dp and 0.15 alpha, than light mode,
     * at 4dp and 0.8 alpha.
     */
    internal fun lineAlpha(dark: Boolean): Float = if (dark) 0.15f else 0.8f
    internal fun lineWidth(dark: Boolean): Dp = (if (dark) 2f else 4f).dp
    internal fun innerGlowAlpha(dark: Boolean): Float = if (dark) 0.10f else 0.40f

    /**
     * The capsule flag only switches the shape code between 1 and 2. The edge is transparent with
     * SRC_OVER blending, and the edge scale and strength change with the theme.
     */
    fun toolbarMaterial(dark: Boolean, capsule: Boolean): CouiFloatingMaterial = CouiFloatingMaterial(
        firstColor = Color(if (dark) 0xBF333333 else 0x99F0F0F0),
        firstBlendMode = BlendMode.SRC_OVER,
        secondColor = Color.Transparent,
        edgeAlpha = if (dark) 0.15f else 0.8f,
        innerGlowAlpha = if (dark) 0.01f else 0.1f,
        secondBlendMode = BlendMode.SRC_OVER,
        strokeType = if (capsule) 1 else 2,
        edgeWidthDp = 1.8f,
        innerGlowScale = 1f
    )
}
