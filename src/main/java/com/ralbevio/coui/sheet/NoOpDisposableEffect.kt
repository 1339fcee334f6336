/*
 * An effect result for cases that need no cleanup; disposing it does nothing.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffect : DisposableEffectResult {
  override fun dispose() {}
}
