/*
 * Wraps a text field in a Compose decoration that enforces a minimum height and overlays a one-off
 * hint while the field is empty. The field is laid out in a padded, full-width box, and the hint
 * is drawn as a sibling on top of it, centred vertically at the start edge.
 */
package com.ralbevio.coui.messageinput

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

/**
 * 自定义装饰器：在输入框内部绘制占位提示文本。
 *
 * 占位文本仅在输入字符数为 0 且传入 [placeholder] 非空时绘制，
 * 样式与布局位置（靠左垂直居中）由 Compose 自行实现。
 */
private class PlaceholderDecorator(
    private val textPadding: Dp,
    private val state: TextFieldState,
    private val placeholder: String,
    private val resolvedPlaceholderStyle: TextStyle,
    private val placeholderOverflow: TextOverflow,
    private val placeholderMaxLines: Int,
) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        // Both children share this box. The padded field sets its own height, while the hint is
        // only centred and gets no textPadding.
        Box(
            modifier = Modifier.heightIn(min = CouiMessageInputBarDefaults.minHeight),
            contentAlignment = Alignment.CenterStart,
        ) {
            // 输入区域的垂直内边距由 textPadding 决定
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = textPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                // Compose requires the decorator to call innerTextField exactly once.
                innerTextField()
            }
            // Reading state.text here makes the hint recompose with the text. Typing "a" gives
            // length 1 and hides it.
            if (state.text.isEmpty() && placeholder.isNotEmpty()) {
                BasicText(
                    text = placeholder,
                    modifier = Modifier.graphicsLayer {
                        // The offset applies only when drawing, so it moves the hint without
                        // changing the measured height. The graphics layer scope converts Dp to
                        // pixels with the current density.
                        translationY = CouiMessageInputBarDefaults.placeholderOffsetY.toPx()
                    },
                    style = resolvedPlaceholderStyle,
                    overflow = placeholderOverflow,
                    maxLines = placeholderMaxLines,
                )
            }
        }
    }
}
