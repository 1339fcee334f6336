/*
 * Swipe-to-dismiss of notification cards: the axis a drag locked onto, and the motion of a card
 * flying out (a decelerating curve) or springing back.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

internal enum class SwipeAxis { None, Horizontal, Vertical }

internal val NotificationMoveEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

internal val NotificationSpringBack: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 300f)
