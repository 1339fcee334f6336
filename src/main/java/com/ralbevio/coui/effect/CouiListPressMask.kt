/*
 * Tracks touch and semantic press inputs and drives a CouiStateProgress toward shown or hidden,
 * animating the changes.
 */
package com.ralbevio.coui.effect

/** 触摸或语义按下时显示按下遮罩；触摸抬起后忽略语义按下，直至语义状态释放。 */
internal class CouiListPressMask() {
    private var touched = false
    private var semanticPressed = false
    private var awaitingSemanticRelease = false
    private var enabled = true
    private var disposed = false
    private val effect = CouiStateProgress()

    val progress: Float
        get() = effect.value

    fun touch(isTouched: Boolean) {
        touched = isTouched
        // Lifting a touch blocks semantic presses, and pressing clears the block.
        awaitingSemanticRelease = !isTouched
        update()
    }

    fun updateState(active: Boolean, pressed: Boolean) {
        enabled = active
        // Only a semantic release lifts the block.
        if (!pressed) awaitingSemanticRelease = false
        semanticPressed = pressed && !awaitingSemanticRelease
        update()
    }

    private fun update() {
        if (disposed) return
        // Disabling hides the mask at once through reset, without animation.
        if (!enabled) {
            clear()
            return
        }
        val active = touched || semanticPressed && !awaitingSemanticRelease
        effect.setActive(active, animate = true)
    }

    fun clear() {
        touched = false
        semanticPressed = false
        awaitingSemanticRelease = true
        effect.reset()
    }

    fun release() {
        touched = false
        semanticPressed = false
        awaitingSemanticRelease = true
        update()
    }

    /**
     * Once disposed, update does nothing, so later touch, updateState or release calls leave the
     * effect untouched.
     */
    fun dispose() {
        disposed = true
        clear()
        effect.dispose()
    }
}
