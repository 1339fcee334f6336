/*
 * Disposes the right expansion when the owning DisposableEffect is disposed.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.DisposableEffectResult

private class RightExpansionDisposable(
    private val rightExpansion: CouiFabExpansion,
) : DisposableEffectResult {
    override fun dispose() {
        rightExpansion.dispose()
    }
}
