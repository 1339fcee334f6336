/*
 * Ties a CouiStateProgress to a Compose effect, so that leaving the effect disposes that progress
 * state.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.DisposableEffectResult

/**
 * 遮罩进度效果的 DisposableEffect 结果实现类
 * 当效果被释放时，释放进度状态
 */
public class CouiMaskProgressDisposable(
    private val effect: CouiStateProgress
) : DisposableEffectResult {
    override fun dispose() {
        effect.dispose()
    }
}
