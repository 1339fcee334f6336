package com.ralbevio.coui.effect

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 阴影默认参数。各参数为固定绝对值、不依赖具体控件尺寸。
 */
object CouiShadowDefaults {

    /** 菜单的阴影，深色与浅色模式取不同参数。 */
    fun menu(dark: Boolean = false) = CouiShadowStyle(
        if (dark) 36.dp else 180.dp,
        Color(if (dark) 0x96000000L else 0x30000000L),
        if (dark) (-1500).dp else (-200).dp,
        10000.dp,
        if (dark) 12000.dp else 2000.dp,
    )
}
