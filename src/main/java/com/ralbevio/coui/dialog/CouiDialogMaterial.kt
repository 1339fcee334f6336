/*
 * Carries the blur and blend parameters for the dialog background. The initializer rejects
 * negative blur levels and levels from 1 to 9.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.ralbevio.coui.effect.CouiMaterialBlendMode

/**
 * 对话框背景材质效果参数。
 *
 * @param mix 材质混合遮罩颜色。
 * @param blend 材质增强叠加颜色。
 * @param blurRadius 窗口模糊等级，为 0 或至少 10。
 * @param blendMode 材质增强与模糊内容的混合模式。
 */
@Immutable
data class CouiDialogMaterial(
    val mix: Color,
    val blend: Color,
    val blurRadius: Int = 200,
    val blendMode: CouiMaterialBlendMode = CouiMaterialBlendMode.Overlay,
) {
    init {
        // For example, 0 and 10 are accepted, while 5 or -1 throws IllegalArgumentException.
        require(blurRadius == 0 || blurRadius >= 10) { "模糊等级必须为 0 或至少 10" }
    }
}
