/*
 * Lays out a dialog's negative, positive and neutral actions either as one row of equal-width
 * cells or as a column of full-width buttons. DialogButtonBar drops the null actions, caps the
 * available width at the dialog maximum, and decides between the two layouts by measuring the
 * labels with labelsFit. RowButtonBar and StackedButtonBar then order the actions and draw each
 * one through BarButton. In both layouts a recommended action takes the recommended colors, a
 * neutral one the neutral colors, and any other the regular colors. The stacked layout also calls
 * labelsFit again, for each button, to choose its minimum height.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.ButtonColors
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.CouiButton
import io.github.dortalor.coui.kmp.basic.TextButtonColors
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Whether the static `DialogButtonBar` renders buttons as material surfaces. */
val LocalDialogMaterial = staticCompositionLocalOf { false }

/**
 * Renders the dialog's negative / positive / neutral buttons, switching between a side-by-side
 * row and a vertical stack based on viewport width.
 *
 * @param dynamicLayout `true` (default) stacks when a two-button row would clip the labels, and
 *   always stacks one or three buttons. `false` keeps the row and truncates instead.
 * @param material `true` renders material-surface button backgrounds; defaults to
 *   [LocalDialogMaterial].
 */
@Composable
fun DialogButtonBar(
    negative: DialogButtonBarAction?,
    positive: DialogButtonBarAction?,
    modifier: Modifier = Modifier,
    neutral: DialogButtonBarAction? = null,
    dynamicLayout: Boolean = true,
    material: Boolean = LocalDialogMaterial.current,
    colors: TextButtonColors = if (material) {
        // The color defaults read the resolved material flag, so passing only material also
        // switches both palettes.
        DialogButtonBarDefaults.materialButtonColors()
    } else {
        DialogButtonBarDefaults.buttonColors()
    },
    neutralColors: TextButtonColors = if (material) {
        DialogButtonBarDefaults.materialNeutralButtonColors()
    } else {
        DialogButtonBarDefaults.neutralButtonColors()
    },
    recommendedColors: TextButtonColors = DialogButtonBarDefaults.recommendedButtonColors(),
    textStyle: TextStyle = COUITheme.textStyles.buttonL,
) {
    // If every action is null the function returns before BoxWithConstraints, so nothing is laid
    // out and the bar takes no space.
    val actions = listOfNotNull(negative, positive, neutral)
    if (actions.isEmpty()) return

    // BoxWithConstraints exposes maxWidth from the incoming constraints, so the layout choice
    // follows the width the parent actually offers.
    BoxWithConstraints(modifier) {
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Labels are measured against the bar width, capped at the dialog's maximum width.
        val barWidth = minOf(maxWidth, DialogDefaults.MaxWidth)
        val buttonCount = actions.size
        val negativeLabel = negative?.text
        val positiveLabel = positive?.text
        val neutralLabel = neutral?.text
        // The labels, density and text style are keys, so a changed label or font scale measures
        // again instead of reusing a stale layout choice.
        val stack = remember(
            barWidth,
            buttonCount,
            dynamicLayout,
            textStyle,
            density,
            negativeLabel,
            positiveLabel,
            neutralLabel,
        ) {
            // With dynamicLayout off the row is always used, even for one or three buttons, and
            // long labels are ellipsized by BarButton.
            if (!dynamicLayout) {
                false
            } else if (buttonCount == 2) {
                // Each of the two cells gets half the bar; for example, a 300.dp bar gives 150.dp
                // per cell before the button and cell padding is taken off.
                val rowLabelWidth = rowLabelWidth(barWidth, buttonCount)
                // Exactly two of the three labels are non-null here, and listOfNotNull drops the
                // third.
                val labels = listOfNotNull(positiveLabel, negativeLabel, neutralLabel)
                !labelsFit(labels, rowLabelWidth, textStyle, textMeasurer, density)
            } else {
                // With dynamic layout on, one button or three buttons always stack, whatever their
                // label widths.
                true
            }
        }
        if (stack) {
            StackedButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral,
                barWidth = barWidth,
                material = material,
                colors = colors,
                neutralColors = neutralColors,
                recommendedColors = recommendedColors,
                textStyle = textStyle,
                textMeasurer = textMeasurer,
                density = density,
            )
        } else {
            RowButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral,
                material = material,
                colors = colors,
                neutralColors = neutralColors,
                recommendedColors = recommendedColors,
                textStyle = textStyle,
            )
        }
    }
}

/** Width available to each button's label when [buttonCount] share the bar width. */
private fun rowLabelWidth(barWidth: Dp, buttonCount: Int): Dp {
    // Guards the division. DialogButtonBar only calls this with two buttons, so the guard is not
    // reached from there.
    if (buttonCount <= 0) return 0.dp
    // Takes off the button's inner padding on both sides plus one edge and one central cell
    // padding, matching what RowButtonBar gives each of two cells: the outer side gets edge
    // padding and the inner side central padding.
    return (barWidth / buttonCount) -
        DialogButtonBarDefaults.ButtonHorizontalPadding * 2f -
        DialogButtonBarDefaults.CellPaddingEdge -
        DialogButtonBarDefaults.CellPaddingCentral
}

/** `true` when every label measures within [availableWidth] on a single line. */
private fun labelsFit(
    labels: List<String>,
    availableWidth: Dp,
    textStyle: TextStyle,
    textMeasurer: TextMeasurer,
    density: Density,
): Boolean {
    // Narrow bars can make the width zero or negative after the padding is subtracted, and
    // roundToPx keeps that sign.
    val limitPx = with(density) { availableWidth.roundToPx() }
    // No usable width — non-empty labels cannot fit.
    if (limitPx <= 0) return labels.isEmpty()
    // all returns true for an empty list, so no labels count as fitting.
    return labels.all {
        // With softWrap off and one line, the measured width is the label's full unbroken width,
        // which can exceed the limit instead of wrapping to it.
        textMeasurer.measure(it, textStyle, softWrap = false, maxLines = 1).size.width <= limitPx
    }
}

/**
 * Gives every action an equal weight, so each cell gets the same share of the width whatever its
 * label length.
 */
@Composable
private fun RowButtonBar(
    negative: DialogButtonBarAction?,
    positive: DialogButtonBarAction?,
    neutral: DialogButtonBarAction?,
    material: Boolean,
    colors: TextButtonColors,
    neutralColors: TextButtonColors,
    recommendedColors: TextButtonColors,
    textStyle: TextStyle,
) {
    // Order: negative · neutral · positive, so the positive sits at the trailing edge.
    val actions = listOfNotNull(
        negative?.let { BarSlot.Negative to it },
        neutral?.let { BarSlot.Neutral to it },
        positive?.let { BarSlot.Positive to it },
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DialogDefaults.ButtonBarMinHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Pair is destructured into its slot, used only for color choice, and its action.
        actions.forEachIndexed { index, (slot, action) ->
            val isFirst = index == 0
            val isLast = index == actions.lastIndex
            // recommended is checked before the slot, so a recommended neutral action uses
            // recommendedColors, not neutralColors.
            BarButton(
                action = action,
                material = material,
                colors = if (action.recommended) {
                    recommendedColors
                } else if (slot == BarSlot.Neutral) {
                    neutralColors
                } else {
                    colors
                },
                minHeight = DialogDefaults.ButtonBarMinHeight,
                textStyle = textStyle,
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = if (isFirst) {
                            // Only the outermost sides get edge padding; each pair of neighbouring
                            // cells gets central padding on both facing sides, so the gap between
                            // them is twice cellPaddingCentral.
                            DialogButtonBarDefaults.CellPaddingEdge
                        } else {
                            DialogButtonBarDefaults.CellPaddingCentral
                        },
                        top = DialogButtonBarDefaults.CellPaddingTop,
                        end = if (isLast) {
                            DialogButtonBarDefaults.CellPaddingEdge
                        } else {
                            DialogButtonBarDefaults.CellPaddingCentral
                        },
                        bottom = DialogButtonBarDefaults.CellPaddingBottom,
                    ),
            )
        }
    }
}

/**
 * Renders the dialog's buttons as stacked full-width rows: neutral on top, positive in the
 * middle, negative at the bottom.
 */
@Composable
private fun StackedButtonBar(
    negative: DialogButtonBarAction?,
    positive: DialogButtonBarAction?,
    neutral: DialogButtonBarAction?,
    barWidth: Dp,
    material: Boolean,
    colors: TextButtonColors,
    neutralColors: TextButtonColors,
    recommendedColors: TextButtonColors,
    textStyle: TextStyle,
    textMeasurer: TextMeasurer,
    density: Density,
) {
    // Width available to a stacked button's label.
    val contentWidth = barWidth - DialogButtonBarDefaults.CellPaddingEdge * 2f -
        DialogButtonBarDefaults.ButtonHorizontalPadding * 2f

    // This reverses the row order, putting neutral at the top and negative at the bottom.
    val actions = listOfNotNull(
        neutral?.let { BarSlot.Neutral to it },
        positive?.let { BarSlot.Positive to it },
        negative?.let { BarSlot.Negative to it },
    )
    Column(Modifier.fillMaxWidth()) {
        actions.forEachIndexed { index, (slot, action) ->
            val isLast = index == actions.lastIndex
            // Use the taller multiline minimum height when the label won't fit on one line.
            val wraps = remember(action.text, contentWidth, textStyle, density) {
                // A label that does not fit on one line gets the multiline minimum height. The
                // text itself is still capped at labelMaxLines by BarButton.
                !labelsFit(listOf(action.text), contentWidth, textStyle, textMeasurer, density)
            }
            BarButton(
                action = action,
                material = material,
                colors = if (action.recommended) {
                    recommendedColors
                } else if (slot == BarSlot.Neutral) {
                    neutralColors
                } else {
                    colors
                },
                minHeight = if (wraps) {
                    DialogButtonBarDefaults.StackedButtonMinHeightMultiline
                } else {
                    DialogButtonBarDefaults.StackedButtonMinHeight
                },
                textStyle = textStyle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DialogButtonBarDefaults.CellPaddingEdge)
                    .padding(
                        top = DialogButtonBarDefaults.CellPaddingTop,
                        bottom = if (isLast) {
                            // Only the last button takes cellPaddingBottom; the others reuse
                            // cellPaddingTop below, so the gap between stacked buttons is twice
                            // cellPaddingTop.
                            DialogButtonBarDefaults.CellPaddingBottom
                        } else {
                            DialogButtonBarDefaults.CellPaddingTop
                        },
                    ),
            )
        }
    }
}

/** The themed COUI button used by both bar layouts. */
@Composable
private fun BarButton(
    action: DialogButtonBarAction,
    material: Boolean,
    colors: TextButtonColors,
    minHeight: Dp,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    // The ButtonColors is rebuilt only when the colors key changes, copying the four color fields
    // one for one.
    val buttonColors = remember(colors) {
        ButtonColors(
            color = colors.color,
            disabledColor = colors.disabledColor,
            contentColor = colors.textColor,
            disabledContentColor = colors.disabledTextColor,
        )
    }
    CouiButton(
        onClick = action.onClick,
        colors = buttonColors,
        materialType = if (material) {
            // Material surfaces use the primary drawable for a recommended action and the
            // secondary one otherwise; without material no drawable type is passed.
            if (action.recommended) {
                ContentButtonMaterialType.DrawablePrimary
            } else {
                ContentButtonMaterialType.DrawableSecondary
            }
        } else {
            null
        },
        modifier = modifier,
        enabled = action.enabled,
        enableHaptics = true,
        cornerRadius = ButtonDefaults.CornerRadius,
        minWidth = 0.dp,
        minHeight = minHeight,
        insideMargin = DialogDefaults.ButtonBarInsideMargin,
    ) {
        // Overflowing text is ellipsized after labelMaxLines, which is what limits long labels
        // when the row is kept.
        Text(
            text = action.text,
            style = textStyle,
            maxLines = DialogButtonBarDefaults.LabelMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
