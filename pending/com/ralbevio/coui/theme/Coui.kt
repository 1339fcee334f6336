/*
 * Holds one process-wide default style, which starts as NativeCouiStyle and may be replaced only
 * once.
 */
package com.ralbevio.coui.theme

object Coui {
    @Volatile private var initialized = false

    @Volatile internal var defaultStyle: CouiStyle = NativeCouiStyle
        private set

    @Synchronized
    fun initialize(defaultStyle: CouiStyle) {
        // A second call throws IllegalStateException.
        check(!initialized) { "Coui 已初始化，不能重复设置默认样式" }
        this.defaultStyle = defaultStyle
        initialized = true
    }
}
