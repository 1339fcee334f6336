/*
 * Builds a popup menu: Menu resolves the effective style and decides whether the glass renderer
 * can run. It then hands everything to CouiMenuContent inside composition locals that carry the
 * style and an optional spotlight diagnostic callback. CouiMenuDivider reads that style local for
 * its line color.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.effect.SpotlightDiagnostic

private val CouiMenuItemStateHorizontalInset = 8.dp
private val CouiMenuItemContentHorizontalPadding = 12.dp
private val CouiMenuDividerThickness = 1.dp
/**
 * The height is twice the gap minus the item state's vertical inset, plus the line thickness, so a
 * line drawn at mid-height has equal space above and below.
 */
private val CouiMenuDividerHeight =
    (CouiMenuDividerGap - CouiMenuItemStateVerticalInset) * 2f + CouiMenuDividerThickness
private val CouiMenuDividerProjectionAlpha = 0.60f

@Composable
private fun CouiMenuDivider() {
    val color = LocalCouiMenuStyle.current.colors.outlineVariant
    // The projection alpha scales the outline's own alpha instead of replacing it, so a 0.5-alpha
    // outline becomes 0.3.
    val dividerColor = color.copy(alpha = CouiMenuDividerProjectionAlpha * color.alpha)
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(CouiMenuDividerHeight)
            .drawBehind {
                // Line is inset so it lines up with the item content
                val horizontalInset = (CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding).toPx()
                // With 8dp plus 12dp, the line stops 20dp short of each edge, and it sits at half
                // the spacer height.
                val y = size.height / 2f
                drawLine(
                    color = dividerColor,
                    start = Offset(horizontalInset, y),
                    end = Offset(size.width - horizontalInset, y),
                    strokeWidth = CouiMenuDividerThickness.toPx()
                )
            }
    )
}

@Composable
fun <T> Menu(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<CouiMenuItem<T>>,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    style: CouiMenuStyle = CouiMenuDefaults.style(),
    offset: DpOffset = DpOffset.Zero,
    properties: PopupProperties = PopupProperties(focusable = true),
    anchor: CouiMenuAnchor? = null,
    headerText: String? = null,
    headerTextAlign: TextAlign = TextAlign.Center,
    themeTint: Color = style.themeTint,
    onSpotlightDiagnostic: ((SpotlightDiagnostic) -> Unit)? = null
) {
    // The style is copied only when the tint actually differs, so the caller's instance is kept
    // when no override is given.
    val effectiveStyle = if (themeTint == style.themeTint) style else style.copy(themeTint = themeTint)
    // Color.Unspecified or a tint with alpha 0f both give false here.
    val glassRendererReady = effectiveStyle.themeTint != Color.Unspecified && effectiveStyle.themeTint.alpha > 0f
    CompositionLocalProvider(
        LocalCouiMenuStyle provides effectiveStyle,
        LocalCouiMenuDiagnostic provides onSpotlightDiagnostic
    ) {
        // Arguments are positional, so their order must match CouiMenuContent's parameter list.
        CouiMenuContent(
            expanded, onDismissRequest, items, onItemClick,
            modifier, offset, properties, anchor, headerText, headerTextAlign,
            glassRendererReady
        )
    }
}
