/*
 * Releases a toolbar ripple when its effect leaves. It clears the pressed state, skips the
 * animation to that state, hides the drawable, drops every handler message posted with the ripple
 * as token, and lastly detaches the callback.
 */
package com.ralbevio.coui.effect

import android.graphics.drawable.RippleDrawable
import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult

/**
 * 工具栏波纹效果的 DisposableEffect 结果实现类
 * 当效果被释放时，清除波纹状态并移除回调
 */
public class ToolbarRippleDisposable(
    private val ripple: RippleDrawable,
    private val handler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        // 清除波纹状态
        ripple.state = intArrayOf()
        // 跳转到当前状态
        ripple.jumpToCurrentState()
        // 设置波纹为不可见
        ripple.setVisible(false, false)
        // 移除该波纹的所有待执行回调
        handler.removeCallbacksAndMessages(ripple)
        // 释放回调
        ripple.callback = null
    }
}
