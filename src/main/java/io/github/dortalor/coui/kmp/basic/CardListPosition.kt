/*
 * Where a row sits in a grouped card list. The first row of a group gets extra room above it, the
 * last extra room below, a lone row both, so the rounded card's ends don't crowd the text.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class CardListPosition(val extraPaddingTop: Dp, val extraPaddingBottom: Dp) {
    None(0.dp, 0.dp),
    Full(4.dp, 4.dp),
    Head(4.dp, 0.dp),
    Middle(0.dp, 0.dp),
    Tail(0.dp, 4.dp),
}
