/*
 * Adds a render probe only when a name is given and diagnostics are already enabled, and turns
 * layout coordinates into JSON for snapshots.
 */
@file:JvmName("CouiRenderDiagnosticsKt")

package com.ralbevio.coui.diagnostic

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

import org.json.JSONObject

internal fun Modifier.renderDiagnosticProbe(name: String?): Modifier = when {
    // The check runs when the modifier is built, so enabling diagnostics later does not probe
    // modifiers built earlier.
    name == null || !CouiRenderDiagnostics.enabled -> this
    else -> then(RenderProbeElement(name))
}

/**
 * Returns JSONObject.NULL for missing or detached coordinates, and puts NULL for any non-finite
 * screen position, so the result can go straight into a JSON object.
 */
internal fun diagnosticCoordinates(coordinates: LayoutCoordinates?): Any {
    if (coordinates == null || !coordinates.isAttached) return JSONObject.NULL
    val screen = coordinates.localToScreen(Offset.Zero)
    return JSONObject()
        .put("width", coordinates.size.width)
        .put("height", coordinates.size.height)
        .put("screenX", if (screen.x.isFinite()) screen.x.toDouble() else JSONObject.NULL)
        .put("screenY", if (screen.y.isFinite()) screen.y.toDouble() else JSONObject.NULL)
}
