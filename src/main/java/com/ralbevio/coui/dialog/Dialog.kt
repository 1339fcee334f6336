/*
 * Builds ColorOS-style dialogs by turning actions into button rows and passing them to
 * DialogWithActions, which places a fixed title, a scrolling message-and-content area and the
 * button block inside CouiDialogWindow. DialogActions measures every button label with a
 * TextMeasurer before composing. It splits rows whose labels do not fit side by side, and it adds
 * up button heights to decide whether the button block itself must scroll. It reports whether more
 * than one row is shown, and DialogWithActions combines that with the message's line count to
 * choose the message padding, so a layout may take one extra composition to settle.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.theme.CouiTheme

/**
 * ColorOS 风格对话框。
 *
 * 操作按钮按 [neutralAction]、[confirmAction]、[dismissAction] 的顺序各占一行；
 * 只有 [dismissAction] 与 [confirmAction] 时两者并排显示，文本放不下时再逐行排列。
 *
 * @param material 对话框材质。
 * @param cornerRadius 对话框圆角。
 */
@Composable
fun Dialog(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    confirmAction: CouiDialogAction,
    dark: Boolean = CouiTheme.isDark,
    title: String? = null,
    message: String? = null,
    dismissAction: CouiDialogAction? = null,
    neutralAction: CouiDialogAction? = null,
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark),
    shape: Shape = CouiDialogDefaults.shape,
    cornerRadius: Dp = Dp.Unspecified,
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    visible: Boolean? = null,
    themeTint: Color = CouiTheme.materialTintFor(dark),
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Neutral, confirm, dismiss is the one-per-row order, and it is also the order a
    // confirm/dismiss pair falls back to when it must be split.
    val actions = listOfNotNull(neutralAction, confirmAction, dismissAction)
    // True only when confirm and dismiss are given without a neutral action; the pair then shares
    // one row, listed dismiss first. Any neutral action puts every action on its own row.
    val multipleRows = neutralAction == null && dismissAction != null
    // Rows here hold at most three single actions or one pair, so the row check of the other
    // overload is not called. The neutral action is passed as the destructive one, so it gets the
    // destructive color unless it carries its own colors.
    DialogWithActions(
        modifier = modifier, onDismissRequest = onDismissRequest, dark = dark,
        title = title, message = message, placement = placement, colors = colors,
        shape = shape, cornerRadius = cornerRadius, material = material,
        backdrop = backdrop, properties = properties,
        visible = visible, themeTint = themeTint,
        actionRows = if (multipleRows) listOf(listOfNotNull(dismissAction, confirmAction)) else actions.map(::listOf),
        content = content,
        overflowOrder = if (multipleRows) actions else null,
        destructiveAction = neutralAction,
    )
}

/**
 * 使用显式操作行的 ColorOS 风格对话框。
 *
 * [actionRows] 须有 1 至 4 行，每行至少一个操作；同行按钮均分宽度，
 * 任一按钮文本放不下时该行拆为每个操作一行。
 */
@Composable
fun Dialog(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    actionRows: List<List<CouiDialogAction>>,
    dark: Boolean = CouiTheme.isDark,
    title: String? = null,
    message: String? = null,
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark),
    shape: Shape = CouiDialogDefaults.shape,
    cornerRadius: Dp = Dp.Unspecified,
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    visible: Boolean? = null,
    themeTint: Color = CouiTheme.materialTintFor(dark),
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Throws IllegalArgumentException before anything is shown if there are not 1 to 4 rows or any
    // row is empty.
    requireDialogActionRows(actionRows)
    DialogWithActions(
        modifier = modifier, onDismissRequest = onDismissRequest, dark = dark,
        title = title, message = message, placement = placement, colors = colors,
        shape = shape, cornerRadius = cornerRadius, material = material,
        backdrop = backdrop, properties = properties,
        visible = visible, themeTint = themeTint, actionRows = actionRows,
        content = content,
    )
}

/**
 * overflowOrder and destructiveAction are set only by the confirm/dismiss overload; they go
 * straight to DialogActions and do not change the layout here.
 */
@Composable
private fun DialogWithActions(
    modifier: Modifier,
    onDismissRequest: () -> Unit,
    dark: Boolean,
    title: String?,
    message: String?,
    placement: CouiDialogPlacement,
    colors: CouiDialogColors,
    shape: Shape,
    cornerRadius: Dp,
    material: CouiDialogMaterial?,
    backdrop: CouiBackdrop?,
    properties: DialogProperties,
    visible: Boolean?,
    themeTint: Color,
    actionRows: List<List<CouiDialogAction>>,
    content: @Composable ColumnScope.() -> Unit,
    overflowOrder: List<CouiDialogAction>? = null,
    destructiveAction: CouiDialogAction? = null,
) {
    CouiDialogWindow(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        colors = colors,
        dark = dark,
        placement = placement,
        shape = shape,
        cornerRadius = cornerRadius,
        material = material,
        backdrop = backdrop,
        properties = properties,
        visible = visible,
        themeTint = themeTint,
    ) {
        val buttonRows = actionRows.size
        // Keyed on message, so a new text starts again from one line until DialogText reports the
        // real count after measuring.
        val messageLineCount = remember(message) { mutableIntStateOf(1) }
        // Starts from the requested row count and is then corrected by DialogActions, which may
        // split one requested row into several; it resets when the requested count changes.
        val actionsMultipleRows = remember(buttonRows) { mutableStateOf(buttonRows > 1) }
        // Either a wrapped message or stacked buttons makes the message use the same padding as
        // when a title is present, even if there is none.
        val hasScrollableSection = messageLineCount.intValue > 1 || actionsMultipleRows.value
        Column(Modifier.fillMaxWidth()) {
            if (!title.isNullOrEmpty()) DialogTitle(title, colors.title)
            // weight(1f, fill = false) lets the message and custom content take up to whatever
            // height the title and buttons leave, and that part scrolls, so the buttons stay visible.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // Example: with no title, a one-line message and one button row, the message gets
                // messageTopWithoutTitle and messageBottomWithoutTitle; once it wraps to two
                // lines, top drops to 0 and bottom becomes messageBottom. The callback writes
                // state only when the count changes, so recomposition does not loop.
                if (!message.isNullOrEmpty()) DialogText(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = CouiDialogDefaults.contentPadding)
                        .padding(
                            top = if (!title.isNullOrEmpty() || hasScrollableSection) 0.dp else CouiDialogDefaults.messageTopWithoutTitle,
                            bottom = if (!title.isNullOrEmpty() || hasScrollableSection) CouiDialogDefaults.messageBottom else CouiDialogDefaults.messageBottomWithoutTitle,
                        ),
                    message, DialogTextKind.Message, colors.message,
                    { lines: Int -> if (messageLineCount.intValue != lines) messageLineCount.intValue = lines },
                )
                content()
            }
            DialogActions(
                actionRows = actionRows,
                overflowOrder = overflowOrder,
                destructiveAction = destructiveAction,
                colors = colors,
                dark = dark,
                material = material != null,
                themeTint = themeTint,
                onMultipleRows = { actionsMultipleRows.value = it },
            )
        }
    }
}

@Composable
internal fun DialogTitle(title: String, color: Color) {
    // The title's maximum height is derived from the current screen height, so a long title
    // scrolls in its own box instead of pushing out the message and buttons.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    Box(Modifier.fillMaxWidth().padding(
        start = CouiDialogDefaults.contentPadding,
        top = CouiDialogDefaults.titleTop,
        end = CouiDialogDefaults.contentPadding,
        bottom = CouiDialogDefaults.titleBottom,
    )) {
        DialogText(
            Modifier.fillMaxWidth()
                .heightIn(max = CouiDialogDefaults.titleMaxHeight(screenHeightDp))
                .verticalScroll(rememberScrollState()),
            title,
            DialogTextKind.Title,
            color,
        )
    }
}

/**
 * minRows lets callers require more than one row; the upper limit of 4 is fixed.
 */
internal fun requireDialogActionRows(actionRows: List<List<CouiDialogAction>>, minRows: Int = 1) {
    require(actionRows.size in minRows..4) { "操作行数必须在 $minRows 到 4 之间" }
    require(actionRows.all(List<CouiDialogAction>::isNotEmpty)) { "每行至少需要一个操作" }
}

@Composable
internal fun DialogActions(
    actionRows: List<List<CouiDialogAction>>,
    overflowOrder: List<CouiDialogAction>? = null,
    destructiveAction: CouiDialogAction? = null,
    colors: CouiDialogColors,
    dark: Boolean,
    material: Boolean,
    themeTint: Color,
    interactive: Boolean = true,
    onMultipleRows: (Boolean) -> Unit = {},
) {
    val density = LocalDensity.current
    val buttonTextStyle = rememberDialogTextStyle(DialogTextKind.Button)
    val textMeasurer = rememberTextMeasurer()
    val scrollState = rememberScrollState()
    val secondary = DialogButtonDefaults.secondaryColors(colors, dark, material, themeTint)
    BoxWithConstraints(Modifier.fillMaxWidth().zIndex(1f)) {
        val edgePadding = CouiDialogDefaults.buttonEdgePadding
        // The gap between buttons is twice buttonInsidePadding, rounded to whole pixels once, so
        // the width math and the Row spacing use the same value.
        val buttonGapPx = density.run { CouiDialogDefaults.buttonInsidePadding.roundToPx() } * 2
        val buttonGap = density.run { buttonGapPx.toDp() }
        val buttonTopPadding = CouiDialogDefaults.buttonTopPadding
        val buttonBottomPadding = CouiDialogDefaults.buttonBottomPadding
        val containerWidthPx = density.run { maxWidth.roundToPx() }
        // Pixel width available to a button row: the container minus edgePadding on each side.
        val rowWidthPx = containerWidthPx - density.run { edgePadding.roundToPx() } * 2
        val horizontalPaddingPx = density.run { CouiDialogDefaults.buttonHorizontalPadding.roundToPx() } * 2

        // 同行有 actionCount 个按钮时每个按钮可用的文本宽度。
        fun textWidth(actionCount: Int): Int =
            ((rowWidthPx - (actionCount - 1) * buttonGapPx) / actionCount - horizontalPaddingPx).coerceAtLeast(0)

        // 按钮高度：最多两行文本加上下内边距，且不低于按钮最小高度。
        fun buttonHeight(action: CouiDialogAction, maxTextWidth: Int, multiline: Boolean): Int {
            // The label is capped at two lines with an ellipsis, so a long label adds at most two
            // lines of height; 4dp of padding is added above and below it.
            val textHeight = textMeasurer.measure(
                action.text, buttonTextStyle, overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                constraints = Constraints(maxWidth = maxTextWidth),
            ).size.height + density.run { 4.dp.roundToPx() } * 2
            return maxOf(
                textHeight,
                density.run {
                    (if (multiline) CouiDialogDefaults.multilineButtonHeight else CouiDialogDefaults.buttonHeight).roundToPx()
                },
            )
        }

        // Gives each label's natural single-line width, without wrapping, which decides both
        // splitting and the multiline height. Entries are keyed by the action, so equal actions
        // share one entry.
        val textWidths = actionRows.flatten().associateWith { action ->
            textMeasurer.measure(action.text, buttonTextStyle, softWrap = false).multiParagraph.maxIntrinsicWidth
        }
        // Only the confirm/dismiss pair gets this fixed limit: half the container, halved as an
        // integer, minus one button's two horizontal paddings, one edge padding and half the gap.
        // Example: 640px container, horizontal padding 16, edge 24, inside 8 gives 320 − (32 + 24
        // + 8) = 256.
        val alignedSingleTextWidth: Float? = if (overflowOrder != null) {
            containerWidthPx / 2 - density.run {
                (CouiDialogDefaults.buttonHorizontalPadding * 2f + edgePadding + CouiDialogDefaults.buttonInsidePadding).toPx()
            }
        } else {
            null
        }
        // Other rows use textWidth for their size. Example: rowWidthPx 600, gap 16, horizontal
        // padding 24 per side, two actions gives (600 − 16) / 2 − 48 = 244, so a 250px label
        // splits the row. Single-action rows never split; a split row becomes one row per action,
        // in overflowOrder when given, otherwise in row order.
        val displayRows = actionRows.flatMap { row ->
            val rowTextLimit = alignedSingleTextWidth ?: textWidth(row.size).toFloat()
            if (row.size > 1 && row.any { action -> textWidths.getValue(action) > rowTextLimit }) {
                (overflowOrder ?: row).map { action -> listOf(action) }
            } else {
                listOf(row)
            }
        }
        // Runs after each successful composition, so DialogWithActions sees a split row on the
        // following composition.
        SideEffect { onMultipleRows(displayRows.size > 1) }
        val primary = DialogButtonDefaults.primaryColors(CouiTheme.colorSchemeFor(dark).controlAccent)
        // Each row's height is its tallest button plus buttonTopPadding above and below. It uses
        // the same multiline rule as the drawn buttons, so the estimate matches what is shown.
        val totalButtonsHeight = displayRows.sumOf { row ->
            val buttonTextWidth = textWidth(row.size)
            val rowHeight = row.maxOf { action ->
                buttonHeight(action, buttonTextWidth, row.size == 1 && textWidths.getValue(action) > buttonTextWidth)
            }
            rowHeight + density.run { buttonTopPadding.roundToPx() } * 2
        }
        // The last row has buttonBottomPadding below it instead of buttonTopPadding, so one top
        // padding is swapped for the bottom one. Example: two 120px rows with top 12 and bottom 24
        // give 2 × 144 = 288, then 288 + 24 − 12 = 300.
        val totalButtonsHeightPx = totalButtonsHeight + density.run { buttonBottomPadding.roundToPx() } -
            density.run { buttonTopPadding.roundToPx() }
        // Scrolling turns on only when the estimate is taller than the height offered; with
        // unbounded height, maxHeight is Constraints.Infinity and the block never scrolls.
        val useScrollableButtons = totalButtonsHeightPx > constraints.maxHeight
        Column(if (useScrollableButtons) Modifier.verticalScroll(scrollState) else Modifier) {
            // 按钮行结构变化时重建各行。
            key(displayRows.map(List<CouiDialogAction>::size)) {
                displayRows.forEachIndexed { rowIndex, row ->
                    val rowTextWidth = textWidth(row.size)
                    // The bottom padding chosen here is the same last-row swap used in the height
                    // estimate.
                    Row(
                        Modifier.fillMaxWidth().padding(
                            start = edgePadding,
                            top = buttonTopPadding,
                            end = edgePadding,
                            bottom = if (rowIndex == displayRows.lastIndex) buttonBottomPadding else buttonTopPadding,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(buttonGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { action ->
                            DialogActionButton(
                                action = action,
                                colors = action.colors ?: when {
                                    // Compared by identity, so only the very object passed as the
                                    // neutral action gets the destructive color, not an equal
                                    // copy; an action's own colors always take precedence.
                                    action === destructiveAction -> secondary.copy(content = colors.destructive)
                                    action.style == CouiDialogActionStyle.Primary -> primary
                                    else -> secondary
                                },
                                dark = dark,
                                material = material,
                                modifier = Modifier.weight(1f),
                                multiline = row.size == 1 && textWidths.getValue(action) > rowTextWidth,
                                interactive = interactive,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DialogActionButton(
    action: CouiDialogAction,
    colors: CouiDialogActionColors,
    dark: Boolean,
    material: Boolean,
    modifier: Modifier,
    multiline: Boolean,
    interactive: Boolean,
) {
    // Clicks are ignored when the buttons are non-interactive or the action is disabled. The
    // minimum height matches buttonHeight, so the drawn button is never shorter than the estimate.
    DialogButton(
        modifier.heightIn(min = if (multiline) CouiDialogDefaults.multilineButtonHeight else CouiDialogDefaults.buttonHeight),
        action.text,
        { if (interactive && action.enabled) action.onClick() },
        dark,
        colors,
        action.enabled,
        action.style,
        material,
    )
}
