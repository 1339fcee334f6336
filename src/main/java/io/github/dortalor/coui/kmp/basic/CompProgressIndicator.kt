/*
 * Draws a rotating progress spinner, optionally labelled, in one of five layouts selected by type.
 * The type sets the spinner size (large or small) and whether any label sits to the right in a Row
 * or below in a Column. An empty or null text means no label node is emitted. All three layouts
 * size the spinner the same way, scaling its ring and stroke from the chosen size with two fixed
 * ratios.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 基础进度指示器组件，提供五种样式：
 * 1. Large：大尺寸，无文字
 * 2. Small：小尺寸，无文字
 * 3. SmallWithTextHorizontal：小尺寸，文字在进度环右侧（单行，自动省略号）
 * 4. LargeWithTextVertical：大尺寸，文字在进度环下方（支持两行，自动省略号）
 * 5. SmallWithTextVertical：小尺寸，文字在进度环下方（支持两行，自动省略号）
 *
 * 参数说明：
 * - modifier：组件修饰符
 * - type：进度指示器样式（决定进度环尺寸和文字位置）
 * - text：进度指示器文字（null或空字符串则不显示文字，超过行数自动显示省略号）
 * - color：进度指示器颜色
 * - textColor：文字颜色
 * - textStyle：进度指示器文字样式
 */
@Composable
fun CompProgressIndicator(
    modifier: Modifier = Modifier,
    type: CompProgressIndicatorType = CompProgressIndicatorType.Large,
    text: String? = null,
    color: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    textColor: Color = CompProgressIndicatorDefaults.textColor(),
    textStyle: TextStyle = COUITheme.textStyles.bodyS,
) {
    // Depends only on type: both Large variants take the large size and all three Small variants
    // take the small size; the expression has no else branch, so it must cover every type.
    val indicatorSize = when (type) {
        CompProgressIndicatorType.Large,
        CompProgressIndicatorType.LargeWithTextVertical -> CompProgressIndicatorDefaults.largeSize
        CompProgressIndicatorType.Small,
        CompProgressIndicatorType.SmallWithTextHorizontal,
        CompProgressIndicatorType.SmallWithTextVertical -> CompProgressIndicatorDefaults.smallSize
    }
    // An empty string is turned into null so the label is skipped the same way as for null text; a
    // whitespace-only string is not empty and is still shown.
    val cleanText = text?.takeIf { it.isNotEmpty() }

    when (type) {
        // Large and Small never read cleanText, so any text passed with these types is ignored.
        CompProgressIndicatorType.Large,
        CompProgressIndicatorType.Small -> {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The ring and stroke are derived from the size, for example a 28.dp size gives a
                // ring of about 26.dp and a stroke of about 2.dp.
                RotatingProgressIndicator(
                    color = color,
                    size = indicatorSize,
                    ringDiameter = indicatorSize * RotatingSpinnerRingRatio,
                    strokeWidth = indicatorSize * RotatingSpinnerStrokeRatio
                )
            }
        }

        CompProgressIndicatorType.SmallWithTextHorizontal -> {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RotatingProgressIndicator(
                    color = color,
                    size = indicatorSize,
                    ringDiameter = indicatorSize * RotatingSpinnerRingRatio,
                    strokeWidth = indicatorSize * RotatingSpinnerStrokeRatio
                )
                // Without a label the Row holds only the spinner, which Arrangement.Center keeps
                // centred in whatever width the modifier gives.
                cleanText?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(start = CompProgressIndicatorDefaults.horizontalTextSpacing),
                        color = textColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = textStyle
                    )
                }
            }
        }

        CompProgressIndicatorType.LargeWithTextVertical,
        CompProgressIndicatorType.SmallWithTextVertical -> {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                RotatingProgressIndicator(
                    color = color,
                    size = indicatorSize,
                    ringDiameter = indicatorSize * RotatingSpinnerRingRatio,
                    strokeWidth = indicatorSize * RotatingSpinnerStrokeRatio
                )
                // The label sits below the spinner, wraps to at most two lines and is then
                // ellipsized.
                cleanText?.let {
                    Text(
                        text = it,
                        modifier = Modifier
                            .padding(
                                top = if (type == CompProgressIndicatorType.LargeWithTextVertical) {
                                    CompProgressIndicatorDefaults.largeVerticalTextSpacing
                                } else {
                                    CompProgressIndicatorDefaults.smallVerticalTextSpacing
                                },
                                bottom = CompProgressIndicatorDefaults.verticalTextBottomMargin
                            )
                            .widthIn(min = CompProgressIndicatorDefaults.verticalTextMinWidth),
                        color = textColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = textStyle
                    )
                }
            }
        }
    }
}

/**
 * The two ratios add up to 1, so the ring diameter plus one stroke width equals the full indicator
 * size.
 */
private val RotatingSpinnerRingRatio = 0.9285714f
private val RotatingSpinnerStrokeRatio = 0.071428575f
