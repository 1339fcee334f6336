/*
 * Draws an install/download button in two shapes: a capsule bar that fills with progress, or a
 * small circle with an arrow or pause icon. One press fraction, animated from 0 to 1 by the
 * interaction source, drives the shrinking inset, darker colors and smaller label in both shapes.
 * In the bar, the progress fill and the label color both switch at the same clip edge. The clip
 * comes from progressClip and is mirrored for right-to-left layouts.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Immutable
import io.github.dortalor.coui.kmp.anim.folmeSpring
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.drawSquircleRect
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * SVG path data in a 36 by 42 viewport. circleIconPath parses it and drawCircleIcon maps it onto
 * the icon size.
 */
private const val CircleArrowPathData =
    "M 20 34.2 L 31.6 22.5 C 32.4 21.7 33.6 21.7 34.4 22.5 C 35.2 23.3 35.2 24.5 34.4 25.3 L 20.8 39.1 C 19.2 40.7 16.7 40.7 15.1 39.1 L 1.6 25.5 C 0.8 24.7 0.8 23.5 1.6 22.7 C 2.4 21.9 3.6 21.9 4.4 22.7 L 16 34.2 L 16 4 C 16 2.9 16.9 2 18 2 C 19.1 2 20 2.9 20 4 L 20 34.2 Z"
private const val CirclePausePathData =
    "M 12 8 L 12 34 C 12 35.1 11.1 36 10 36 C 8.9 36 8 35.1 8 34 L 8 8 C 8 6.9 8.9 6 10 6 C 11.1 6 12 6.9 12 8 Z M 28 8 L 28 34 C 28 35.1 27.1 36 26 36 C 24.9 36 24 35.1 24 34 L 24 8 C 24 6.9 24.9 6 26 6 C 27.1 6 28 6.9 28 8 Z"

/**
 * 12 dp over a 36-unit viewport and 14 dp over a 42-unit viewport both give one third of a dp per
 * unit, so the icon keeps its aspect ratio.
 */
private val CircleIconWidth = 12f.dp
private val CircleIconHeight = 14f.dp
private const val CircleIconViewportWidth = 36f
private const val CircleIconViewportHeight = 42f
/**
 * At full press the circle's radius is 90% of its resting value.
 */
private const val CirclePressedScale = 0.9f
/**
 * Shared easing for the press, the release and the circle icon crossfade.
 */
private val MoveEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private const val PressDurationMillis = 200
private const val ReleaseDurationMillis = 340
/**
 * At full press each side moves in by 5% of the size: a 100 px wide bar loses 5 px on each side
 * and draws 90 px wide.
 */
private const val PressInsetFraction = 0.05f
/**
 * At full press the label is drawn at 92% of its size.
 */
private const val PressedTextScale = 0.92f
private val InstallProgressSpring = folmeSpring(1f, 1f, 0.001f)

/**
 * Picks the circle or the capsule shape from style, then draws a clickable button that shows state
 * and progress. progress is clamped to 0..1 and animated with a spring before it is drawn.
 */
@Composable
fun InstallLoadProgress(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: InstallLoadState = InstallLoadState.Idle,
    progress: Float = 0f,
    enabled: Boolean = true,
    style: InstallLoadStyle = InstallLoadStyle.Small,
    colors: InstallLoadProgressColors = InstallLoadProgressDefaults.installLoadProgressColors(),
    textStyle: TextStyle = COUITheme.textStyles.buttonM,
    interactionSource: MutableInteractionSource? = null,
) {
    // A caller-supplied source lets the caller watch presses too; otherwise one is kept across
    // recompositions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Runs from 0 at rest to 1 when fully pressed; the inset, brightness and text scale all read
    // it.
    val pressFraction = remember { Animatable(0f) }

    // A new press or enabled value cancels the running animation, and animateTo continues from the
    // current value. Disabling snaps back to rest. Release animates only if there is something to
    // undo, so the first composition starts no animation.
    LaunchedEffect(pressed, enabled) {
        if (!enabled) {
            pressFraction.snapTo(0f)
        } else if (pressed) {
            pressFraction.animateTo(1f, tween(PressDurationMillis, easing = MoveEase))
        } else if (pressFraction.value != 0f) {
            pressFraction.animateTo(0f, tween(ReleaseDurationMillis, easing = MoveEase))
        }
    }

    // Values are clamped: 1.4 becomes 1 and -0.2 becomes 0. Semantics report this target value,
    // while drawing uses the animated value below.
    val targetProgress = progress.coerceIn(0f, 1f)
    val animatedProgress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = InstallProgressSpring,
    )
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Paused counts as loading here, so a paused bar keeps its partial fill and its progress
    // semantics.
    val isLoading = state == InstallLoadState.Loading || state == InstallLoadState.Paused
    // In these cases the whole capsule uses the fill color and the label uses the on-progress
    // color, instead of a track with a partial fill.
    val failureOrLargeIdle =
        state == InstallLoadState.Failed || (state == InstallLoadState.Idle && style == InstallLoadStyle.Large)
    // Only the language code is compared, so every Chinese region gets the same width.
    val isChinese = Locale.current.language.equals("zh", ignoreCase = true)
    val buttonWidth = InstallLoadProgressDefaults.width(style, isChinese)
    val height = InstallLoadProgressDefaults.height(style)

    // The circle shape handles its own drawing and returns early. It shares the press animation
    // through the value provider, and the bar size and progress are not passed to it.
    if (style == InstallLoadStyle.Circle) {
        InstallLoadCircle(
            text = text,
            onClick = onClick,
            state = state,
            enabled = enabled,
            colors = colors,
            source = source,
            pressFraction = { pressFraction.value },
            modifier = modifier,
        )
        return
    }

    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(buttonWidth, height)
            .semantics {
                // Range info is set only while loading or paused, so idle and failed buttons
                // report no progress.
                if (isLoading) {
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = targetProgress,
                        range = 0f..1f,
                    )
                }
            }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        // Read once during composition and captured by the draw lambdas below.
        val squircleEnabled = isSquircleEnabled()
        Canvas(modifier = Modifier.matchParentSize()) {
            // The animated value is read in the draw phase, so press frames redraw the canvas
            // without recomposing.
            val pressFactor = pressFraction.value
            val contentInset = Offset(
                x = size.width * PressInsetFraction * pressFactor,
                y = size.height * PressInsetFraction * pressFactor,
            )
            // Brightness falls linearly from 1 to pressedBrightness as the press grows. For
            // example, with a pressedBrightness of 0.8, a half press gives 0.9.
            val pressedFill = colors.fillColor(
                colors.progressColor,
                enabled,
                brightness = 1f - (1f - InstallLoadProgressDefaults.PressedBrightness) * pressFactor,
            )
            val pressedTrack = colors.fillColor(
                colors.trackColor,
                enabled,
                brightness = 1f - (1f - InstallLoadProgressDefaults.PressedBrightness) * pressFactor,
            )
            // Base layer: the track color normally, or the full fill color for failed and large
            // idle buttons.
            drawCapsule(contentInset, if (failureOrLargeIdle) pressedFill else pressedTrack, squircleEnabled)
            if (isLoading) {
                // The overlay redraws the same capsule in the fill color, clipped to the progress
                // span so only the filled part shows.
                val (clipStart, clipEnd) = progressClip(contentInset.x, animatedProgress, isRtl)
                clipRect(left = clipStart, top = 0f, right = clipEnd, bottom = size.height) {
                    drawCapsule(contentInset, pressedFill, squircleEnabled)
                }
            }
        }

        // Both text layers share this modifier, so they lay out and scale the same way and line up
        // exactly.
        val textModifier = Modifier
            .padding(
                horizontal = InstallLoadProgressDefaults.TextPadding,
                vertical = 0.dp,
            )
            .graphicsLayer {
                // Scale goes from 1 at rest to 0.92 at full press.
                val textScale = 1f - (1f - PressedTextScale) * pressFraction.value
                scaleX = textScale
                scaleY = textScale
            }

        // Base label, which is fully visible outside the filled part.
        Text(
            text = text,
            color = if (failureOrLargeIdle) colors.onProgressContentColor else colors.contentColor,
            style = textStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = textModifier,
        )

        // The overlay must use the same clip as the canvas fill, inset included, so the label
        // changes color exactly at the fill edge.
        if (isLoading) {
            // Redraws the label in the progress content color, clipped to the filled part.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .matchParentSize()
                    .drawWithContent {
                        // This box matches the parent size just as the canvas does, so the inset
                        // here equals the canvas inset.
                        val inset = size.width * PressInsetFraction * pressFraction.value
                        val (clipStart, clipEnd) = progressClip(inset, animatedProgress, isRtl)
                        clipRect(left = clipStart, top = 0f, right = clipEnd, bottom = size.height) {
                            this@drawWithContent.drawContent()
                        }
                    },
            ) {
                Text(
                    text = text,
                    color = colors.onProgressContentColor,
                    style = textStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = textModifier,
                )
            }
        }
    }
}

/**
 * Circle shape: a rounded square background that shrinks and darkens on press, with a crossfade
 * between arrow and pause icons.
 */
@Composable
private fun InstallLoadCircle(
    text: String,
    onClick: () -> Unit,
    state: InstallLoadState,
    enabled: Boolean,
    colors: InstallLoadProgressColors,
    source: MutableInteractionSource,
    pressFraction: () -> Float,
    modifier: Modifier = Modifier,
) {
    // Only Loading shows the pause icon; Paused, Failed and Idle show the arrow.
    val icon = if (state == InstallLoadState.Loading) CircleIcon.Pause else CircleIcon.Arrow
    // Holds the icon being faded out during a crossfade.
    var previousIcon by remember { mutableStateOf(icon) }
    val iconTransition = remember { Animatable(1f) }
    // On the first run the icon equals previousIcon, so the transition stays at 1 and nothing
    // fades.
    LaunchedEffect(icon) {
        try {
            if (icon != previousIcon) {
                iconTransition.snapTo(0f)
                // Restarts from 0: the old icon is drawn at 1 - t and the new one at t.
                iconTransition.animateTo(1f, tween(ReleaseDurationMillis, easing = MoveEase))
            }
        } finally {
            // animateTo suspends, so this runs after the crossfade ends, or when a new icon cancels
            // it, and the old icon stays drawn throughout.
            previousIcon = icon
        }
    }
    // Any state other than Idle, including Paused and Failed, uses the progress color with
    // on-progress content.
    val isActive = state != InstallLoadState.Idle
    // Each path is parsed once per composition instance, not on every frame.
    val arrowPath = remember { circleIconPath(CircleArrowPathData) }
    val pausePath = remember { circleIconPath(CirclePausePathData) }
    val squircleEnabled = isSquircleEnabled()
    Canvas(
        modifier = modifier
            .size(InstallLoadProgressDefaults.CircleSize)
            .semantics { contentDescription = text }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        // Called inside the draw lambda, so press frames redraw the circle without recomposing.
        val factor = pressFraction()
        // Radius shrinks to 0.9 of circleRadius at full press.
        val radius = (InstallLoadProgressDefaults.CircleRadius.toPx() *
                (1f - (1f - CirclePressedScale) * factor))
        val brightness = 1f - (1f - InstallLoadProgressDefaults.PressedBrightness) * factor
        val backgroundColor = colors.fillColor(
            if (isActive) colors.progressColor else colors.trackColor,
            enabled,
            brightness = brightness,
        )
        // Draws a square of side 2 × radius around the center, rounded by circleCornerRadius.
        drawSquircleRect(
            color = backgroundColor,
            cornerRadius = InstallLoadProgressDefaults.CircleCornerRadius.toPx(),
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            cornerWeight = COUIRoundCorner.UnspecifiedWeight,
            isSquircleEnabled = squircleEnabled,
        )
        val iconColor = if (isActive) colors.onProgressContentColor else colors.contentColor
        val transitionProgress = iconTransition.value
        // The outgoing icon is drawn only while a transition is running.
        if (transitionProgress < 1f) {
            drawCircleIcon(
                path = if (previousIcon == CircleIcon.Pause) pausePath else arrowPath,
                color = iconColor,
                alpha = 1f - transitionProgress,
            )
        }
        drawCircleIcon(
            path = if (icon == CircleIcon.Pause) pausePath else arrowPath,
            color = iconColor,
            alpha = transitionProgress,
        )
    }
}

/**
 * Centers a viewport-space path in the 12 by 14 dp icon box and fills it at the given alpha.
 */
private fun DrawScope.drawCircleIcon(path: Path, color: Color, alpha: Float) {
    // Skips drawing when fully transparent; at the end of a fade the outgoing icon has alpha 0.
    if (alpha <= 0f) return
    val iconSize = Size(CircleIconWidth.toPx(), CircleIconHeight.toPx())
    val origin = Offset(
        x = center.x - iconSize.width / 2f,
        y = center.y - iconSize.height / 2f,
    )
    // Translating first and scaling around a zero pivot maps the viewport origin to the top-left
    // corner of the icon box.
    translate(origin.x, origin.y) {
        scale(
            scaleX = iconSize.width / CircleIconViewportWidth,
            scaleY = iconSize.height / CircleIconViewportHeight,
            pivot = Offset.Zero,
        ) {
            drawPath(path = path, color = color, alpha = alpha)
        }
    }
}

/** Parses SVG path data into a path filled with the even-odd rule. */
private fun circleIconPath(pathData: String): Path = PathParser()
    .parsePathString(pathData)
    .toPath()
    .apply { fillType = PathFillType.EvenOdd }

/**
 * Draws a rounded capsule inset on every side. A corner radius of half the height gives fully
 * rounded ends. For example, 100 by 40 with an inset of (5, 2) gives 90 by 36 with radius 18.
 */
private fun DrawScope.drawCapsule(
    inset: Offset,
    color: Color,
    isSquircleEnabled: Boolean,
) {
    val capsuleSize = Size(
        width = size.width - inset.x * 2f,
        height = size.height - inset.y * 2f,
    )
    drawSquircleRect(
        color = color,
        cornerRadius = capsuleSize.height / 2f,
        topLeft = inset,
        size = capsuleSize,
        cornerWeight = COUIRoundCorner.UnspecifiedWeight,
        isSquircleEnabled = isSquircleEnabled,
    )
}

/**
 * Returns the horizontal clip span for the filled part, measured along the inset capsule. For
 * example, width 200, inset 10 and progress 0.5 give 10 + 0.5 × 180 = 100, so the span is 0..100
 * left-to-right and 100..200 right-to-left. At progress 0 the span ends at the inset, so no fill
 * shows.
 */
private fun DrawScope.progressClip(
    inset: Float,
    progress: Float,
    isRtl: Boolean,
): Pair<Float, Float> {
    val progressWidth = inset + progress * (size.width - inset * 2f)
    return if (isRtl) {
        size.width - progressWidth to size.width
    } else {
        0f to progressWidth
    }
}

/**
 * Converts RGB to HSL, multiplies the lightness by factor, clamps it to 0..1 and converts back,
 * keeping alpha. For example, pure red (1, 0, 0) with factor 0.5 goes from lightness 0.5 to 0.25,
 * with hue 0 and saturation 1.
 */
private fun Color.scaleLightness(factor: Float): Color {
    val max = maxOf(red, green, blue)
    val min = minOf(red, green, blue)
    val lightness = (max + min) / 2f
    val chroma = max - min
    // Grays have no hue or saturation, and this return also keeps the saturation formula below
    // from dividing by zero when lightness is 0 or 1.
    if (chroma == 0f) return Color.hsl(0f, 0f, (lightness * factor).coerceIn(0f, 1f), alpha)

    val saturation = chroma / (1f - kotlin.math.abs(2f * lightness - 1f))
    // When two channels tie for the maximum, the first matching branch sets the hue.
    val hue = when (max) {
        red -> ((green - blue) / chroma).mod(6f)
        green -> ((blue - red) / chroma) + 2f
        else -> ((red - green) / chroma) + 4f
    } * 60f
    return Color.hsl(
        hue = hue,
        saturation = saturation.coerceIn(0f, 1f),
        lightness = (lightness * factor).coerceIn(0f, 1f),
        alpha = alpha,
    )
}

/** The icon of the circle shape: an arrow to start or resume, a pause bar while loading. */
private enum class CircleIcon { Arrow, Pause }

enum class InstallLoadState { Idle, Loading, Paused, Failed }

enum class InstallLoadStyle { Small, Large, Circle }

/**
 * Colours of the install button: the progress fill, the track under it, the fill when disabled, and
 * the label on the track and on the fill. fillColor darkens a fill by a brightness factor (1 keeps
 * it), as a press does.
 */
@Immutable
class InstallLoadProgressColors(
    val progressColor: Color,
    val trackColor: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val onProgressContentColor: Color,
) {
    fun fillColor(color: Color, enabled: Boolean, brightness: Float): Color =
        if (enabled) color.scaleLightness(brightness) else disabledColor
}
