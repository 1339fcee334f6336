package com.ralbevio.coui.topappbar

import androidx.compose.ui.graphics.Color

/**
 * TopAppBar 颜色配置数据类。
 */
data class CouiTopAppBarColors(
    val backgroundColor: Color,
    val titleColor: Color,
    val navigationIconColor: Color,
    val actionIconColor: Color,
)
