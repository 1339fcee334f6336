/*
 * Creates a remembered CouiBackdrop bound to a Compose graphics layer, and offers modifiers that
 * attach it to a layout through BackdropElement. Calling the backdrop's invalidate lambda
 * increments version, so key(version) discards and recreates the layer. Because the layer is a
 * remember key, a new CouiBackdrop then follows.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.rememberGraphicsLayer

@Composable
fun rememberCouiBackdrop(
    backdrop: CouiBackdrop? = null,
    diagnosticName: String? = null,
    drawSource: ContentDrawScope.() -> Unit = { drawContent() },
): CouiBackdrop {
    var version by remember { mutableIntStateOf(0) }
    // Bumping the version recreates the graphics layer.
    val graphicsLayer = key(version) { rememberGraphicsLayer() }
    // The callback reads drawSource through updated state, so it always runs the latest lambda
    // without rebuilding the backdrop.
    val drawContentCallback by rememberUpdatedState(drawSource)

    return remember(graphicsLayer, backdrop, diagnosticName) {
        CouiBackdrop(
            graphicsLayer = graphicsLayer,
            backdrop = backdrop,
            diagnosticName = diagnosticName,
            invalidate = { version += 1 },
            drawContentCallback = { drawContentCallback() },
        )
    }
}

fun Modifier.couiBackdrop(backdrop: CouiBackdrop): Modifier =
    this then BackdropElement(backdrop = backdrop)

/**
 * Differs from couiBackdrop only in setting includeSource to false.
 */
fun Modifier.couiBackdropSourceOnly(backdrop: CouiBackdrop): Modifier =
    this then BackdropElement(backdrop = backdrop, includeSource = false)
