/*
 * Tears down a button feedback effect: dispose first detaches the window-focus listener from the
 * view, then disposes the press mask, so no focus change can reach the mask afterwards.
 */
package com.ralbevio.coui.effect

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

/**
 * 按钮触感反馈效果的 DisposableEffect 结果实现类
 * 当效果被释放时，移除窗口焦点监听器并释放按压遮罩
 */
internal class CouiButtonFeedbackDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val listPress: CouiListPressMask,
) : DisposableEffectResult {
    override fun dispose() {
        // 移除窗口焦点变化监听器
        if (view.viewTreeObserver.isAlive) {
            // The isAlive check is needed because calling methods on a dead ViewTreeObserver
            // throws; the mask is disposed either way.
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
        listPress.dispose()
    }
}
