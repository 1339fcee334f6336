/*
 * Draws the search field of a top app bar, whose look follows an external progress value and whose
 * layout direction is passed in as a flag. SearchInput takes focus when a caller marks focus as
 * pending, then reports back through onFocused. It always measures the field at fullWidth,
 * whatever width the parent offers, and pins it to one edge. The placeholder text and trailing
 * icon fade in with progress, while the search icon stays fully visible.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.search.CouiSearchBarDefaults
import com.ralbevio.coui.search.CouiSearchIcon
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiText
import com.ralbevio.coui.theme.LocalCouiContentColor
import com.ralbevio.coui.theme.LocalCouiTextStyle
import kotlin.math.roundToInt

@Composable
private fun SearchInput(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    requester: FocusRequester,
    enabled: Boolean,
    active: Boolean,
    progress: Float,
    fullWidth: Float,
    rtl: Boolean,
    focusPending: Boolean,
    onFocused: () -> Unit,
    trailingIcon: @Composable () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // Requests focus and shows the keyboard once the field is enabled and active.
    LaunchedEffect(focusPending, enabled, active) {
        // The effect restarts whenever any key changes, so focus is tried again once the field
        // turns both enabled and active while a request is still pending.
        if (focusPending && enabled && active) {
            // The keyboard is shown only when focus was actually granted.
            if (requester.requestFocus()) {
                keyboard?.show()
            }
            // onFocused runs even when the request fails, so the pending flag is cleared either
            // way and focus is not retried until a key changes again.
            onFocused()
        }
    }
    // Measures the field at the full width and anchors it to the start or end edge.
    val measurePolicy = remember(fullWidth, rtl) {
        // Height follows maxHeight, but width ignores the incoming constraints: fullWidth 312.4
        // gives a fixed 312 px child even inside a narrower box. measurables.single() relies on
        // the content below holding exactly one child.
        MeasurePolicy { measurables, constraints ->
            val placeable = measurables.single()
                .measure(Constraints.fixed(fullWidth.roundToInt(), constraints.maxHeight))
            layout(constraints.maxWidth, constraints.maxHeight) {
                // place() does not mirror for RTL, which is why the edge is chosen here. With
                // maxWidth 200 and width 312, RTL gives x = -112: the end edges line up and the
                // start side overhangs to the left.
                placeable.place(if (rtl) constraints.maxWidth - placeable.width else 0, 0)
            }
        }
    }
    Layout(
        content = {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(requester)
                    .semantics { contentDescription = placeholder }
                    .then(if (!active) Modifier.clearAndSetSemantics { } else Modifier),
                enabled = enabled && active,
                textStyle = LocalCouiTextStyle.current.copy(
                    color = LocalCouiContentColor.current,
                    fontSize = 15.sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                singleLine = true,
                cursorBrush = SolidColor(LocalCouiToolbarStyle.current.cursorColor),
                decorationBox = { input ->
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 36dp slot keeps the search icon in one place. The icon has no
                        // content description because the field already carries one.
                        Box(
                            modifier = Modifier.padding(start = 2.dp).size(36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CouiIcon(
                                modifier = Modifier.size(CouiSearchBarDefaults.IconSize),
                                imageVector = CouiSearchIcon.imageVector,
                                contentDescription = null,
                            )
                        }
                        // Progress is clamped so that values outside 0..1 from an animation still
                        // give a valid alpha.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .graphicsLayer { alpha = progress.coerceIn(0f, 1f) },
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is drawn behind the input in the same box and only
                            // while the query is empty. It uses 60% of the current content alpha.
                            if (query.isEmpty()) {
                                CouiText(
                                    text = placeholder,
                                    color = LocalCouiContentColor.current.copy(
                                        alpha = LocalCouiContentColor.current.alpha * 0.6f,
                                    ),
                                    fontSize = 15.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                            // The decoration box must call input() once to render the editable
                            // text itself.
                            input()
                        }
                        Box(
                            modifier = Modifier.graphicsLayer { alpha = progress.coerceIn(0f, 1f) },
                        ) {
                            // The trailing icon shares the same fade as the placeholder.
                            trailingIcon()
                        }
                    }
                },
            )
        },
        measurePolicy = measurePolicy,
    )
}
