/*
 * Gathers fixed dialog sizes, spacing, animation durations and easing curves, plus factories for
 * colors and background material. The colors function picks fixed light or dark values.
 * themeColors starts from those values and swaps in the current COUI scheme for text and surface.
 * bottomPaddingPx turns the bottom margin into pixels and adjusts it for the navigation mode and
 * the navigation bar height.
 */
package com.ralbevio.coui.dialog

import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiMaterialBlendMode
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiTheme

/**
 * 对话框的尺寸、间距、动画和材质默认值。
 */
object CouiDialogDefaults {
    val cornerRadius: Dp = 45.dp
    /**
     * edgeWeight is a const declared further down. It is inlined at compile time, so it already
     * reads 3 here whatever the object's initialization order.
     */
    val shape: Shape = CouiShape(cornerRadius, edgeWeight)
    val maxWidth: Dp = 392.dp
    val maxHeight: Dp = 632.dp
    val landscapeMaxHeight: Dp = 306.dp
    val horizontalMargin: Dp = 16.dp
    val bottomMargin: Dp = 32.dp

    /** 非手势导航且存在导航栏时使用的底边距。 */
    internal val bottomMarginWithNavigationBar: Dp = 60.dp
    val contentPadding: Dp = 24.dp

    val titleTop: Dp = 24.dp
    val titleBottom: Dp = 6.dp
    val messageBottom: Dp = 16.dp
    val messageTopWithoutTitle: Dp = 22.dp
    val messageBottomWithoutTitle: Dp = 4.dp

    val buttonHeight: Dp = 44.dp
    val multilineButtonHeight: Dp = 56.dp
    val buttonHorizontalPadding: Dp = 12.dp
    val buttonEdgePadding: Dp = 16.dp
    val buttonInsidePadding: Dp = 4.dp
    val buttonTopPadding: Dp = 4.dp
    val buttonBottomPadding: Dp = 16.dp

    /**
     * Caps the title height in steps by screen height. For example, 400dp falls in the 300 to 559
     * band and gets 120dp, 600dp gets 160dp, and anything below 300 gets 80dp.
     */
    internal fun titleMaxHeight(screenHeightDp: Int): Dp =
        when {
            screenHeightDp >= 560 -> 160.dp
            screenHeightDp >= 300 -> 120.dp
            else -> 80.dp
        }

    internal fun bottomPaddingPx(
        navigationBarHeight: Int,
        gestureNavigation: Boolean,
        density: Density,
    ): Int {
        val margin = with(density) { bottomMargin.roundToPx() }
        // With gesture navigation, the bar height is taken off the margin so the total gap stays
        // near bottomMargin. With a visible button bar, the bar height is taken off the larger
        // 60dp target instead. Example at density 3, where the margin is 96px: a 48px gesture bar
        // gives 48, and a 126px button bar gives 180 minus 126, which is 54.
        val safePadding =
            when {
                gestureNavigation ->
                    if (navigationBarHeight > 0) {
                        (margin - navigationBarHeight).coerceAtLeast(0)
                    } else {
                        0
                    }

                navigationBarHeight > 0 -> {
                    with(density) { bottomMarginWithNavigationBar.roundToPx() } - navigationBarHeight
                }

                else -> margin
            }
        // A zero or negative result falls back to the plain margin. This happens with gesture
        // navigation and no bar, or with a bar taller than the target. As a result, the padding is
        // never below the margin's pixel value when the result is not positive.
        return if (safePadding > 0) safePadding else margin
    }

    const val edgeWeight: Float = 3f
    const val enterDuration: Int = 250
    const val centerExitDuration: Int = 150

    /**
     * 对话框进入动画使用的缓动曲线。
     */
    internal val enterEasing =
        CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)

    /**
     * 对话框退出动画使用的缓动曲线。
     */
    internal val exitEasing =
        CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)

    /**
     * 根据主题明暗状态创建对话框颜色。
     */
    fun colors(dark: Boolean): CouiDialogColors =
        CouiDialogColors(
            surface = if (dark) Color(0xFF1E1E1E) else Color.White,
            title = if (dark) Color(0xE6FFFFFF) else Color(0xE6000000),
            message = Color(if (dark) 0x8AFFFFFF else 0x8A000000),
            action = if (dark) Color(0xE6FFFFFF) else Color(0xE6000000),
            disabledAction = Color(if (dark) 0x28FFFFFF else 0x42000000),
            destructive = Color(if (dark) 0xFFFF6C61 else 0xFFDB382C),
            dimAmount = if (dark) 0.60f else 0.20f,
        )

    /**
     * 根据当前 COUI 颜色方案创建对话框颜色，并沿用默认的遮罩强度。
     */
    @Composable
    fun themeColors(dark: Boolean = CouiTheme.isDark): CouiDialogColors {
        val colorScheme = CouiTheme.colorSchemeFor(dark)
        // Only surface, title, message and action follow the scheme. disabledAction, destructive
        // and dimAmount keep the fixed values from colors for the same darkness.
        return colors(dark).copy(
            surface = colorScheme.surface,
            title = colorScheme.onSurface,
            message = colorScheme.onSurfaceVariant,
            action = colorScheme.onSurface,
        )
    }

    /**
     * 根据主题明暗状态创建对话框背景材质参数。
     */
    fun material(dark: Boolean): CouiDialogMaterial =
        CouiDialogMaterial(
            mix = Color(if (dark) 0x8C777777 else 0xDC909090),
            blend = if (dark) Color(0xB2292929) else Color(0x509F9F9F),
            blurRadius = 200,
            blendMode = if (dark) CouiMaterialBlendMode.Overlay else CouiMaterialBlendMode.ColorDodge,
        )

    /**
     * 创建主操作按钮颜色。
     */
    fun primaryActionColors(accent: Color): CouiDialogActionColors = DialogButtonDefaults.primaryColors(accent)

    /**
     * This is a getter, so the API level is checked on every access. TIRAMISU corresponds to API
     * 33.
     */
    val isMaterialSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
