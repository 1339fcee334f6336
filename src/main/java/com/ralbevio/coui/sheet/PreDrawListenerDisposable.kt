/*
 * Lets a Compose DisposableEffect remove a one-shot pre-draw listener from its view on disposal.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.OneShotPreDrawListener

class PreDrawListenerDisposable(
    private val listener: OneShotPreDrawListener,
) : DisposableEffectResult {
    override fun dispose() = listener.removeListener()
}
