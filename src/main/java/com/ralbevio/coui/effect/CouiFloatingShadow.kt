package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

/**
 * @File CouiFloatingShadow
 *
 * 浮动组件阴影效果参数
 *
 * 该类描述浮动表面的阴影与焦散光样式
 *
 * @property elevation 浮动高度
 * @property color 阴影颜色
 * @property lightY 光源的Y位置
 * @property lightZ 光源的Z位置
 * @property lightRadius 光源半径
 * @property causticColor 焦散光颜色
 * @property layout 组件主体的布局矩形区域
 * @property sdf 主体形状的SDF参数
 * @property power 焦散光强度，默认0.6
 * @property powerMix 强度混合系数，默认0.6
 * @property speed 速度，默认18.0
 * @property smoothCorner 是否启用平滑拐角，默认false
 */
data class CouiFloatingShadow(
    val elevation: Float,
    val color: Color,
    val lightY: Float,
    val lightZ: Float,
    val lightRadius: Float,
    val causticColor: Color,
    val layout: Rect,
    val sdf: Float,
    val power: Float = 0.6f,
    val powerMix: Float = 0.6f,
    val speed: Float = 18f,
    val smoothCorner: Boolean = false
)
