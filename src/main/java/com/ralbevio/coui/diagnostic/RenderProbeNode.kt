/*
 * A per-node render probe that registers with CouiRenderDiagnostics while attached, keeps its
 * latest layout coordinates, counts draws and can skip drawing content while hidden; snapshot
 * reports all of this as JSON.
 */
package com.ralbevio.coui.diagnostic

import android.os.SystemClock
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import org.json.JSONObject

internal class RenderProbeNode(
    var name: String
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    var hidden: Boolean = false

    private var coordinates: LayoutCoordinates? = null
    private var drawCount = 0L
    private var lastDrawMs = 0L

    override fun onAttach() {
        CouiRenderDiagnostics.attachProbe(this)
    }

    override fun onDetach() {
        CouiRenderDiagnostics.detachProbe(this)
        // Cleared on detach so a detached node holds no stale layout reference.
        coordinates = null
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
    }

    override fun ContentDrawScope.draw() {
        drawCount += 1L
        lastDrawMs = SystemClock.uptimeMillis()
        // Draws are still counted and timestamped while hidden, so a hidden probe keeps showing
        // redraw activity.
        if (!hidden) {
            drawContent()
        }
    }

    fun snapshot(): JSONObject =
        JSONObject()
            .put("name", name)
            .put("drawCount", drawCount)
            .put("lastDrawMs", lastDrawMs)
            .put("hidden", hidden)
            .put("coordinates", diagnosticCoordinates(coordinates))
}
