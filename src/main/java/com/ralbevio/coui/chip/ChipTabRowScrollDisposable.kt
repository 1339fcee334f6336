/*
 * Adapter that lets a DisposableEffect hand the scroll's cleanup to Compose.
 */
package com.ralbevio.coui.chip

import androidx.compose.runtime.DisposableEffectResult

/** 作用域销毁时释放滚动状态。 */
internal class ChipTabRowScrollDisposable(private val scroll: ChipRowScroll) : DisposableEffectResult {
    override fun dispose() {
        scroll.dispose()
    }
}
