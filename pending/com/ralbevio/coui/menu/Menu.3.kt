/*
 * Holds the menu's spacing values, small accessors that read or write list state holders, the
 * click handler for a list item, and the composable that draws a menu header. The click handler
 * resets the shared nullable Int state to null through CouiMenuList_XXezeFA_lambda1, then
 * dispatches the click. The header reads LocalCouiMenuStyle for both its colour choice and its
 * text style.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.theme.CouiText

// This file shows part 3 of 8 of the top-level declarations in Menu.kt: the menu's
// spacing constants, some list state helpers, a list click handler and the menu header.
// Used here, declared in other parts:
//   private fun CouiMenuList_XXezeFA_lambda1(state: MutableState<Int?>, value: Int?)

private val CouiMenuItemStateHorizontalInset = 8.dp
/**
 * Added to the 8.dp inset, this gives the header 20.dp of start and end padding.
 */
private val CouiMenuItemContentHorizontalPadding = 12.dp
private val CouiMenuItemContentVerticalPadding = 8.dp
private val CouiMenuHeaderTopPadding = 4.dp

private fun CouiMenuList_XXezeFA_lambda0(state: MutableState<Int?>): Int? = state.value

private fun CouiMenuList_XXezeFA_lambda2(state: MutableState<Int?>): Int? = state.value

private fun CouiMenuList_XXezeFA_lambda4(state: MutableIntState): Int = state.intValue

private fun CouiMenuList_XXezeFA_lambda8(state: MutableState<Int>): Int = state.value

private fun CouiMenuList_XXezeFA_lambda9(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Clears the open state, then runs the item's own action or falls back to the list callback.
private fun CouiMenuList_XXezeFA_lambda16_1_2_0_0_0(
    onClick: (() -> Unit)?,
    onItemClick: (CouiMenuItem) -> Unit,
    item: CouiMenuItem,
    state: MutableState<Int?>,
) {
    // The reset runs before either action, so any action that reads the state sees null.
    CouiMenuList_XXezeFA_lambda1(state, null)
    // An item's own onClick wins, and onItemClick receives the item only when onClick is null.
    if (onClick != null) {
        onClick()
    } else {
        onItemClick(item)
    }
}

@Composable
private fun CouiMenuHeader(
    modifier: Modifier = Modifier,
    text: String,
    textAlign: TextAlign,
) {
    // The dark flag picks semi-transparent white text on dark styles and semi-transparent black
    // text otherwise.
    val isDark = isDark(LocalCouiMenuStyle.current)
    // Headers wrap to at most two lines, then end in an ellipsis. The bottom padding reuses the
    // item content's vertical padding.
    CouiText(
        text = text,
        color = if (isDark) Color(0x8AFFFFFF) else Color(0x8A000000),
        style = LocalCouiMenuStyle.current.headerTextStyle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = textAlign,
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding,
                top = CouiMenuHeaderTopPadding,
                end = CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding,
                bottom = CouiMenuItemContentVerticalPadding,
            ),
    )
}
