/*
 * Fixed accent palettes for light and dark modes, where the dark set reuses the light grays and
 * cyan and each HOME entry aliases its base accent.
 */
package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

object CouiColor {
    // 日间浅色模式强调色
    object Day {
        val BLUE = Color(0xFF0080FF)
        val GREEN = Color(0xFF00BD13)
        val YELLOW = Color(0xFFFFB200)
        val RED = Color(0xFFEB3B2F)
        val ORANGE = Color(0xFFFF7700)
        val GRAY = Color(0xFF474747)
        val DARK_GRAY = Color(0xFF191919)
        val CYAN_BLUE = Color(0xFF00A1FF)
        /**
         * HOME colors always equal the base accent of the same object.
         */
        val HOME_BLUE = BLUE
        val HOME_GREEN = GREEN
        val HOME_YELLOW = YELLOW
    }

    // 夜间深色模式强调色
    object Night {
        val BLUE = Color(0xFF1A8CFF)
        val GREEN = Color(0xFF24B232)
        val YELLOW = Color(0xFFE5A100)
        val RED = Color(0xFFEB493D)
        val ORANGE = Color(0xFFF08222)
        /**
         * Night has no grays or cyan of its own, so editing Day changes both modes.
         */
        val GRAY = Day.GRAY
        val DARK_GRAY = Day.DARK_GRAY
        val CYAN_BLUE = Day.CYAN_BLUE
        val HOME_BLUE = BLUE
        val HOME_GREEN = GREEN
        val HOME_YELLOW = YELLOW
    }
}
