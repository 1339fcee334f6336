/*
 * Lays out a full-width, 64dp-high top app bar whose content can switch between a title and a
 * search field. When a theme tint is given, the toolbar style is rewritten with it and provided
 * through LocalCouiToolbarStyle to everything inside. One remembered FocusRequester is passed down
 * with focusPending and onFocused, so the content decides when to request focus and reports back.
 * Query, search, action and visibility values pass straight through to TopBarSearchContent.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.input.couiSearchRelocationBoundary

@Composable
fun TopAppBarSearch(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    style: CouiToolbarStyle = CouiTopAppBarButtonDefaults.style(false, true),
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    focusPending: Boolean,
    onFocused: () -> Unit,
    enabled: Boolean = true,
    visible: Boolean = true,
    endPadding: Dp = 6.dp,
    trailingIcon: @Composable () -> Unit = {},
    action: (@Composable () -> Unit)? = null,
    onActionClick: (() -> Unit)? = null,
    themeTint: Color = Color.Unspecified,
    title: @Composable () -> Unit
) {
    // Applies the theme tint to the toolbar material only when one is given
    val localStyle = remember(style, themeTint) {
        if (themeTint != Color.Unspecified) {
            // The new material lambda still calls the original style.material(isDark), so light
            // and dark handling is kept and only tintColor is replaced.
            style.copy(
                material = { isDark ->
                    style.material(isDark).copy(
                        tintColor = themeTint
                    )
                }
            )
        } else {
            style
        }
    }

    CompositionLocalProvider(
        LocalCouiToolbarStyle provides localStyle
    ) {
        // Remembered so the same requester survives recomposition; a fresh one each pass would no
        // longer be attached to the field it should focus.
        val focusRequester = remember { FocusRequester() }
        // The relocation boundary modifier comes after the width and height modifiers in the
        // chain.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxWidth()
                .height(64.dp)
                .then(couiSearchRelocationBoundary),
            contentAlignment = Alignment.CenterStart
        ) {
            TopBarSearchContent(
                visible = visible,
                state = state,
                endPadding = endPadding,
                title = title,
                action = action,
                enabled = enabled,
                onActionClick = onActionClick,
                query = query,
                onQueryChange = onQueryChange,
                onSearch = onSearch,
                placeholder = placeholder,
                focusRequester = focusRequester,
                focusPending = focusPending,
                onFocused = onFocused,
                trailingIcon = trailingIcon,
            )
        }
    }
}
