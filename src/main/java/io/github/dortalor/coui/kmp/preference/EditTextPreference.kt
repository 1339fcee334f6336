/*
 * Shows a preference row with the current string value and, when tapped, opens an overlay dialog
 * with a single-line text field for editing it. A row click copies the caller's value into a local
 * draft, and the dialog edits only that draft. Only the positive button hands the draft back
 * through onValueChange. One flag drives whether the dialog is shown, and a second keeps the row's
 * expanded look until the dialog's dismiss animation finishes.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.TextField
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldDefaults
import io.github.dortalor.coui.kmp.basic.TextFieldMode
import io.github.dortalor.coui.kmp.layout.DialogButtonBar
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.overlay.OverlayDialog
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The caller owns the committed value and must update it in onValueChange, or the row keeps
 * showing the old text. The positive button is disabled while the draft is empty unless
 * supportEmptyInput is true.
 */
@Composable
fun EditTextPreference(
    value: String,
    onValueChange: (String) -> Unit,
    title: String,
    positiveButtonText: String,
    negativeButtonText: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    dialogTitle: String = title,
    dialogMessage: String? = null,
    hint: String = "",
    showValue: Boolean = true,
    supportEmptyInput: Boolean = false,
    textFieldColors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
    renderInRootScaffold: Boolean = true,
    /** 对话框显示状态改变时回调，相同状态不会重复回调. */
    onExpandedChange: ((Boolean) -> Unit)? = null,
) {
    // Drives the dialog's show flag and is changed only through setExpanded, so onExpandedChange
    // fires once per real change.
    val isDialogShowing = remember { mutableStateOf(false) }
    // Drives the row's expanded look. It turns on at click and turns off only in
    // onDismissFinished, so it stays true after isDialogShowing becomes false, during the closing
    // animation.
    val isExpanded = remember { mutableStateOf(false) }
    // Draft text seeded only on first composition. Later changes to value do not reach it until
    // the row is clicked again.
    var editingValue by remember { mutableStateOf(value) }
    // Wrapped so the remembered click, dismiss and button lambdas read the newest value and
    // callbacks, not the ones captured at first composition.
    val latestValue = rememberUpdatedState(value)
    val latestOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)
    // Remembered once and ignores repeated states. For example, if a negative-button tap and a
    // dismiss request both pass false, only the first one flips the flag and notifies the caller.
    val setExpanded = remember {
        { expanded: Boolean ->
            if (isDialogShowing.value != expanded) {
                isDialogShowing.value = expanded
                currentOnExpandedChange.value?.invoke(expanded)
            }
        }
    }

    ArrowPreference(
        title = title,
        modifier =  modifier,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
                if (showValue && value.isNotEmpty()) {
                    // weight(1f, false) lets the value take at most the remaining width of the
                    // action row without being stretched to fill it. Long text is cut to one line
                    // with an ellipsis.
                    Text(
                        text = value,
                        modifier = Modifier.weight(1f, false),
                        color = if (enabled) COUITheme.colorScheme.labelSecondary else COUITheme.colorScheme.disabledNeutral,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = COUITheme.textStyles.bodyS
                    )
                }
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = {
            if (enabled) {
                // Reseed the draft from the latest value so text left over from a cancelled edit
                // is thrown away.
                editingValue = latestValue.value
                isExpanded.value = true
                setExpanded(true)
            }
        },
        holdDownState = isExpanded.value,
        enabled = enabled,
    )

    OverlayDialog(
        show = isDialogShowing.value,
        title = dialogTitle,
        summary = dialogMessage,
        onDismissRequest = { setExpanded(false) },
        onDismissFinished = { isExpanded.value = false },
        renderInRootScaffold = renderInRootScaffold,
        content = {
            EditTextPreferenceDialogField(
                text = editingValue,
                onTextChange = { editingValue = it },
                hint = hint,
                textFieldColors = textFieldColors,
                keyboardOptions = keyboardOptions
            )
        },
        footer = {
            DialogButtonBar(
                negative = DialogButtonBarAction(
                    text = negativeButtonText,
                ) {
                    setExpanded(false)
                },
                positive = DialogButtonBarAction(
                    text = positiveButtonText,
                    enabled = supportEmptyInput || editingValue.isNotEmpty(),
                ) {
                    // Commit the draft before closing. Cancelling and outside dismissal never call
                    // onValueChange.
                    latestOnValueChange.value(editingValue)
                    setExpanded(false)
                }
            )
        }
    )
}

/**
 * Single-line, line-style field that shows the hint as a placeholder and asks for focus when it
 * appears. The dialog owns the text through text and onTextChange.
 */
@Composable
private fun EditTextPreferenceDialogField(
    text: String,
    onTextChange: (String) -> Unit,
    hint: String,
    textFieldColors: TextFieldColors,
    keyboardOptions: KeyboardOptions,
) {
    val focusRequester = remember { FocusRequester() }
    // The key never changes, so focus is requested once each time the field enters composition.
    // runCatching swallows any failure from requestFocus so it cannot crash the dialog.
    LaunchedEffect(focusRequester) {
        runCatching { focusRequester.requestFocus() }
    }

    TextField(
        value = text,
        onValueChange = onTextChange,
        singleLine = true,
        modifier = Modifier
            .padding(horizontal = EditTextPreferenceDefaults.fieldHorizontalMargin)
            .padding(bottom = EditTextPreferenceDefaults.fieldBottomMargin)
            .fillMaxWidth()
            .focusRequester(focusRequester),
        mode = TextFieldMode.Line,
        colors = textFieldColors,
        minHeight = EditTextPreferenceDefaults.fieldMinHeight,
        label = hint,
        useLabelAsPlaceholder = true,
        keyboardOptions = keyboardOptions,
    )
}
