/*
 * Supplies snackbar defaults: fixed corner radii, padding and icon size, a medium-weight body text
 * style, a remembered color holder, and a maximum width taken from the window size through the
 * layout grid. The composable helpers read composition locals and theme values, so they must be
 * called during composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

/**
 * Default values and helpers for the snackbar.
 */
internal object SnackbarDefaults {

    val cornerRadius = 16.dp
    val singleLineCornerRadius = Dp.Unspecified

    /**
     * Width of six layout grid columns for the current window, or [Dp.Unspecified]
     * while the window size is not yet known.
     */
    @Composable
    fun maxWidth(): Dp {
        val windowInfo = LocalWindowInfo.current
        val density = LocalDensity.current
        // Keyed on container size and density, so the grid width is recomputed only when one of
        // them changes.
        return remember(windowInfo.containerSize, density) {
            val widthPx = windowInfo.containerSize.width
            val heightPx = windowInfo.containerSize.height
            // A zero width or height, as before the window is measured, gives Unspecified instead
            // of passing zero sizes to the grid.
            if (widthPx > 0 && heightPx > 0) {
                // Pixels become dp through the current density; for example, 1080 px at density
                // 2.75 is about 392.7 dp.
                with(density) {
                    COUILayoutGrid.gridWidth(
                        6,
                        widthPx.toDp(),
                        heightPx.toDp()
                    )
                }
            } else {
                Dp.Unspecified
            }
        }
    }

    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.bodyM.copy(
        fontWeight = FontWeight.Medium
    )

    /**
     * The result is remembered against all four colors, so recompositions with unchanged colors
     * return the same instance.
     */
    @Composable
    fun snackbarColors(
        containerColor: Color = COUITheme.colorScheme.backgroundTop,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        actionContentColor: Color = COUITheme.colorScheme.primaryTextOnPopup,
        dismissActionContentColor: Color = COUITheme.colorScheme.labelTertiary
    ): SnackbarColors = remember(
        containerColor, contentColor, actionContentColor, dismissActionContentColor
    ) {
        SnackbarColors(
            containerColor = containerColor,
            contentColor = contentColor,
            actionContentColor = actionContentColor,
            dismissActionContentColor = dismissActionContentColor
        )
    }

    /**
     * This is 16 dp on the left and right and 10 dp on the top and bottom.
     */
    val insideMargin = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    val iconSize = 30.dp
}
