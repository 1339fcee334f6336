/*
 * Renders a modal single-choice picker. SingleChoiceDialog checks its title and action rows, wraps
 * dismissal so it fires only while visible, and places its content inside CouiDialogWindow. The
 * window holds a fixed title, then a scrollable area with an optional message and the radio list
 * from SingleChoiceList, then optional action rows below. The caller keeps the selection: it
 * passes selectedValue in and gets picks back through onItemSelected, so a row shows as checked
 * only after the caller feeds the new value back. The visible flag gates both dismissal and row
 * clicks.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.window.DialogProperties
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.couiButtonFeedback
import com.ralbevio.coui.layout.Divider
import com.ralbevio.coui.layout.Item
import com.ralbevio.coui.menu.rememberCouiWindowBackdrop
import com.ralbevio.coui.radiobutton.CouiRadioButtonDefaults
import com.ralbevio.coui.radiobutton.RadioButton
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * Several defaults build on earlier parameters: properties takes title as the window title, colors
 * and themeTint follow dark, and material depends on backdrop. Callers who override one of these
 * should keep them consistent.
 */
@Composable
fun <T> SingleChoiceDialog(
    modifier: Modifier = Modifier,
    visible: Boolean,
    title: String,
    items: List<CouiSingleChoiceItem<T>>,
    selectedValue: T,
    onItemSelected: (T) -> Unit,
    onDismissRequest: () -> Unit,
    actionRows: List<List<CouiDialogAction>> = emptyList(),
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false, windowTitle = title),
    backdrop: CouiBackdrop? = rememberCouiWindowBackdrop(),
    dark: Boolean = CouiTheme.isDark,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark),
    material: CouiDialogMaterial? = if (backdrop != null && CouiDialogDefaults.isMaterialSupported) {
        // A material is built only when a backdrop exists and materials are supported. Otherwise
        // it is null, which also passes material = false to the action rows.
        CouiDialogDefaults.material(dark)
    } else {
        null
    },
    themeTint: Color = CouiTheme.materialTintFor(dark),
    message: String? = null
) {
    // A blank title throws IllegalArgumentException before anything is composed. The title is also
    // the default windowTitle.
    require(title.isNotBlank()) { "单选弹窗标题不能为空" }
    // The action rows are optional here (none by default), so zero rows pass.
    requireDialogActionRows(actionRows, minRows = 0)

    // Keyed on visible and the callback, so the lambda is rebuilt when either changes. The check
    // drops dismiss requests made while the dialog is not visible. The trailing Unit keeps the
    // lambda typed as () -> Unit.
    val requestDismiss = remember(visible, onDismissRequest) {
        {
            if (visible) {
                onDismissRequest()
            }
            Unit
        }
    }

    CouiDialogWindow(
        modifier = modifier,
        visible = visible,
        placement = placement,
        properties = properties,
        material = material,
        backdrop = backdrop,
        dark = dark,
        onDismissRequest = requestDismiss,
        colors = colors,
        themeTint = themeTint
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DialogTitle(title, colors.title)

            // weight(1f, fill = false) lets this middle section shrink when content is tall,
            // leaving room for the title and actions, without stretching when content is short.
            // verticalScroll makes the overflow reachable.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A local copy lets Kotlin smart-cast to String after the null-or-blank check. A
                // null or blank message renders nothing.
                val safeMessage = message
                if (!safeMessage.isNullOrBlank()) {
                    DialogText(
                        text = safeMessage,
                        kind = DialogTextKind.Message,
                        color = colors.message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = CouiDialogDefaults.contentPadding)
                            .padding(bottom = CouiDialogDefaults.messageBottom)
                    )
                }

                // Passing visible as interactive makes the rows ignore taps while the dialog is
                // not visible.
                SingleChoiceList(
                    items = items,
                    selectedValue = selectedValue,
                    onItemSelected = onItemSelected,
                    interactive = visible,
                    dark = dark,
                    colors = colors
                )
            }

            // With no action rows, the action area is left out entirely rather than drawn empty.
            if (actionRows.isNotEmpty()) {
                DialogActions(
                    actionRows = actionRows,
                    interactive = visible,
                    dark = dark,
                    colors = colors,
                    material = material != null,
                    themeTint = themeTint
                )
            }
        }
    }
}

/**
 * Draws one row per item, each with an optional icon, the item text and a trailing radio button.
 * Rows are separated by dividers, and the whole column forms one selectable group so accessibility
 * services treat it as a radio set.
 */
@Composable
private fun <T> SingleChoiceList(
    items: List<CouiSingleChoiceItem<T>>,
    selectedValue: T,
    onItemSelected: (T) -> Unit,
    interactive: Boolean,
    dark: Boolean,
    colors: CouiDialogColors
) {
    // Items must exist and their values must be distinct, since values key the rows.
    require(items.isNotEmpty() && items.distinctBy { it.value }.size == items.size) {
        "单选弹窗需要至少一个选项，且选项值必须唯一"
    }

    // The scheme is read for the given dark flag rather than the ambient theme, so the radio
    // accent and divider color match the dialog's own mode.
    val scheme = CouiTheme.colorSchemeFor(dark)
    val radioColors = CouiRadioButtonDefaults.colors(scheme.controlAccent, dark)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // key(item.value) ties each row's remembered state, such as its interaction source, to the
        // item value, so that state follows the item if the list is reordered. Duplicate values
        // would share keys, which is why uniqueness is required above.
        items.forEachIndexed { index, item ->
            key(item.value) {
                // Selection is by equality, so if selectedValue matches no item, no row appears
                // checked.
                val selected = item.value == selectedValue
                // A row responds only when both flags hold. For example, visible = true with
                // enabled = false gives false: the row is still shown, in the disabledAction
                // color, but ignores input.
                val interactionEnabled = interactive && item.enabled
                val foreground = if (item.enabled) colors.action else colors.disabledAction
                // One interaction source is shared by couiButtonFeedback and selectable, so the
                // highlight follows the same presses. Setting indication = null leaves the
                // feedback modifier as the only visual response.
                val interactionSource = remember { MutableInteractionSource() }
                val icon = item.icon
                Item(
                    modifier = Modifier
                        .heightIn(min = SingleChoiceListDefaults.rowHeight)
                        .couiButtonFeedback(
                            dark = dark,
                            interactionSource = interactionSource,
                            enabled = interactionEnabled,
                            pressFeedback = true
                        )
                        .selectable(
                            selected = selected,
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = interactionEnabled,
                            role = Role.RadioButton,
                            onClick = remember(interactionEnabled, onItemSelected, item) {
                                {
                                    // The flag is checked again inside the click, so a call made
                                    // while the row is disabled still does nothing.
                                    if (interactionEnabled) {
                                        onItemSelected(item.value)
                                    }
                                    Unit
                                }
                            }
                        ),
                    icon = if (icon == null) {
                        null
                    } else {
                        {
                            // Clearing the icon's semantics keeps it out of accessibility output,
                            // so the row is announced by its text and radio role.
                            Box(modifier = Modifier.clearAndSetSemantics { }) {
                                ProvideCouiContent(foreground) {
                                    icon()
                                }
                            }
                        }
                    },
                    trailing = {
                        RadioButton(
                            Modifier.padding(start = SingleChoiceListDefaults.indicatorSpacing),
                            selected,
                            item.enabled,
                            radioColors
                        )
                    },
                    contentPadding = SingleChoiceListDefaults.rowContentPadding
                ) {
                    Text(
                        text = item.text,
                        kind = CouiTextKind.ItemTitle,
                        color = foreground
                    )
                }

                // Dividers go only between rows. With three items, rows 0 and 1 get one and the
                // last row does not.
                if (index < items.lastIndex) {
                    Divider(
                        startIndent = SingleChoiceListDefaults.horizontalPadding,
                        endIndent = SingleChoiceListDefaults.horizontalPadding,
                        color = scheme.outlineVariant
                    )
                }
            }
        }
    }
}
