/*
 * Supplies the outline and color sets for dialog action buttons. The shape picks an outline from
 * each measured size. The two color builders turn dialog colors, dark mode, material mode and an
 * accent into CouiDialogActionColors, one set for secondary buttons and one for primary buttons.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.resolveCouiThemeTint
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.shape.CouiShape

internal object DialogButtonDefaults {
    val shape: Shape = object : Shape {
        private val circle = CouiShape(999.dp, 2f)

        override fun createOutline(
            size: Size,
            layoutDirection: LayoutDirection,
            density: Density,
        ): Outline {
            // A square size, such as 40 by 40, gets the circular CouiShape; any other ratio gets
            // the capsule outline.
            return (if (size.width == size.height) circle else CouiCapsuleShape).createOutline(
                size,
                layoutDirection,
                density,
            )
        }
    }

    fun secondaryColors(
        colors: CouiDialogColors,
        dark: Boolean,
        material: Boolean,
        themeTint: Color,
    ): CouiDialogActionColors {
        // Translucent white overlay in dark mode, translucent black in light; it is always the
        // pressed fill and usually the resting fill too.
        val interactionTint = Color(if (dark) 0x1affffff else 0x14000000)
        return CouiDialogActionColors(
            surface = if (
                material && resolveCouiThemeTint(themeTint).alpha <= 0f
            ) {
                // Reached only in material mode when the resolved theme tint is fully transparent.
                if (dark) Color(0x33ffffff) else Color(0xa6ffffff)
            } else {
                interactionTint
            },
            content = colors.action,
            disabledSurface = interactionTint,
            disabledContent = colors.disabledAction,
        )
    }

    fun primaryColors(accent: Color): CouiDialogActionColors {
        return CouiDialogActionColors(
            surface = accent,
            content = Color.White,
            disabledSurface = accent.copy(alpha = 0.3019608f),
            disabledContent = Color(0x4dffffff),
        )
    }
}
