/*
 * Disposes the motion object when the owning effect leaves composition.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeMotionEffect(private val motion: CouiSheetMotion) : DisposableEffectResult {
  override fun dispose() = motion.dispose()
}
