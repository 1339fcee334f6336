/*
 * Turns touch and press motion into a floating surface frame for the search field and reports the
 * field's motion-shifted centre through a callback. Small setters write values into caller-owned
 * MutableState holders.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.lookaheadScopeCoordinates
import androidx.compose.ui.unit.IntSize
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion

// Builds the floating surface frame from the current touch translation, the measured size
// and the combined touch and press scale.
private fun searchSurfaceFrame(
  motion: CouiTouchMotion,
  pressMotion: CouiPressMotion,
  size: MutableState<IntSize>,
): CouiFloatingSurface {
  val position = Offset(motion.translationX.value, motion.translationY.value)
  val dimensions = searchSurfaceSize(size)
  val surface = Rect(position, Size(dimensions.width.toFloat(), dimensions.height.toFloat()))
  // The scales combine additively around 1. Touch 1.05 with press 0.95 gives 1.0, and a press
  // scale of 1 leaves the touch scale unchanged.
  val scaleX = motion.scaleX.value + pressMotion.scale.value - 1f
  val scaleY = motion.scaleY.value + pressMotion.scale.value - 1f
  return CouiFloatingSurface(surface, scaleX, scaleY, 1f)
}

// Reports the translated centre of the search surface in the coordinates of the lookahead scope.
@OptIn(ExperimentalSharedTransitionApi::class)
private fun reportSearchSurfaceCenter(
  onSearchCenter: (Offset) -> Unit,
  sharedScope: SharedTransitionScope,
  motion: CouiTouchMotion,
  bounds: MutableState<LayoutCoordinates?>,
) {
  // checkNotNull throws IllegalStateException when no coordinates are available.
  val coordinates = checkNotNull(searchSurfaceCoordinates(bounds))
  val parent = sharedScope.lookaheadScopeCoordinates(coordinates)
  // Half the measured size plus the translation gives the local centre. A 200x40 surface shifted
  // by (10, 0) gives (110, 20).
  val center = Offset(coordinates.size.width * 0.5f + motion.translationX.value, coordinates.size.height * 0.5f + motion.translationY.value)
  // Maps that local point into the lookahead scope's coordinate space.
  val windowCenter = parent.localPositionOf(coordinates, center)

  onSearchCenter(windowCenter)
}

/**
 * Writing .value replaces the held value outright.
 */
internal fun setSearchOffset(offset: MutableState<Offset>, value: Offset) {
  offset.value = value
}

private fun setActionOffset(actionIme: MutableState<Offset>, value: Offset) {
  actionIme.value = value
}

private fun setSearchCoordinates(coordinates: MutableState<LayoutCoordinates?>, value: LayoutCoordinates) {
  coordinates.value = value
}
