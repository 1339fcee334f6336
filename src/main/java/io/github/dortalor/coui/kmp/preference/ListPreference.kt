/*
 * Draws a single-choice preference row that opens a bottom sheet listing the entries and reports
 * the picked index to the caller. ListPreference keeps two local flags: sheetVisible drives
 * whether the sheet is shown, and expanded drives the row's expanded semantics. Both flags start
 * through one remembered setter when the row is clicked. A row item or the cancel button reports
 * the choice and hides the sheet through that same setter. PreferenceValueEndActions draws the
 * row's trailing value and arrow, while SelectPanelItem and SelectedCheckIndicator draw each sheet
 * option. The current selection lives entirely with the caller through selectedIndex.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.DropdownArrowEndAction
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.TextButton
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.check
import io.github.dortalor.coui.kmp.overlay.OverlayBottomSheet
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 列表选择偏好设置项
 *
 * 这是一个支持单项选择的控件。点击后会弹出一个底部弹窗（BottomSheet），
 * 允许用户从预定义的 [entries] 列表中选择一个值。
 *
 * @param entries 可供选择的 [ListPreferenceEntry] 列表。
 * @param selectedIndex 当前选中的项的索引。
 * @param onSelectedIndexChange 当用户选择新项时触发的回调，参数为新选中项的索引。
 * @param title 设置项的主标题。
 * @param cancelButtonText 底部菜单中“取消”按钮的文本。
 * @param modifier 应用于组件的修饰符。
 * @param titleColor 标题文本的颜色配置。
 * @param summary 可选的副标题/摘要文本。
 * @param summaryColor 摘要文本的颜色配置。
 * @param dialogTitle 点击后弹出的对话框（或面板）的标题，默认为主标题。
 * @param colors 对话框用于列表项与状态指示的颜色配置。
 * @param startAction 显示在组件起始位置的可组合项（如图标）。
 * @param bottomAction 显示在设置项主体内容之下的可组合项。
 * @param insideMargin 组件内部的内边距。
 * @param cardListPosition 卡片在列表中的位置。
 * @param enabled 控制设置项是否可用。
 * @param showValue 是否在末尾区域显示当前选中项的文本。
 * @param renderInRootScaffold 传递给 BottomSheet 的同名渲染选项。
 * @param onExpandedChange 弹窗展开状态变化时触发的回调。
 */
@Composable
fun ListPreference(
    entries: List<ListPreferenceEntry>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    title: String,
    cancelButtonText: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    dialogTitle: String = title,
    colors: ListPreferenceColors = ListPreferenceDefaults.listPreferenceColors(),
    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
    showValue: Boolean = true,
    renderInRootScaffold: Boolean = true,
    onExpandedChange: ((Boolean) -> Unit)? = null
) {
    // 用于控制底部弹窗的显示/隐藏状态
    var sheetVisible by remember { mutableStateOf(false) }
    // Kept apart from sheetVisible: setExpanded(false) never clears this flag, only cancelSheet
    // does, so the row can still report expanded after the sheet has been asked to hide.
    var expanded by remember { mutableStateOf(false) }
    val hapticFeedback = LocalHapticFeedback.current
    // Held as State rather than a plain value, so the click lambda below always reads the latest
    // haptic provider.
    val updatedHapticFeedback = rememberUpdatedState(hapticFeedback)
    // The remembered lambdas below read these delegated states, so they call the newest callbacks
    // without being recreated.
    val updatedSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    val updatedExpandedChange by rememberUpdatedState(onExpandedChange)
    // Remembered once, with a guard that skips unchanged values; picking an item and then getting
    // a dismiss both call setExpanded(false), but onExpandedChange fires only for the first.
    val setExpanded = remember {
        { value: Boolean ->
            if (sheetVisible != value) {
                sheetVisible = value
                updatedExpandedChange?.invoke(value)
            }
        }
    }
    // False when disabled or when there are no entries; an empty list gives a greyed, unclickable
    // row and no sheet at all.
    val selectable = enabled && entries.isNotEmpty()

    // 调用基础的 BasicComponent 作为触发器
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            PreferenceValueEndActions(
                valueText = entries.getOrNull(selectedIndex)?.text?.takeIf { showValue },
                enabled = selectable
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        // 点击事件用于显示底部弹窗
        onClick = {
            if (selectable) {
                // The sheet is shown and the callback notified first, then the semantics flag is
                // set, then haptic feedback plays.
                setExpanded(true)
                expanded = true
                updatedHapticFeedback.value.performHapticFeedback(HapticFeedbackType.ContextClick)
            }
        },
        role = Role.DropdownList,
        holdDownState = expanded,
        enabled = selectable
    )

    // --- 条件渲染的 BottomSheet ---
    // 当 entries 为空时，这个块不会被执行
    if (entries.isNotEmpty()) {
        // 定义关闭弹窗的 lambda 表达式
        val closeSheet = remember { { setExpanded(false) } }
        // Only resets the expanded semantics flag; hiding the sheet itself goes through
        // closeSheet.
        val cancelSheet = remember { { expanded = false } }

        // Composed only for a non-empty list, so the sheet's show flag can be true only when there
        // is something to pick.
        OverlayBottomSheet(
            show = sheetVisible,
            title = dialogTitle,
            onDismissRequest = closeSheet,
            onDismissCancel = cancelSheet,
            // 配置面板的内边距
            insideMargin = ListPreferenceDefaults.panelInsideMargin,
            renderInRootScaffold = renderInRootScaffold
        ) {
            // 使用 Column 容纳可滚动的列表和底部的按钮栏
            Column(modifier = Modifier.fillMaxWidth()) {
                // 可滚动的区域，用于显示所有选项
                Column(
                    modifier = Modifier
                        .weight(weight = 1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // An out-of-range selectedIndex, such as -1 or 5 with three entries, marks no
                    // row, and getOrNull above also leaves the trailing value blank.
                    entries.forEachIndexed { index, entry ->
                        val selected = index == selectedIndex
                        // Passing checked = null puts the item in radio-button mode, so a tap
                        // reports the index rather than toggling a value.
                        SelectPanelItem(
                            text = entry.text,
                            summary = entry.summary,
                            selected = selected,
                            showDivider = index != entries.lastIndex,
                            colors = colors,
                            enabled = entry.enabled,
                            checked = null,
                            onClick = remember(updatedSelectedIndexChange, index) {
                                {
                                    // The index is reported before the sheet hides, even when it
                                    // equals the current selectedIndex.
                                    updatedSelectedIndexChange(index)
                                    setExpanded(false)
                                }
                            },
                            endContent = {
                                SelectedCheckIndicator(
                                    visible = selected,
                                    enabled = entry.enabled,
                                    colors = colors
                                )
                            }
                        )
                    }
                }
                // “取消”按钮
                TextButton(
                    text = cancelButtonText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = ListPreferenceDefaults.buttonBarTopPadding,
                            bottom = ListPreferenceDefaults.buttonBarBottomPadding
                        ),
                    // 按钮样式
                    colors = ButtonDefaults.textButtonColorsBorderless(),
                    // 点击后关闭弹窗
                    onClick = remember { { setExpanded(false) } }
                )
            }
        }
    }
}

/**
 * Draws the trailing part of the row: an optional value text, then the dropdown arrow, both greyed
 * with disabledNeutral when not enabled.
 */
@Composable
fun RowScope.PreferenceValueEndActions(
    valueText: String?,
    enabled: Boolean
) {
    val tertiary = if (enabled) {
        COUITheme.colorScheme.labelTertiary
    } else {
        COUITheme.colorScheme.disabledNeutral
    }
    val primary = if (enabled) {
        COUITheme.colorScheme.labelSecondary
    } else {
        COUITheme.colorScheme.disabledNeutral
    }
    // The text is skipped when null or blank, which also covers showValue being false and
    // selectedIndex being out of range.
    if (!valueText.isNullOrBlank()) {
        // A weight with fill = false lets long values shrink to the space left before the arrow,
        // wrapping to two lines and then ending in an ellipsis.
        Text(
            text = valueText,
            modifier = Modifier
                .padding(end = 4.dp)
                .weight(weight = 1f, fill = false),
            color = primary,
            fontSize = COUITheme.textStyles.bodyS.fontSize,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
    DropdownArrowEndAction(actionColor = tertiary)
}

/**
 * Draws the check mark for the selected option inside a fixed-size box.
 */
@Composable
fun SelectedCheckIndicator(
    visible: Boolean,
    enabled: Boolean,
    colors: ListPreferenceColors
) {
    // The box takes checkIconSize even when the mark is hidden, so selected and unselected rows
    // keep their text at the same width.
    Box(
        modifier = Modifier.size(ListPreferenceDefaults.checkIconSize),
        contentAlignment = Alignment.Center
    ) {
        if (visible) {
            val tint = colors.selectedIndicatorColor(enabled)
            // Rebuilt only when the tint changes, for example when enabled flips between the two
            // indicator colors.
            val colorFilter = remember(tint) { ColorFilter.tint(tint) }
            Image(
                imageVector = COUIIcons.Basic.check,
                contentDescription = null,
                modifier = Modifier.size(ListPreferenceDefaults.checkIconSize),
                colorFilter = colorFilter
            )
        }
    }
}

/**
 * Draws one option row in the sheet, with text, an optional summary, trailing content and an
 * optional divider below.
 */
@Composable
fun SelectPanelItem(
    text: String,
    summary: String?,
    selected: Boolean,
    checked: Boolean?,
    showDivider: Boolean,
    colors: ListPreferenceColors,
    enabled: Boolean,
    onClick: () -> Unit,
    endContent: @Composable () -> Unit
) {
    val updatedOnClick = rememberUpdatedState(onClick)
    Column(modifier = Modifier.fillMaxWidth()) {
        // A null checked makes the row a radio-style selectable; a non-null value makes it a
        // checkbox-style toggleable that ignores the new value and just calls onClick.
        val clickableModifier = if (checked == null) {
            Modifier.selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = remember(updatedOnClick) { { updatedOnClick.value() } }
            )
        } else {
            Modifier.toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = remember(updatedOnClick) {
                    { _ -> updatedOnClick.value() }
                }
            )
        }
        // heightIn and the click modifier come before the padding, so the touch area covers the
        // padded region and is at least panelItemMinHeight tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ListPreferenceDefaults.panelItemMinHeight)
                .then(clickableModifier)
                .padding(vertical = ListPreferenceDefaults.panelItemVerticalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text column take the remaining width, which pushes endContent
            // to the trailing edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = ListPreferenceDefaults.panelItemIndicatorSpacing)
            ) {
                Text(
                    text = text,
                    color = colors.itemTextColor(enabled),
                    fontSize = COUITheme.textStyles.headlineXS.fontSize,
                    fontWeight = FontWeight.Medium
                )
                summary?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = ListPreferenceDefaults.panelItemSummarySpacing),
                        color = colors.itemSummaryColor(enabled),
                        fontSize = COUITheme.textStyles.bodyM.fontSize
                    )
                }
            }
            endContent()
        }
        // ListPreference passes false only for the last entry, so dividers appear only between
        // items.
        if (showDivider) {
            HorizontalDivider()
        }
    }
}
