/*
 * Connects a CouiBackdrop to the node's lifecycle: while attached, every view-tree pre-draw pass
 * invalidates it, global positioning feeds it coordinates, and draw hands recording and drawing to
 * it. Detach removes the listeners and detaches the backdrop. Focus logging and source
 * registration are set up only when diagnostics are enabled at attach.
 */
package com.ralbevio.coui.backdrop

import android.view.ViewTreeObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireView
import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics

internal class BackdropNode(
    var backdrop: CouiBackdrop,
    private val renderSource: Boolean,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode,
    ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnWindowFocusChangeListener {
    private var observer: ViewTreeObserver? = null

    override fun onAttach() {
        val newObserver = requireView().viewTreeObserver
        newObserver.addOnPreDrawListener(this)
        // The observer is kept so that onDetach removes the listeners from the same observer they
        // were added to.
        observer = newObserver
        if (CouiRenderDiagnostics.enabled) {
            observer?.addOnWindowFocusChangeListener(this)
            CouiRenderDiagnostics.attachSource(backdrop) { invalidateDraw() }
        }
    }

    override fun onDetach() {
        // A stored observer may have died; fall back to the view's current one.
        val currentObserver = observer?.takeIf { it.isAlive } ?: requireView().viewTreeObserver
        currentObserver.removeOnPreDrawListener(this)
        currentObserver.removeOnWindowFocusChangeListener(this)
        CouiRenderDiagnostics.detachSource(backdrop)
        // Cleared so that a later attach starts from the view's current observer.
        observer = null
        backdrop.detach()
    }

    /**
     * The backdrop is invalidated before every frame the view tree draws, and returning true never
     * cancels that draw.
     */
    override fun onPreDraw(): Boolean {
        backdrop.invalidate()
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        CouiRenderDiagnostics.event(
            "window.focus source=${backdrop.diagnosticName} focused=$hasFocus",
        )
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        backdrop.coordinates = coordinates
    }

    override fun ContentDrawScope.draw() {
        backdrop.recordAndDraw(this, renderSource)
    }
}
