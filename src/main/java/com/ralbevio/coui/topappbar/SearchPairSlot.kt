/*
 * Identifies one of two search-pair slots: Input or Action.
 */
package com.ralbevio.coui.topappbar

internal enum class SearchPairSlot {
    Input,
    Action,
}
