/*
 * Renders a settings row whose checked state is toggled by tapping anywhere on the row, with a
 * display-only checkbox at the start or end. The caller owns the state: each tap plays a haptic
 * effect and passes the inverted `checked` to `onCheckedChange`, then waits for a new `checked` to
 * be passed back. The public composable builds start and end slot lambdas and hands them, with the
 * click handler, to `BasicComponent`. The two private helpers draw the checkbox for either slot.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.CheckboxColors
import io.github.dortalor.coui.kmp.basic.CheckboxDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.preference.internal.StartActionSlot
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

/**
 * KMP version of `CheckboxPreference` for common settings with a simple checkbox.
 *
 * @param title The title of the preference.
 * @param checked The checked state of the checkbox.
 * @param onCheckedChange The callback to be invoked when the checked state changes.
 * @param modifier The modifier to be applied to the component.
 * @param titleColor The color for the title text.
 * @param summary The optional summary text.
 * @param summaryColor The color for the summary text.
 * @param checkboxColors The colors for the checkbox.
 * @param startAction The optional action to be displayed at the start.
 * @param endActions The optional actions to be displayed at the end, before the checkbox.
 * @param checkboxLocation The location of the checkbox.
 * @param bottomAction The optional action to be displayed at the bottom.
 * @param insideMargin The internal padding.
 * @param cardListPosition The position of this component within a card list.
 * @param holdDownState The hold-down state.
 * @param enabled Whether the component and the checkbox are enabled.
 */
@Composable
public fun CheckboxPreference(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    checkboxColors: CheckboxColors = CheckboxDefaults.checkboxColors(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    checkboxLocation: CheckboxLocation = CheckboxLocation.End,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    holdDownState: Boolean = false,
    enabled: Boolean = true
) {
    // The State object stays the same across recompositions while its value follows the newest
    // callback, so the remembered click lambda below always calls the current `onCheckedChange`
    // without being rebuilt when the caller passes a new lambda.
    val onCheckedChangeState = rememberUpdatedState(onCheckedChange)
    val haptic = rememberCouiHaptic()

    // The start slot exists only when it has something to show: the checkbox placed at Start, a
    // caller `startAction`, or both. Otherwise it is null, so `BasicComponent` gets no start
    // content.
    val resolvedStartAction: (@Composable () -> Unit)? = if (checkboxLocation == CheckboxLocation.Start || startAction != null) {
        {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
            ) {
                // Order inside the row is fixed: the checkbox comes first, then the caller's start
                // action.
                if (checkboxLocation == CheckboxLocation.Start) {
                    CheckboxPreferenceStartAction(checked, enabled, checkboxColors)
                }
                if (startAction != null) {
                    // `weight(1f, fill = false)` caps the caller content at the remaining width
                    // without stretching it to fill that width.
                    StartActionSlot(
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .weight(1f, fill = false),
                        rightPadding = 5.dp,
                        content = startAction
                    )
                }
            }
        }
    } else {
        null
    }

    // `checked` is captured and is a key, so the lambda is rebuilt whenever it changes. For
    // example, a tap while `checked` is true passes false. When `enabled` is false, `takeIf`
    // yields null, so neither the haptic effect nor the callback runs.
    val onClick: (() -> Unit)? = remember(onCheckedChangeState, enabled, haptic, checked) {
        {
            onCheckedChangeState.value.takeIf { enabled }?.let {
                // The haptic effect fires before the callback, and only when the tap will be
                // reported.
                haptic(CouiHapticEffect.Switch)
                it(!checked)
            }
        }
    }

    // The slot lambda is always supplied. When `endActions` is null and `checkboxLocation` is not
    // End, it emits nothing.
    val resolvedEndAction: @Composable RowScope.() -> Unit = {
        if (endActions != null) {
            // The 8dp end padding separates the caller's end actions from the checkbox that may
            // follow them.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .align(Alignment.CenterVertically)
                    .weight(1f, fill = false)
            ) {
                endActions()
            }
        }
        if (checkboxLocation == CheckboxLocation.End) {
            CheckboxPreferenceEndAction(checked, enabled, checkboxColors)
        }
    }

    // `Role.Checkbox` on the whole row makes the row the single toggle target for clicks and
    // accessibility. Both checkboxes are passed a null `onCheckedChange`, so a tap on them is
    // handled by this row's `onClick`.
    BasicComponent(
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = resolvedStartAction,
        endActions = resolvedEndAction,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        role = Role.Checkbox,
        holdDownState = holdDownState,
        enabled = enabled,
        modifier = modifier,
    )
}

// region Reusable Composables

@Composable
private fun CheckboxPreferenceStartAction(
    checked: Boolean,
    enabled: Boolean,
    checkboxColors: CheckboxColors
) {
    // `ToggleableState(checked)` maps true to On and false to Off, so the indeterminate state
    // never appears here. The 5dp end padding spaces the checkbox from any start action placed
    // after it.
    Checkbox(
        state = ToggleableState(checked),
        onClick = null,
        modifier = Modifier.padding(end = 5.dp),
        colors = checkboxColors,
        enabled = enabled
    )
}

/**
 * Same display-only checkbox as the start variant but without padding, since it sits last in the
 * end slot.
 */
@Composable
private fun CheckboxPreferenceEndAction(
    checked: Boolean,
    enabled: Boolean,
    checkboxColors: CheckboxColors
) {
    Checkbox(
        state = ToggleableState(checked),
        onClick = null,
        colors = checkboxColors,
        enabled = enabled
    )
}
// endregion
