/*
 * Builds the bodies of two kinds of list dialog on top of DialogContentLayout. One is a stack of
 * full-width buttons, one per item. The other is a scrollable choice list whose rows carry radio
 * buttons or checkboxes. Both public layouts pass title, summary, dismiss callbacks, margins and a
 * DialogButtonBar straight through, and differ only in their content, bottom padding and item
 * padding rules. Item clicks reach the caller as an index. The caller owns the selection state,
 * and toggleMultiChoice decides whether a multi-choice tap checks a row, unchecks it or hits the
 * limit.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.ButtonColors
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CouiButton
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.RadioButton
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Shows each item as a stacked button inside a vertically scrolling column, offset by
 * listPanelMarginTop, with contentBottomPadding of zero so the outer padding of the last button
 * sets the spacing down to the button bar.
 */
@Composable
fun ListDialogContentLayout(
    show: Boolean,
    items: List<ListDialogItem>,
    onItemClick: (Int) -> Unit,
    popupHost: @Composable (show: Boolean, popupContent: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
) {
    // The click lambdas read this delegate when they run, so a tap always calls the newest
    // onItemClick passed in.
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    // This flag and the next choose edge padding: the list needs different spacing when nothing
    // sits above or below it.
    val hasTitleOrSummary = title != null || summary != null
    val hasBottomButtons = negative != null || positive != null || neutral != null

    DialogContentLayout(
        show = show,
        titleColor = titleColor,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = popupHost,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        summary = summary,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        content = {
            val isMaterial = LocalDialogMaterial.current
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListDialogDefaults.ListPanelMarginTop)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Only the outer edges change. For three items with no title or summary and a
                // positive button, item 0 gets cellPaddingBottom on top and cellPaddingTop below,
                // and item 2 keeps cellPaddingTop below because the button bar follows. Every
                // other edge uses cellPaddingTop.
                items.forEachIndexed { index, item ->
                    ListDialogButtonItem(
                        item = item,
                        isMaterial = isMaterial,
                        colors = colors,
                        onClick = { currentOnItemClick(index) },
                        modifier = Modifier.padding(
                            top = if (index == 0 && !hasTitleOrSummary) {
                                DialogButtonBarDefaults.CellPaddingBottom
                            } else {
                                DialogButtonBarDefaults.CellPaddingTop
                            },
                            bottom = if (index == items.lastIndex && !hasBottomButtons) {
                                DialogButtonBarDefaults.CellPaddingBottom
                            } else {
                                DialogButtonBarDefaults.CellPaddingTop
                            },
                        ),
                    )
                }
            }
        },
        topInset = topInset,
        contentBottomPadding = 0.dp,
        summaryMaxHeight = ListDialogDefaults.SummaryMaxHeight,
        materialStroke = materialStroke,
        bottomBar = {
            DialogButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral,
            )
        }
    )
}

/**
 * Draws one list item as a full-width CouiButton, with an optional centered summary line under it.
 */
@Composable
private fun ListDialogButtonItem(
    item: ListDialogItem,
    isMaterial: Boolean,
    colors: ListDialogColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isMaterial comes from LocalDialogMaterial in the caller, so the whole list switches palette
    // together.
    val baseButtonColors = if (isMaterial) {
        DialogButtonBarDefaults.materialButtonColors()
    } else {
        DialogButtonBarDefaults.buttonColors()
    }
    // An item colour of Color.Unspecified means the item has no override, so the base button text
    // colour is used.
    val itemTextColor = if (item.textColor != Color.Unspecified) {
        item.textColor
    } else {
        baseButtonColors.textColor
    }
    // Keyed on both inputs, so ButtonColors is rebuilt only when the palette or the item's text
    // colour changes.
    val buttonColors = remember(baseButtonColors, itemTextColor) {
        ButtonColors(
            color = baseButtonColors.color,
            disabledColor = baseButtonColors.disabledColor,
            contentColor = itemTextColor,
            disabledContentColor = baseButtonColors.disabledTextColor,
        )
    }
    Column(modifier = modifier.fillMaxWidth()) {
        CouiButton(
            onClick = onClick,
            colors = buttonColors,
            materialType = if (isMaterial) {
                // Material mode draws the button as DrawableSecondary. Otherwise null leaves
                // CouiButton with its plain style.
                ContentButtonMaterialType.DrawableSecondary
            } else {
                null
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DialogButtonBarDefaults.CellPaddingEdge),
            enabled = item.enabled,
            cornerRadius = ButtonDefaults.CornerRadius,
            minHeight = DialogButtonBarDefaults.StackedButtonMinHeight,
            insideMargin = DialogDefaults.ButtonBarInsideMargin,
        ) {
            Text(
                text = item.text,
                style = COUITheme.textStyles.buttonL,
                maxLines = DialogButtonBarDefaults.LabelMaxLines,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The summary sits outside the button, so it is not part of the click target. Its colour
        // follows item.enabled, which makes a disabled item's summary change along with its
        // button.
        if (item.summary != null) {
            Text(
                text = item.summary,
                modifier = Modifier.fillMaxWidth(),
                color = colors.summaryColor(item.enabled),
                fontSize = ListDialogDefaults.ItemSummaryFontSize,
                lineHeight = ListDialogDefaults.ItemSummaryLineHeight,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows each item as a selectable row with a trailing radio button or checkbox. checked is a
 * function that is read for every index on each composition, so selection lives entirely with the
 * caller. Unlike the button list, there is no top panel margin, and choiceListPaddingBottom is
 * used as the content bottom padding.
 */
@Composable
fun ChoiceDialogContentLayout(
    show: Boolean,
    items: List<ListDialogItem>,
    checked: (Int) -> Boolean,
    multiChoice: Boolean,
    onItemClick: (Int) -> Unit,
    popupHost: @Composable (show: Boolean, popupContent: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
) {
    val currentOnItemClick by rememberUpdatedState(onItemClick)

    DialogContentLayout(
        show = show,
        titleColor = titleColor,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = popupHost,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        summary = summary,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                items.forEachIndexed { index, item ->
                    val isChecked = checked(index)
                    // The last row gets no divider, so lines appear only between rows.
                    val isLast = index == items.lastIndex

                    ChoiceDialogRow(
                        item = item,
                        checked = isChecked,
                        multiChoice = multiChoice,
                        showDivider = !isLast,
                        colors = colors,
                        onClick = { currentOnItemClick(index) },
                    )
                }
            }
        },
        topInset = topInset,
        contentBottomPadding = ListDialogDefaults.ChoiceListPaddingBottom,
        summaryMaxHeight = ListDialogDefaults.SummaryMaxHeight,
        materialStroke = materialStroke,
        bottomBar = {
            DialogButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral,
            )
        },
    )
}

/**
 * Makes the whole row the input target and draws the checkbox or radio button as display only, so
 * each row has a single accessible control with the right role.
 */
@Composable
private fun ChoiceDialogRow(
    item: ListDialogItem,
    checked: Boolean,
    multiChoice: Boolean,
    showDivider: Boolean,
    colors: ListDialogColors,
    onClick: () -> Unit,
) {
    val currentOnClick by rememberUpdatedState(onClick)
    // The haptic instance is held in updated state so the click handlers, which are remembered
    // inside the modifiers, use the current LocalHapticFeedback.
    val haptic by rememberUpdatedState(LocalHapticFeedback.current)
    // Multi-choice rows use toggleable with the Checkbox role. Single-choice rows use selectable
    // with the RadioButton role. Both are turned off when item.enabled is false, which blocks
    // clicks and haptics together.
    val itemModifier = if (multiChoice) {
        Modifier.toggleable(
            value = checked,
            enabled = item.enabled,
            role = Role.Checkbox,
            onValueChange = { isChecked ->
                haptic.performHapticFeedback(
                    if (isChecked) {
                        // toggleable passes the requested new value, the opposite of checked.
                        // Tapping an unchecked row therefore plays ToggleOn and tapping a checked
                        // one plays ToggleOff. The row never changes its own state; it only
                        // reports the tap.
                        HapticFeedbackType.ToggleOn
                    } else {
                        HapticFeedbackType.ToggleOff
                    },
                )
                currentOnClick()
            },
        )
    } else {
        Modifier.selectable(
            selected = checked,
            enabled = item.enabled,
            role = Role.RadioButton,
            onClick = {
                if (!checked) {
                    // Vibrates only when a new option gets picked. Tapping the row that is already
                    // selected still calls onClick but stays silent.
                    haptic.performHapticFeedback(HapticFeedbackType.ToggleOn)
                }
                currentOnClick()
            },
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // itemModifier is applied before the horizontal padding, so the click area and ripple
        // cover the full row width, padding included. heightIn keeps short rows at
        // choiceItemMinHeight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ListDialogDefaults.ChoiceItemMinHeight)
                .then(itemModifier)
                .padding(horizontal = ListDialogDefaults.ChoiceItemPaddingHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is optional and decorative, with no content description. When it is absent,
            // the text starts at the row's padding.
            item.icon?.let { icon ->
                Image(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = ListDialogDefaults.ChoiceItemIconMarginEnd)
                        .padding(vertical = ListDialogDefaults.ChoiceItemIconPaddingVertical),
                )
            }

            // weight(1f) gives the text all remaining width and pushes the selection control to
            // the end, so long text wraps instead of squeezing the control.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = ListDialogDefaults.ChoiceItemTextMarginEnd)
                    .padding(vertical = ListDialogDefaults.ChoiceItemPaddingVertical),
            ) {
                Text(
                    text = item.text,
                    color = colors.textColor(item.enabled),
                    style = COUITheme.textStyles.headlineXS,
                )

                if (item.summary != null) {
                    Text(
                        text = item.summary,
                        modifier = Modifier.padding(top = ListDialogDefaults.ChoiceItemSummarySpacing),
                        color = colors.summaryColor(item.enabled),
                        style = COUITheme.textStyles.bodyM,
                    )
                }
            }

            if (multiChoice) {
                // onClick is null, so the checkbox handles no input of its own.
                // ToggleableState(checked) maps the boolean to On or Off, never Indeterminate.
                Checkbox(
                    state = ToggleableState(checked),
                    onClick = null,
                    modifier = Modifier.padding(vertical = ListDialogDefaults.ChoiceItemPaddingVertical),
                    enabled = item.enabled,
                )
            } else {
                // As with the checkbox, a null onClick leaves input to the row's selectable
                // modifier.
                RadioButton(
                    selected = checked,
                    onClick = null,
                    modifier = Modifier.padding(vertical = ListDialogDefaults.ChoiceItemPaddingVertical),
                    enabled = item.enabled,
                )
            }
        }

        if (showDivider) {
            // The divider is inset by the same horizontal padding as the row content, so it lines
            // up with the text rather than the dialog edges.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = ListDialogDefaults.ChoiceItemPaddingHorizontal),
                color = colors.dividerColor,
            )
        }
    }
}

/**
 * Decides what a tap on a multi-choice item does, given the current flags. An index outside
 * checked counts as unchecked, so it is treated as a request to check. maxCheckedCount of zero or
 * less means no limit.
 */
internal fun toggleMultiChoice(
    checked: List<Boolean>,
    index: Int,
    maxCheckedCount: Int,
    onCheckedChange: (Int, Boolean) -> Unit,
    onMaxCheckedReached: (() -> Unit)?,
) {
    val isChecked = if (index in checked.indices) checked[index] else false
    // Unchecking is always allowed, even when the list is already at or above the limit.
    if (isChecked) {
        onCheckedChange(index, false)
        return
    }

    if (maxCheckedCount > 0) {
        // Counts every true entry in the list. For example, with [true, true, false], a maximum of
        // 2 and index 2, the count is 2, which is at least 2, so the limit callback fires and
        // nothing is checked. Index 0 in the same list would be unchecked at the step above.
        val currentCheckedCount = checked.count { it }
        if (currentCheckedCount >= maxCheckedCount) {
            // When onMaxCheckedReached is null, the tap is dropped with no feedback and no state
            // change.
            onMaxCheckedReached?.invoke()
            return
        }
    }

    // Reached only when the item was unchecked and either there is no limit or the count is still
    // below it.
    onCheckedChange(index, true)
}
