/*
 * Supplies the magnifier icon as an ImageVector chosen by the current theme. Both variants are
 * built once, from the same path, and differ only in tint. The getter is composable, so it can
 * read CouiTheme.isDark and switch variant when the theme changes.
 */
package com.ralbevio.coui.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.theme.CouiTheme

/** Search icon: magnifier glyph, tinted black in light theme and white in dark theme. */
object CouiSearchIcon {
    val imageVector: ImageVector
        @Composable
        get() {
            // Reading variants the first time builds both vectors. After that, every call shares
            // the same pair.
            val icons = variants
            return if (CouiTheme.isDark) icons.second else icons.first
        }

    /**
     * Pair order is fixed: first is black for light theme, second is white for dark theme.
     */
    private val variants by lazy { createVector(Color.Black) to createVector(Color.White) }

    /**
     * The path fill is fixed black, and the tint is what sets each variant's final color. The
     * 20-unit viewport matches the 20dp size, so one unit equals 1dp. EvenOdd fill leaves the lens
     * interior hollow.
     */
    private fun createVector(tint: Color): ImageVector = ImageVector.Builder(
        name = "COUI.Search",
        defaultWidth = 20.dp,
        defaultHeight = 20.dp,
        viewportWidth = 20f,
        viewportHeight = 20f,
        tintColor = tint,
        autoMirror = false,
    ).addPath(
        pathData = PathParser()
            .parsePathString("M2.822,8.191C2.822,5.226 5.226,2.822 8.191,2.822C11.156,2.822 13.56,5.226 13.56,8.191C13.56,11.156 11.156,13.56 8.191,13.56C5.226,13.56 2.822,11.156 2.822,8.191ZM8.191,1.422C4.452,1.422 1.422,4.452 1.422,8.191C1.422,11.929 4.452,14.96 8.191,14.96C9.735,14.96 11.159,14.442 12.298,13.571L17.075,18.348C17.426,18.699 17.996,18.699 18.347,18.348C18.699,17.997 18.699,17.427 18.347,17.075L13.571,12.299C14.442,11.16 14.96,9.736 14.96,8.191C14.96,4.452 11.929,1.422 8.191,1.422Z")
            .toNodes(),
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color(0xFF000000)),
        fillAlpha = 1f,
        stroke = null,
        strokeAlpha = 1f,
        strokeLineWidth = 0f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
    ).build()
}
