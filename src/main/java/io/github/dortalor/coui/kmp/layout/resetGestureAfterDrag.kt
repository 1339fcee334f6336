/*
 * Awaits the given reset after a drag and returns once it completes.
 */
package io.github.dortalor.coui.kmp.layout

private suspend fun resetGestureAfterDrag(resetGesture: suspend () -> Unit) {
    resetGesture()
}
