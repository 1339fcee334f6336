/*
 * Renders three chip variants (selectable, suggestion and icon-only) through one shared
 * composable, `ChipImpl`, which turns enabled and selected state into animated colours, hover,
 * focus and press feedback, and a row of optional icon, label, count, red dot and close button.
 * The public entry points only choose defaults, a `ChipMetrics` set, a text style and whether the
 * chip toggles or just clicks. Inside `ChipImpl`, one interaction source feeds both the click
 * modifier and the collected pressed, hovered and focused states. Those states drive `Animatable`
 * progress values that tint the container and draw the focus ring.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import kotlinx.coroutines.CancellationException

@Composable
fun Chip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showRedDot: Boolean = false,
    icon: @Composable (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    count: String? = null,
    cornerRadius: Dp = ChipDefaults.CornerRadius,
    minWidth: Dp = ChipDefaults.MinWidth,
    minHeight: Dp = ChipDefaults.MinHeight,
    maxWidth: Dp = ChipDefaults.MaxWidth,
    colors: ChipColors = ChipDefaults.chipColors(),
    insideMargin: PaddingValues = ChipDefaults.InsideMargin,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null
) {
    // Uses the selectable path, so the chip reports `Role.Checkbox` and its `selected` flag picks
    // the container and content colours.
    ChipImpl(
        selectable = true,
        selected = selected,
        onClick = onClick,
        label = label,
        enabled = enabled,
        showRedDot = showRedDot,
        icon = icon,
        onClose = onClose,
        count = count,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        maxWidth = maxWidth,
        colors = colors,
        insideMargin = insideMargin,
        metrics = SelectionChipMetrics,
        textStyle = ChipDefaults.textStyle(),
        interactionSource = interactionSource,
        indication = indication,
        modifier = modifier
    )
}

@Composable
fun SuggestionChip(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showRedDot: Boolean = false,
    icon: @Composable (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    count: String? = null,
    cornerRadius: Dp = ChipDefaults.SuggestionCornerRadius,
    minWidth: Dp = ChipDefaults.MinWidth,
    minHeight: Dp = ChipDefaults.SuggestionMinHeight,
    maxWidth: Dp = ChipDefaults.MaxWidth,
    colors: ChipColors = ChipDefaults.chipColors(),
    insideMargin: PaddingValues = ChipDefaults.InsideMargin,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null
) {
    // `selected` is fixed at false, so the colours only ever vary with `enabled`, and the click
    // goes through `clickable` with `Role.Button`.
    ChipImpl(
        selectable = false,
        selected = false,
        onClick = onClick,
        label = label,
        enabled = enabled,
        showRedDot = showRedDot,
        icon = icon,
        onClose = onClose,
        count = count,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        maxWidth = maxWidth,
        colors = colors,
        insideMargin = insideMargin,
        metrics = SuggestionChipMetrics,
        textStyle = ChipDefaults.suggestionTextStyle(),
        interactionSource = interactionSource,
        indication = indication,
        modifier = modifier
    )
}

@Composable
fun IconChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ChipColors = ChipDefaults.chipColors(),
    interactionSource: MutableInteractionSource? = null,
    icon: @Composable () -> Unit
) {
    // The label is empty and `insideMargin` is zero, so only the icon box is laid out. Min width,
    // min height and max width are all `collapsableSize`, and the corner radius is half of it, so
    // the chip is a fixed circle-like square. Indication is forced to null regardless of caller.
    ChipImpl(
        selectable = false,
        selected = false,
        onClick = onClick,
        label = "",
        enabled = enabled,
        showRedDot = false,
        icon = icon,
        onClose = null,
        count = null,
        cornerRadius = ChipDefaults.CollapsableSize / 2f,
        minWidth = ChipDefaults.CollapsableSize,
        minHeight = ChipDefaults.CollapsableSize,
        maxWidth = ChipDefaults.CollapsableSize,
        colors = colors,
        insideMargin = PaddingValues(),
        metrics = CollapsableChipMetrics,
        textStyle = ChipDefaults.suggestionTextStyle(),
        interactionSource = interactionSource,
        indication = null,
        modifier = modifier
    )
}

@Composable
private fun ChipImpl(
    selectable: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    enabled: Boolean,
    showRedDot: Boolean,
    icon: @Composable (() -> Unit)?,
    onClose: (() -> Unit)?,
    count: String?,
    cornerRadius: Dp,
    minWidth: Dp,
    minHeight: Dp,
    maxWidth: Dp,
    colors: ChipColors,
    insideMargin: PaddingValues,
    metrics: ChipMetrics,
    textStyle: TextStyle,
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    modifier: Modifier = Modifier
) {
    // Takes the chip colours from `ChipColors` and the overlay and ring colours from the theme,
    // then layers them in a fixed order: animated base colour, then hover tint, then press tint,
    // with the focus ring drawn over everything.
    val colorScheme = COUITheme.colorScheme
    // A caller-supplied source lets outside code observe or emit interactions. Otherwise a
    // remembered one is used. The same instance must reach both the click modifier and the
    // `collect*AsState` calls, or the feedback would never see presses.
    val source = interactionSource ?: remember { MutableInteractionSource() }

    val targetContainerColor = colors.containerColor(enabled = enabled, selected = selected)
    // Both colours go through `animateChipColor`, so a selection change fades while toggling
    // `enabled` jumps straight to the new colour.
    val containerColor = animateChipColor(targetColor = targetContainerColor, enabled = enabled)
    val targetContentColor = colors.contentColor(enabled = enabled, selected = selected)
    val contentColor = animateChipColor(targetColor = targetContentColor, enabled = enabled)

    val isPressed by source.collectIsPressedAsState()
    val isHovered by source.collectIsHoveredAsState()
    val hoverProgress = remember { Animatable(0f) }
    // Keyed on both values, so any change cancels the running animation and starts from the
    // current progress. Disabling snaps to 0 so a disabled chip never keeps a leftover hover tint.
    LaunchedEffect(enabled, isHovered) {
        if (!enabled) {
            hoverProgress.snapTo(0f)
        } else {
            hoverProgress.animateTo(
                targetValue = if (isHovered) 1f else 0f,
                animationSpec = ChipPressFeedbackSpring
            )
        }
    }
    val isFocused by source.collectIsFocusedAsState()
    val focusProgress = remember { Animatable(0f) }
    LaunchedEffect(enabled, isFocused) {
        if (!enabled) {
            focusProgress.snapTo(0f)
        } else {
            focusProgress.animateTo(
                targetValue = if (isFocused) 1f else 0f,
                animationSpec = ChipPressFeedbackSpring
            )
        }
    }

    val pressProgress = remember { Animatable(0f) }
    // The first branch handles an active press. The second clears everything on disable. The last
    // branch runs on release only if some press progress exists, so a recomposition with nothing
    // pressed does nothing.
    LaunchedEffect(enabled, isPressed) {
        if (enabled && isPressed) {
            pressProgress.animateTo(
                targetValue = 1f,
                animationSpec = ChipPressFeedbackSpring
            )
        } else if (!enabled) {
            pressProgress.snapTo(0f)
        } else if (pressProgress.value > 0f) {
            // A short tap still lets the tint reach a visible level before fading out.
            if (pressProgress.value < ChipPressedTintMinVisibleProgress) {
                // Throwing from the per-frame block aborts `animateTo` early. Example: a tap
                // released at progress 0.3 keeps rising until a frame reaches 0.7 or more, the
                // throw stops it, and the fade to 0 below starts from there. A release at 0.8
                // skips this step and fades out directly.
                try {
                    pressProgress.animateTo(
                        targetValue = 1f,
                        animationSpec = ChipPressFeedbackSpring
                    ) {
                        if (value >= ChipPressedTintMinVisibleProgress) {
                            throw ChipPressTintThresholdReached()
                        }
                    }
                } catch (ignored: ChipPressTintThresholdReached) {
                    // Threshold reached, continue with the release animation.
                }
            }
            // If the chip is pressed again during this fade, the effect restarts and cancels it,
            // and the new press animates up from the current value.
            pressProgress.animateTo(
                targetValue = 0f,
                animationSpec = ChipPressFeedbackSpring
            )
        }
    }

    val ringColor = colorScheme.focusOutline
    val pressedTintOverlay = colorScheme.press
    val hoveredTintOverlay = colorScheme.hover
    // Hover and press tints have their alpha scaled by progress and are then composited over the
    // current colour. Example: an overlay alpha of 0.1 at hover progress 0.5 is blended at 0.05.
    // The press tint is applied last, so it stacks on top of any hover tint.
    var displayedContainerColor = containerColor.value
    if (hoverProgress.value > 0f) {
        displayedContainerColor = hoveredTintOverlay
            .copy(alpha = hoveredTintOverlay.alpha * hoverProgress.value)
            .compositeOver(displayedContainerColor)
    }
    if (pressProgress.value > 0f) {
        displayedContainerColor = pressedTintOverlay
            .copy(alpha = pressedTintOverlay.alpha * pressProgress.value)
            .compositeOver(displayedContainerColor)
    }

    CompositionLocalProvider(
        LocalContentColor provides contentColor.value
    ) {
        // Modifier order matters here. `widthIn` caps the width before the surface paints.
        // `drawWithContent` sits before the surface, so its `drawContent()` paints the surface and
        // children first and the ring lands on top. The click modifier comes last and covers the
        // whole chip area.
        val stateModifier = modifier
            .couiPressScale(pressed = isPressed, enabled = enabled)
            .widthIn(max = maxWidth)
            .drawWithContent {
                drawContent()
                val progress = focusProgress.value
                // While focus progress is 0 the ring is skipped entirely, so an unfocused chip
                // draws nothing extra.
                if (progress <= 0f) return@drawWithContent
                val strokePx = ChipFocusStrokeWidth.toPx()
                val offset = strokePx / 2f
                // The rect is grown by the stroke width and shifted by half of it, so the stroke
                // lies just outside the chip bounds. The radius is clamped to half the shorter
                // side and widened by half the stroke. Example: at 3 dp = 6 px, a 40 px corner on
                // a 64 px tall chip gives min(40, 32) + 3 = 35 px.
                val ringRadius = (minOf(cornerRadius.toPx(), size.minDimension / 2f) + strokePx / 2f)
                drawRoundRect(
                    color = ringColor,
                    topLeft = Offset(-offset, -offset),
                    size = Size(
                        width = size.width + strokePx,
                        height = size.height + strokePx
                    ),
                    cornerRadius = CornerRadius(ringRadius),
                    style = Stroke(width = strokePx),
                    alpha = progress.coerceIn(0f, 1f)
                )
            }
            .squircleSurface(
                color = displayedContainerColor,
                cornerRadius = cornerRadius,
                smoothing = COUIRoundCorner.UnspecifiedWeight
            )
            .then(
                if (selectable) {
                    // `Modifier.selectable` exposes the selected state to accessibility. `onClick`
                    // is only a request, so the caller must flip `selected` itself.
                    Modifier.selectable(
                        selected = selected,
                        onClick = onClick,
                        interactionSource = source,
                        indication = indication,
                        enabled = enabled,
                        role = Role.Checkbox
                    )
                } else {
                    Modifier.clickable(
                        interactionSource = source,
                        indication = indication,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClick
                    )
                }
            )

        // `propagateMinConstraints` passes the Box's minimum size on to the inner Row, so a chip
        // stretched by its caller keeps its content centred in the full area.
        Box(
            modifier = stateModifier,
            propagateMinConstraints = true
        ) {
            val layoutDirection = LocalLayoutDirection.current
            // With a close button, the end padding is dropped so the close box's own start and end
            // padding forms the trailing edge. Top and bottom padding are kept either way.
            val innerPadding = if (onClose != null) {
                PaddingValues(
                    start = insideMargin.calculateStartPadding(layoutDirection),
                    top = insideMargin.calculateTopPadding(),
                    bottom = insideMargin.calculateBottomPadding()
                )
            } else {
                insideMargin
            }

            // `defaultMinSize` applies before the padding, so `minWidth` and `minHeight` count the
            // padding too. `Arrangement.Center` centres short content inside the minimum width.
            Row(
                modifier = Modifier
                    .defaultMinSize(minWidth = minWidth, minHeight = minHeight)
                    .padding(innerPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With no label, the icon box carries the end padding itself. With a label, a
                // Spacer of the same width separates icon and text instead, so the gap is the same
                // in both cases.
                if (icon != null) {
                    Box(
                        modifier = Modifier
                            .padding(
                                start = metrics.iconStartPadding,
                                end = if (label.isEmpty()) metrics.iconEndPadding else 0.dp
                            )
                            .size(metrics.iconSize),
                        contentAlignment = Alignment.Center
                    ) {
                        icon()
                    }
                    if (label.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(metrics.iconEndPadding))
                    }
                }

                // The row is created whenever either a label or a count exists. A count with an
                // empty label still shows, and the red dot attaches to this row and nowhere else.
                if (label.isNotEmpty() || count != null) {
                    val dotColor = BadgeDefaults.badgeColors().containerColor
                    val labelWithDotModifier = if (showRedDot) {
                        Modifier.drawWithContent {
                            drawContent()
                            val dotDiameter = ChipRedDotDiameter.toPx()
                            val horizontalOffset = ChipRedDotOffsetHorizontal.toPx()
                            val verticalOffset = ChipRedDotOffsetVertical.toPx()
                            // The dot is placed relative to the chip's minimum-height box rather
                            // than the label row, which is centred inside it. Example: with a
                            // `minHeight` of 32 dp and a 20 dp row, the inset is 6 dp, so the
                            // centre y is 6 − 6 + 3 = 3 dp, measured from the row's top.
                            val verticalInset = (minHeight.toPx() - size.height) / 2f
                            // In left-to-right layout the dot sits 2 dp past the row's trailing
                            // edge. In right-to-left layout it sits 2 dp before the row's start,
                            // with its whole 6 dp diameter outside the row.
                            val left = if (layoutDirection == LayoutDirection.Ltr) {
                                size.width + horizontalOffset
                            } else {
                                -horizontalOffset - dotDiameter
                            }
                            drawCircle(
                                color = dotColor,
                                radius = dotDiameter / 2f,
                                center = Offset(
                                    left + dotDiameter / 2f,
                                    verticalOffset - verticalInset + dotDiameter / 2f
                                )
                            )
                        }
                    } else {
                        Modifier
                    }
                    Row(
                        modifier = labelWithDotModifier,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (label.isNotEmpty()) {
                            // The width is capped at `textMaxWidth` and limited to one ellipsised
                            // line, so long labels cannot push the count or close button out of
                            // the chip.
                            Text(
                                text = label,
                                modifier = Modifier.widthIn(max = ChipDefaults.TextMaxWidth),
                                color = contentColor.value,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = textStyle
                            )
                        }
                        if (count != null) {
                            Text(
                                text = count,
                                modifier = Modifier.padding(start = ChipDefaults.CountSpacing),
                                color = if (colors.countColor == Color.Unspecified) {
                                    contentColor.value
                                } else {
                                    colors.countColor
                                },
                                maxLines = 1,
                                style = textStyle
                            )
                        }
                    }
                }

                if (onClose != null) {
                    // The close target has its own `clickable` with no interaction source or
                    // indication. Tapping it therefore calls `onClose` without producing press
                    // feedback on the chip, and it is disabled together with the chip.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minHeight = minHeight)
                            .clickable(
                                interactionSource = null,
                                indication = null,
                                enabled = enabled,
                                role = Role.Button,
                                onClick = onClose
                            )
                            .padding(
                                start = ChipDefaults.CloseIconStartPadding,
                                end = ChipDefaults.CloseIconEndPadding
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = ChipCloseIcon,
                            contentDescription = null,
                            modifier = Modifier.size(ChipDefaults.CloseIconSize),
                            tint = if (colors.closeIconColor == Color.Unspecified) {
                                contentColor.value
                            } else {
                                colors.closeIconColor
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun animateChipColor(
    targetColor: Color,
    enabled: Boolean
): State<Color> {
    // The colour is remembered once, so later target changes must go through the effect. The
    // `booleanArrayOf` holder records the previous `enabled` value without triggering
    // recomposition when it is written.
    val animatable = remember { Animatable(targetColor) }
    val lastEnabled = remember { booleanArrayOf(enabled) }
    LaunchedEffect(targetColor, enabled) {
        // Only animate while the chip stays enabled; enable/disable changes jump directly.
        if (enabled && lastEnabled[0]) {
            animatable.animateTo(
                targetValue = targetColor,
                animationSpec = CheckTintColorSpring
            )
        } else {
            animatable.snapTo(targetColor)
        }
        lastEnabled[0] = enabled
    }
    // Returning the state rather than the value lets callers read `.value` during composition and
    // pick up every animation frame.
    return animatable.asState()
}

/**
 * Selection chips put the icon flush with the start padding. Suggestion chips add 12 dp before the
 * icon. The collapsable set pads the icon 6 dp on both sides, and that end padding applies because
 * icon-only chips have an empty label.
 */
private val SelectionChipMetrics = ChipMetrics(
    iconSize = ChipDefaults.IconSize,
    iconStartPadding = 0.dp,
    iconEndPadding = ChipDefaults.IconSpacing
)

private val SuggestionChipMetrics = ChipMetrics(
    iconSize = ChipDefaults.SuggestionIconSize,
    iconStartPadding = 12.dp,
    iconEndPadding = ChipDefaults.IconSpacing
)

private val CollapsableChipMetrics = ChipMetrics(
    iconSize = ChipDefaults.CollapsableIconSize,
    iconStartPadding = 6.dp,
    iconEndPadding = 6.dp
)

/**
 * Built lazily on first use and then shared by every chip. The black fill is only a base colour,
 * since `Icon` is given an explicit tint when the close button is drawn.
 */
private val ChipCloseIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ChipClose",
        defaultWidth = 14.dp,
        defaultHeight = 14.dp,
        viewportWidth = 14f,
        viewportHeight = 14f
    ).addPath(
        pathData = addPathNodes("M12.286,2.54C12.4,2.426 12.4,2.242 12.286,2.128L11.874,1.715C11.76,1.601 11.575,1.601 11.461,1.715L7.001,6.176L2.54,1.715C2.426,1.601 2.242,1.601 2.128,1.715L1.715,2.128C1.601,2.242 1.601,2.426 1.715,2.54L6.176,7.001L1.715,11.461C1.601,11.575 1.601,11.76 1.715,11.874L2.128,12.286C2.242,12.4 2.426,12.4 2.54,12.286L7.001,7.826L11.461,12.286C11.575,12.4 11.76,12.4 11.874,12.286L12.286,11.874C12.4,11.76 12.4,11.575 12.286,11.461L7.826,7.001L12.286,2.54Z"),
        fill = SolidColor(Color.Black)
    ).build()
}

private val ChipRedDotDiameter = 6.dp
private val ChipRedDotOffsetHorizontal = 2.dp
private val ChipRedDotOffsetVertical = 6.dp
private val ChipFocusStrokeWidth = 3.dp
/**
 * A damping ratio of 1 is critical damping, so colour and progress settle without overshoot. This
 * keeps press progress from passing 1 and tint alpha from leaving its range.
 */
private val CheckTintColorSpring = spring<Color>(
    dampingRatio = 1f,
    stiffness = 438.65f
)
private val ChipPressFeedbackSpring = spring<Float>(
    dampingRatio = 1f,
    stiffness = 438.65f
)
/**
 * The minimum press progress a released tap must reach before fading out, so even a very short tap
 * shows a visible tint.
 */
private val ChipPressedTintMinVisibleProgress = 0.7f

/** Thrown from the press-tint frame callback to stop the rise once the tint is visible. */
private class ChipPressTintThresholdReached : CancellationException()
