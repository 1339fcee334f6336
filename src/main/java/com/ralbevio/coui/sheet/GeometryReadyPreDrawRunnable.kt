/*
 * When run, sets the geometry-ready flag that the sheet measurer waits for before emitting any
 * measurement.
 */
package com.ralbevio.coui.sheet

import android.view.View
import androidx.compose.runtime.MutableState

internal class GeometryReadyPreDrawRunnable(
  private val view: View,
  private val geometryReady: MutableState<Boolean>,
) : Runnable {
  override fun run() {
    geometryReady.value = true
  }
}
