/*
 * How far a drop shadow reaches outside its element, so callers can reserve room for it or give
 * its layer that much overflow.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import kotlin.math.abs
import kotlin.math.max

/** Blur radius plus spread plus the larger offset component. */
fun Shadow.layerOverflow(): Dp = radius + spread + Dp(max(abs(offset.x.value), abs(offset.y.value)))
