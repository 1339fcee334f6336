/*
 * Keeps one ToolbarAnimation for the life of the composition, replays it whenever its batch value
 * changes, and disposes it when the composition leaves.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/** Remembers a toolbar animation, plays each new batch and disposes it with the composition. */
@Composable
internal fun rememberToolbarAnimation(initial: ToolbarGroup): ToolbarAnimation {
    val animation = remember { ToolbarAnimation(initial) }
    val batch = animation.batch
    // Keying on batch cancels the running play coroutine and starts a new one each time a new
    // batch is published.
    LaunchedEffect(batch) {
        animation.play(batch)
    }
    DisposableEffect(animation) {
        onDispose(animation::dispose)
    }
    return animation
}
