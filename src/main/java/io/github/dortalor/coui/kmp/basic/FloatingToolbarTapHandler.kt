/*
 * Runs a tap detector with an empty callback, so taps on this area are recognized but trigger
 * nothing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 拦截点击手势，点击本身不做处理
private object FloatingToolbarTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
