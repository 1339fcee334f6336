/*
 * Holds one row's observable state: a count of attach calls, a selected flag, a list position, and
 * a divider start in pixels that is -1 when unset.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CardListItemState {
    private var attached by mutableIntStateOf(0)
    var selected by mutableStateOf(false)
    var position by mutableStateOf(CardListPosition.None)
    var dividerStart by mutableIntStateOf(-1)

    val isAttached: Boolean
        get() = attached > 0

    fun attach() {
        attached++
    }

    fun detach() {
        attached--
        if (attached <= 0) {
            attached = 0
            selected = false
        }
    }
}
