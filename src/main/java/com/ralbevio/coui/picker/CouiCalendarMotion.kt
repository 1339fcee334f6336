/*
 * Cubic-bezier easings for calendar paging and exit animations.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.CubicBezierEasing

val CouiCalendarPageEasing = CubicBezierEasing(.3f, 0f, .1f, 1f)
val CouiCalendarExitEasing = CubicBezierEasing(.33f, 0f, .67f, 1f)
