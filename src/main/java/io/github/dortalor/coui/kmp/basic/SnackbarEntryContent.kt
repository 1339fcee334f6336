/*
 * Renders one snackbar entry by calling the given content with its data inside a Box that uses
 * layerOverflowInner with SnackbarShadowOverflow.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.utils.layerOverflowInner

internal class SnackbarEntryContent(
    private val content: @Composable (SnackbarData) -> Unit,
    private val entry: SnackbarHostState.SnackbarEntry,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedVisibilityScope) {
        Box(
            modifier = Modifier.layerOverflowInner(SnackbarShadowOverflow)
        ) {
            content(entry.data)
        }
    }
}
