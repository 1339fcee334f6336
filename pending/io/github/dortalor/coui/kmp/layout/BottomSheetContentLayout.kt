/*
 * Defines file-private tuning constants for a bottom sheet: an easing curve, a rebound spring,
 * drag and dismissal factors, large-screen height limits, and title-row and drag-handle sizes;
 * being private, they are visible only to code in this file.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp

/**
 * The control points (0.33, 0) and (0.67, 1) are symmetric about the center, so the curve starts
 * and ends slowly and changes fastest at the midpoint.
 */
private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
private val PanelPeekHeight = 82.dp
private val PullUpMaxOffset = 28.dp
private const val PullUpFriction = 0.2f
private const val NotDismissibleDamping = 0.1f
private const val HideVelocityThreshold = 500f
private const val HideThreshold = 0.5f
private const val HalfExpandedRatio = 0.5f
private const val SettleResponse = 0.4f
private const val CenterShowResponse = 0.25f
private const val CenterHideAlphaResponse = 0.18f
private const val CenterScaleStart = 0.8f
/**
 * A damping ratio of 0.69 is below 1, so this spring is underdamped and overshoots its target
 * slightly before it settles.
 */
private val PullUpReboundSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.69f,
    stiffness = 979f,
)

private val LargeScreenMinPaddingTop = 40.dp
private val LargeScreenMaxHeightSw600 = 800.dp
private val LargeScreenMaxHeight = 2000.dp
private val TitleRowMinHeight = 52.dp
private val TitleRowPaddingStart = 8.dp
private val TitleRowPaddingEnd = 11.dp
private val DragHandleMarginTop = 4.dp
private val DragHandleBarPaddingTop = 8.dp
private val DragHandleBarWidth = 36.dp
private val DragHandleBarHeight = 4.dp
private val DragHandleBarCornerRadius = 2.dp
private val DragHandlePressWidth = 70.dp
private val DragHandlePressHeight = 20.dp
private val DragHandlePressCornerRadius = 16.dp
