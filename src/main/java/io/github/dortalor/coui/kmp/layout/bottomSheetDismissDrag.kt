/*
 * Passes the sheet to an off-screen dismiss animation sized from the current geometry and measured
 * height, and calls requestDismiss once the drain settles.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

private suspend fun bottomSheetDismissDrag(
    scope: CoroutineScope,
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    geometry: SheetGeometry,
    sheetHeightPx: MutableIntState,
    dimAlpha: MutableFloatState,
    requestDismiss: () -> Unit
) {
    // dimAlpha is passed only when the geometry is not a handle panel; otherwise null goes in its
    // place.
    scope.animateDismissOffScreen(
        dragOffsetY = dragOffsetY,
        travelPx = geometry.travelPx(sheetHeightPx.intValue.toFloat()),
        windowHeightPx = geometry.windowHeightPx,
        peekPx = geometry.peekPx,
        dimAlpha = if (geometry.handlePanel) null else dimAlpha,
        onDismiss = { requestDismiss() }
    )
}
