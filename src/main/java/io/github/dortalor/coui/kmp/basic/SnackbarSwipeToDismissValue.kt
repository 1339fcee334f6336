package io.github.dortalor.coui.kmp.basic

/**
 * Swipe-to-dismiss states of a snackbar.
 */
internal enum class SnackbarSwipeToDismissValue {
    /** A swipe from the start of the screen to the end of the screen. */
    StartToEnd,

    /** A swipe from the end of the screen to the start of the screen. */
    EndToStart,

    /** The default state, when no swipe is in progress. */
    Settled
}
