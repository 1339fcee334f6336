/*
 * Disposes the left expansion when the owning DisposableEffect is disposed.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.DisposableEffectResult

private class LeftExpansionDisposable(
    private val leftExpansion: CouiFabExpansion,
) : DisposableEffectResult {
    override fun dispose() {
        leftExpansion.dispose()
    }
}
