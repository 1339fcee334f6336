/*
 * Awaits the given reset after navigation and returns only once it completes.
 */
package io.github.dortalor.coui.kmp.layout

private suspend fun resetGestureAfterNavigation(resetGesture: suspend () -> Unit) {
    resetGesture()
}
