/*
 * Builds the menu's spotlight effect by pairing a fixed translucent preset with the diffuse
 * override and diagnostic callback read from the menu's composition locals, then hands everything
 * to rememberCouiSpotlight and returns its modifier and draw lambda unchanged. It must run inside
 * a Menu that provides the style, because reading the style outside one throws.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates

import com.ralbevio.coui.effect.SpotlightDiagnostic
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.rememberCouiSpotlight

/**
 * 菜单聚光灯：使用 `TranslucentLarge1` 预设，扩散度与诊断回调取自菜单样式上下文。
 */
@Composable
fun couiMenuSpotlight(
    interactive: Boolean,
    dark: Boolean,
    // 命中点坐标层，透传 rememberCouiSpotlight。
    inputTarget: ((Offset, Boolean) -> LayoutCoordinates?)? = null,
): Pair<Modifier, DrawScope.() -> Unit> {
    val preset = SpotlightPreset.TranslucentLarge1
    // 扩散度覆写，取自菜单样式。
    val diffuse = LocalCouiMenuStyle.current.spotlightDiffuse
    // 诊断回调。调用方未提供 → 默认空实现。
    val diag = LocalCouiMenuDiagnostic.current ?: remember { { _: SpotlightDiagnostic -> } }
    // The diagnostic passed here is never null, because a remembered no-op lambda stands in when
    // none is provided, and remember keeps that lambda the same object across recompositions.
    return rememberCouiSpotlight(
        enabled = interactive,
        preset = preset,
        dark = dark,
        diffuse = diffuse,
        inputTarget = inputTarget,
        diagnostic = diag,
    )
}
