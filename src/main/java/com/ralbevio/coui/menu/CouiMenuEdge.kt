/*
 * Wraps a CouiEdge and converts its platform render effect into a Compose RenderEffect, caching
 * the last pair. Every call still asks the CouiEdge for an effect. The conversion is reused only
 * when that effect equals the cached one.
 */
package com.ralbevio.coui.menu

import android.graphics.RenderEffect as AndroidRenderEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import com.ralbevio.coui.effect.CouiEdge

internal class CouiMenuEdge(
  private val edge: CouiEdge
) {
  private var cachedEdge: AndroidRenderEffect? = null
  private var cachedRenderEffect: RenderEffect? = null

  fun renderEffect(size: Size, density: Float): RenderEffect {
    val nextEdge = edge.renderEffect(size, density, true)
    val currentEffect = cachedRenderEffect

    if (currentEffect != null && cachedEdge == nextEdge) {
      return currentEffect
    }

    val nextRenderEffect = nextEdge.asComposeRenderEffect()

    cachedEdge = nextEdge
    cachedRenderEffect = nextRenderEffect
    return nextRenderEffect
  }
}
