/*
 * Checks the shadow options, then appends a ShadowElement that draws the COUI-style shadow.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Compose 修饰语，绘制 COUI 风格的投影。
 * @param style 阴影配置。
 * @param outline 投影轮廓。
 * @param radius 投影圆角的显式覆盖，必须是有限的非负值。
 * @param clipping 是否反向裁剪阴影；普通圆角轮廓尚不支持。
 */
@Composable
fun Modifier.couiShadow(
    style: CouiShadowStyle = CouiShadowDefaults.menu(),
    outline: CouiShadowOutline = CouiShadowOutline.RoundRect,
    radius: Dp? = null,
    clipping: Boolean = outline != CouiShadowOutline.RoundRect,
): Modifier {
    // A radius of zero is allowed, while an infinite or negative radius fails.
    require(radius == null || radius.value.isFinite() && radius.value >= 0f) { "投影圆角必须是有限的非负值" }
    // Clipping defaults to on for Oval and SmoothCapsule; requesting it for RoundRect fails.
    require(!clipping || outline != CouiShadowOutline.RoundRect) {
        "普通圆角投影尚未提供 inverse clip"
    }
    return then(ShadowElement(style, outline, radius, clipping))
}
