/*
 * Where the last press on an anchor went down, so that a popup opened by that press (a context
 * menu) opens at the finger rather than at the anchor's edge. preciseClickAnchor records each
 * press before the anchor's own handlers see it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.round

@Stable
class PreciseClickState {
    /** The last press, in the anchor's coordinates; null before the first one. */
    var pressPosition: Offset? by mutableStateOf(null)
        internal set

    /** A point-sized anchor at the press inside [anchorBounds], or the bounds themselves before any press. */
    fun anchorBounds(anchorBounds: IntRect): IntRect = pressPosition?.let { press ->
        val at = anchorBounds.topLeft + press.round()
        IntRect(at, at)
    } ?: anchorBounds
}

@Composable
fun rememberPreciseClickState(): PreciseClickState = remember { PreciseClickState() }

fun Modifier.preciseClickAnchor(state: PreciseClickState): Modifier = pointerInput(state) {
    awaitEachGesture {
        state.pressPosition = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).position
    }
}
