/*
 * Interactions beyond Compose's own that COUIIndication draws: a selection (shown like focus) and a
 * touch-select, where a finger sliding over a list selects the item under it (shown like a press,
 * with no animation).
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.interaction.Interaction

sealed interface COUISelectInteraction : Interaction {
    class Select : COUISelectInteraction
    class Unselect(val select: Select) : COUISelectInteraction
}

sealed interface COUITouchSelectInteraction : Interaction {
    class Enter : COUITouchSelectInteraction
    class Exit(val enter: Enter) : COUITouchSelectInteraction
}
