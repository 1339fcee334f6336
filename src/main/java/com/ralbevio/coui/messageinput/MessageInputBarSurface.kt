/*
 * Draws the message input bar's full-width background and places its content above the bottom
 * navigation-bar inset. A backdrop layer fills the box, painting a vertical gradient down to where
 * the remaining inset begins and filling that inset band with the last color. Insets already
 * consumed by ancestors are subtracted and held in a mutable insets object that the draw block
 * reads. The content lambda receives the same remembered backdrop that the background layer is
 * drawn with.
 */
package com.ralbevio.coui.messageinput

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.MutableWindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MessageInputBarSurface(
    modifier: Modifier,
    backdrop: CouiBackdrop,
    colors: List<Color>,
    content: @Composable (CouiBackdrop) -> Unit
) {
    val surfaceWindowInsets = WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
    // The holder is keyed on surfaceWindowInsets, so it is recreated only when that object
    // changes; it holds the full bottom inset until the consumed-insets callback first updates it.
    val contentWindowInsets = remember(surfaceWindowInsets) {
        MutableWindowInsets(surfaceWindowInsets)
    }
    val contentBackdrop = rememberCouiBackdrop(backdrop)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onConsumedWindowInsetsChanged { consumedInsets ->
                contentWindowInsets.insets = surfaceWindowInsets.exclude(consumedInsets)
            }
    ) {
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .couiBackdrop(contentBackdrop)
                .drawWithCache {
                    // Gradient fills the area above the bottom inset; the inset itself gets the last color.
                    val bottomInset = contentWindowInsets.getBottom(this).toFloat()
                        .coerceAtMost(size.height)
                    // Clamping bottomInset to the height above keeps this value at zero or above.
                    val opaqueBottom = size.height - bottomInset
                    val gradientTopPx = CouiMessageInputBarDefaults.surfaceGradientTop.toPx()
                    // With height 100, inset 30 and gradient top 20, the gradient spans 20 to 70
                    // and the solid band spans 70 to 100; a top at or below 70 collapses the
                    // gradient.
                    val topGradientEnd = gradientTopPx.coerceAtMost(opaqueBottom)
                    val gradient = Brush.verticalGradient(colors, topGradientEnd, opaqueBottom)
                    onDrawBehind {
                        // The check skips a zero-height rect when the gradient start is clamped to
                        // opaqueBottom.
                        if (opaqueBottom > topGradientEnd) {
                            drawRect(
                                brush = gradient,
                                topLeft = Offset(0f, topGradientEnd),
                                size = Size(size.width, opaqueBottom - topGradientEnd)
                            )
                        }
                        if (bottomInset > 0) {
                            drawRect(
                                color = colors.last(),
                                topLeft = Offset(0f, opaqueBottom),
                                size = Size(size.width, bottomInset)
                            )
                        }
                    }
                }
        )
        // The padding keeps the content clear of the inset band painted in the last color.
        Box(modifier = Modifier.windowInsetsPadding(surfaceWindowInsets)) {
            content(contentBackdrop)
        }
    }
}
