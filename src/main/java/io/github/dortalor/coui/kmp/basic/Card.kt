/*
 * Draws a rounded or squircle card surface with an optional drop shadow, and in a second overload
 * adds press feedback and click handling. Both public Card overloads wrap their content in a
 * padded Column and pass color, corner radius and shadow to the private BasicCard. BasicCard
 * provides the content color and builds the surface. The interactive overload shares one
 * MutableInteractionSource between clicking, hold-down observation, tint animation, sink scaling
 * and tilt, so every kind of feedback follows the same press state. cardShadow turns the shadow's
 * angle, offset and size into a drop shadow, and cardListPositionOf maps an index and a count to a
 * list position.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.interfaces.collectIsHeldDownAsState
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.PressFeedbackType
import io.github.dortalor.coui.kmp.utils.TiltFeedback
import io.github.dortalor.coui.kmp.utils.pressable
import kotlinx.coroutines.CancellationException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private const val CARD_SHADOW_ALPHA = 0.53333336f
/**
 * Used as the clip bound on sides that are not hidden, so the shadow is effectively unclipped on
 * those sides.
 */
private const val CARD_SHADOW_CLIP_REACH = 100_000f
/**
 * The shadow blur radius is size times this factor; for example, a size of 10.dp gives a radius of
 * 6.2.dp.
 */
private const val CARD_SHADOW_RADIUS_PER_SIZE = 0.62f
/**
 * If a press ends before the tint has reached this progress, the tint is first driven up to it, so
 * a very short tap still shows a visible tint.
 */
private val PressedTintMinVisibleProgress = 0.7f
/**
 * A damping ratio of 1 means the spring does not overshoot, so progress stays between 0 and 1.
 */
private val CardPressFeedbackSpring = spring<Float>(
    dampingRatio = 1f,
    stiffness = 438.65f,
)

/**
 * Basic Composable welches eine Card implementiert.
 *
 * @param modifier [Modifier] für die Card.
 * @param cornerRadius Eckenradius der Card.
 * @param insideMargin Innerer Abstand der Card.
 * @param colors Farben der Card.
 * @param shadow Schatten der Card, oder null für keinen Schatten.
 * @param content Inhalt der Card.
 */
@Composable
@NonRestartableComposable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    insideMargin: PaddingValues = CardDefaults.insideMargin,
    colors: CardColors = CardDefaults.defaultColors(),
    shadow: CardShadow? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // This overload has no interaction source, so the card never tints, scales or tilts.
    BasicCard(
        color = colors.color,
        contentColor = colors.contentColor,
        modifier = modifier,
        cornerRadius = cornerRadius,
        shadow = shadow,
    ) { Column(modifier = Modifier.padding(insideMargin), content = content) }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    insideMargin: PaddingValues = CardDefaults.insideMargin,
    colors: CardColors = CardDefaults.defaultColors(),
    shadow: CardShadow? = null,
    pressFeedbackType: PressFeedbackType = PressFeedbackType.Tint,
    showIndication: Boolean = false,
    holdDownState: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The remembered clickable modifier reads these states, so it always calls the latest
    // callbacks without being rebuilt when they change.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    // isHeldDown below is collected from the same source, and every feedback path treats held-down
    // the same as pressed.
    HoldDownObserver(holdDownState, interactionSource)
    // Only Tilt needs a feedback object; keying on the type creates a new one when the type
    // changes.
    val feedback = remember(pressFeedbackType) {
        when (pressFeedbackType) {
            PressFeedbackType.Tilt -> TiltFeedback()
            PressFeedbackType.None,
            PressFeedbackType.Tint,
            PressFeedbackType.Sink -> null
        }
    }
    val tintFeedback = pressFeedbackType == PressFeedbackType.Tint
    val sinkFeedback = pressFeedbackType == PressFeedbackType.Sink
    val isPressed = interactionSource.collectIsPressedAsState()
    val isHeldDown = interactionSource.collectIsHeldDownAsState()
    val pressTintProgress = remember { Animatable(0f) }

    // The effect restarts whenever the mode or the press or hold state changes, and a restart
    // cancels any animation still running.
    LaunchedEffect(tintFeedback, isPressed.value, isHeldDown.value) {
        if (!tintFeedback) {
            // Leaving Tint mode resets the progress at once, so no stale tint remains.
            pressTintProgress.snapTo(0f)
            return@LaunchedEffect
        }

        if (isPressed.value || isHeldDown.value) {
            pressTintProgress.animateTo(
                targetValue = 1f,
                animationSpec = CardPressFeedbackSpring,
            )
        } else if (pressTintProgress.value > 0f) {
            // For example, a release at progress 0.3 first animates upward, stops once the value
            // reaches 0.7 or more, and then fades to 0; a release at 0.8 goes straight to the
            // fade.
            if (pressTintProgress.value < PressedTintMinVisibleProgress) {
                try {
                    pressTintProgress.animateTo(1f, CardPressFeedbackSpring) {
                        if (value >= PressedTintMinVisibleProgress) {
                            // Throwing from the per-frame block ends animateTo early; the catch
                            // below swallows only this exception type.
                            throw CardPressTintThresholdReached()
                        }
                    }
                } catch (_: CardPressTintThresholdReached) {
                    // Minimal sichtbarer Tint erreicht; weiter mit der Release-Animation.
                }
            }
            pressTintProgress.animateTo(0f, CardPressFeedbackSpring)
        }
    }

    // Reading the progress here recomposes on every animation frame; at 0 the base color is used
    // unchanged, and at 0.5 the color lies halfway to pressedColor.
    val containerColor =
        if (pressTintProgress.value > 0f) {
            lerp(colors.color, colors.pressedColor, pressTintProgress.value)
        } else {
            colors.color
        }
    val pressScaleModifier =
        if (sinkFeedback) {
            Modifier.couiPressScale(isPressed.value || isHeldDown.value)
        } else {
            Modifier
        }

    // A long-press handler alone is enough to make the card clickable; a tap then calls the null
    // onClick safely and does nothing.
    val hasLongPress = onLongPress != null
    val hasOnClick = onClick != null || hasLongPress
    val indication = if (showIndication) LocalIndication.current else null
    // Keyed on booleans and the indication rather than on the lambdas, so a change of callbacks
    // alone does not recreate the modifier.
    val clickableModifier = remember(hasOnClick, hasLongPress, indication) {
        if (!hasOnClick) {
            Modifier
        } else {
            Modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = indication,
                onLongClick = if (hasLongPress) {
                    { currentOnLongPress.value?.invoke() }
                } else {
                    null
                },
                onClick = { currentOnClick.value?.invoke() }
            )
        }
    }

    // pressable receives the shared source only for Tilt or Sink; for Tint and None it receives
    // null.
    BasicCard(
        color = containerColor,
        contentColor = colors.contentColor,
        modifier = modifier
            .then(pressScaleModifier)
            .pressable(
                interactionSource = if (feedback != null || sinkFeedback) interactionSource else null,
                feedback = feedback,
            ),
        cornerRadius = cornerRadius,
        shadow = shadow,
    ) {
        // The clickable sits on the inner Column before the padding, so the padded area also
        // responds to touches.
        Column(modifier = Modifier.then(clickableModifier).padding(insideMargin), content = content)
    }
}

@Composable
private fun BasicCard(
    color: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = CardDefaults.cornerRadius,
    shadow: CardShadow? = null,
    content: @Composable () -> Unit
) {
    // A shadow with a size of zero or less is treated the same as no shadow.
    val effectiveShadow = shadow?.takeIf { it.size > 0.dp }
    val shadowModifier = if (effectiveShadow == null) {
        Modifier
    } else {
        val squircleEnabled = isSquircleEnabled()
        // The shadow shape follows the squircle setting so that it matches the surface outline,
        // and it is rebuilt only when its inputs change.
        remember(effectiveShadow, cornerRadius, squircleEnabled) {
            val shadowShape = if (squircleEnabled) {
                SquircleShape(cornerRadius, COUIRoundCorner.Normal.weight)
            } else {
                RoundedCornerShape(cornerRadius)
            }
            Modifier.cardShadow(effectiveShadow, shadowShape)
        }
    }

    // LocalContentColor für ContentColor
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Box(
            modifier = modifier
                .semantics(mergeDescendants = false) { isTraversalGroup = true }
                .then(shadowModifier)
                .squircleSurface(
                    color = color,
                    cornerRadius = cornerRadius,
                    smoothing = COUIRoundCorner.Normal.weight,
                ),
            propagateMinConstraints = true,
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/**
 * Normalisiert Listenindex und Listengröße zu einer Position.
 *
 * Ungültige Indizes oder leere Listen liefern [CardListPosition.None].
 */
fun cardListPositionOf(index: Int, count: Int): CardListPosition =
    when {
        // For a count of 3, index 0 gives Head, index 1 gives Middle, index 2 gives Tail, and
        // index 3 gives None; for a count of 1, index 0 gives Full.
        count <= 0 || index !in 0 until count -> CardListPosition.None
        count == 1 -> CardListPosition.Full
        index == 0 -> CardListPosition.Head
        index == count - 1 -> CardListPosition.Tail
        else -> CardListPosition.Middle
    }

private fun Modifier.cardShadow(shadow: CardShadow, shape: Shape): Modifier {
    // The angle is in degrees; below, x uses sin and y uses cos, so an angle of 0 shifts the
    // shadow straight down and 90 shifts it right. For example, an offset of 4.dp at 90 degrees
    // gives (4.dp, 0.dp).
    val radians = shadow.angle * PI / 180.0
    val shadowRadius = shadow.size * CARD_SHADOW_RADIUS_PER_SIZE
    // Ausgeblendete Seiten schneiden den Schatten an der Kartenkante ab.
    val layerProxyClipMode = shadow.hideLeft || shadow.hideTop || shadow.hideRight || shadow.hideBottom
    return this
        .then(
            if (!layerProxyClipMode) {
                Modifier
            } else {
                // This modifier comes before dropShadow, so the shadow is drawn inside this clip.
                // Hidden sides are cut exactly at the card edge, and the other sides extend far
                // outward.
                Modifier.drawWithContent {
                    val left = if (shadow.hideLeft) 0f else -CARD_SHADOW_CLIP_REACH
                    val top = if (shadow.hideTop) 0f else -CARD_SHADOW_CLIP_REACH
                    val right =
                        if (shadow.hideRight) size.width else size.width + CARD_SHADOW_CLIP_REACH
                    val bottom =
                        if (shadow.hideBottom) size.height else size.height + CARD_SHADOW_CLIP_REACH

                    clipRect(left = left, top = top, right = right, bottom = bottom) {
                        this@drawWithContent.drawContent()
                    }
                }
            }
        )
        .dropShadow(
            shape = shape,
            shadow = Shadow(
                color = shadow.color.copy(alpha = 1f),
                alpha = CARD_SHADOW_ALPHA,
                radius = shadowRadius,
                offset = DpOffset(
                    x = shadow.offset * sin(radians).toFloat(),
                    y = shadow.offset * cos(radians).toFloat(),
                ),
            ),
        )
}

/** Thrown from the press-tint frame callback to stop the rise once the tint is visible. */
private class CardPressTintThresholdReached : CancellationException()
