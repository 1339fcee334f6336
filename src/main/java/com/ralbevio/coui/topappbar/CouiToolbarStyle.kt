/*
 * Carries top-bar style values from a component entry point to leaf composables through a static
 * composition local. Material, shadow and contour are functions of the capsule flag, so each
 * leaf chooses its variant when it reads them. Because the local is static, providing a new value
 * recomposes the whole provided subtree, not only the readers.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow

/**
 * 顶部栏样式包——一组样式值，经 [LocalCouiToolbarStyle] 下发上下文，供叶子消费。
 */
data class CouiToolbarStyle(
    /** 明暗标志。 */
    val dark: Boolean,
    /** 圆形形状。 */
    val circleShape: Shape,
    /** 胶囊形状。 */
    val capsuleShape: Shape,
    /** 材质，按布尔参数取值。 */
    val material: (capsule: Boolean) -> CouiFloatingMaterial,
    /** 阴影；参数含义同 [material]。 */
    val shadow: (capsule: Boolean) -> CouiFloatingShadow,
    /** 文字 / 图标内容色。 */
    val contentColor: Color,
    /** 文字排版。 */
    val textStyle: TextStyle,
    /** 输入光标色。 */
    val cursorColor: Color,
    /** 轮廓光晕开关。 */
    val contourGlowEnabled: Boolean,
    /** 轮廓样式；参数含义同 [material]。 */
    val contourStyle: ((capsule: Boolean) -> CouiContourStyle)? = null,
)

/**
 * 顶部栏样式包的上下文 key。必须由组件入口提供；
 * 缺省即入口漏传的明确编程错误，不设静默组件内建回退。
 */
val LocalCouiToolbarStyle = staticCompositionLocalOf<CouiToolbarStyle> {
    /**
     * A read with no provider throws IllegalStateException during composition.
     */
    error("顶栏样式必须由组件入口提供")
}
