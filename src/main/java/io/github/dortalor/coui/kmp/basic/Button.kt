/*
 * Provides button composables. Button resolves a ButtonMaterial into a content material type and
 * hands everything to CouiButton. CouiButton owns the interaction source, animates press and hover
 * tints, picks a squircle shape, and decides whether a backdrop material or the plain surface
 * paints the fill. TextButton and DescTextButton turn TextButtonColors into ButtonColors and
 * supply text content through Button. One interaction source feeds press and hover collection,
 * touch motion, the focus stroke and clickable, so all of them react to the same gestures.
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import kotlinx.coroutines.CancellationException

/**
 * Press and hover progress both use this spring. A damping ratio of 1 is critically damped, so
 * progress settles on 0 or 1 without overshooting.
 */
private val PressTintSpring = spring<Float>(dampingRatio = 1f, stiffness = 438.65f)
/**
 * Picked by isDark in CouiButton. Its alpha is multiplied by the press progress before it is
 * composited over the fill.
 */
private val PressedTintLight = Color(0x1F000000)
private val PressedTintDark = Color(0x33FFFFFF)

private val HoveredTintLight = Color(0x14000000)
private val HoveredTintDark = Color(0x26FFFFFF)
/**
 * A released press whose tint progress is already at least this value fades out directly. Below
 * it, the tint is first driven up to this level. For example, a tap released at 0.3 rises until
 * the value reaches 0.7, then falls to 0.
 */
private val PressedTintMinVisibleProgress = 0.7f

/**
 * Resolves material with toContentType, which reads the theme and LocalCOUIMaterialEffectEnabled,
 * and forwards every other argument unchanged. materialBackdrop only controls the backdrop, not
 * whether a content material type is chosen.
 */
@Composable
public fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.CornerRadius,
    minWidth: Dp = ButtonDefaults.MinWidth,
    minHeight: Dp = ButtonDefaults.MinHeight,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    insideMargin: PaddingValues = ButtonDefaults.InsideMargin,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    content: @Composable RowScope.() -> Unit,
) {
    CouiButton(
        onClick = onClick,
        colors = colors,
        materialType = material.toContentType(colors),
        modifier = modifier,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        insideMargin = insideMargin,
        backdropEnabled = materialBackdrop,
        interactionSource = interactionSource,
        indication = indication,
        content = content,
    )
}

/**
 * A null materialType means no content material and no backdrop. A non-null type requests both,
 * and the backdrop also needs runtime shader support, backdropEnabled and a provided
 * LocalMaterialBackdrop. enableHaptics plays a key-press tick with each click.
 */
@OptIn(ExperimentalCOUIKmpApi::class)
@Composable
public fun CouiButton(
    onClick: () -> Unit,
    colors: ButtonColors,
    materialType: ContentButtonMaterialType?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    enableHaptics: Boolean = false,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.CornerRadius,
    minWidth: Dp = ButtonDefaults.MinWidth,
    minHeight: Dp = ButtonDefaults.MinHeight,
    insideMargin: PaddingValues = ButtonDefaults.InsideMargin,
    backdropEnabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Without a caller source, a remembered one keeps press and hover state across recompositions.
    // Passing one lets the caller observe the same interactions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val haptic = rememberCouiHaptic()
    val innerModifier = remember(minWidth, minHeight, insideMargin) {
        Modifier.defaultMinSize(minWidth = minWidth, minHeight = minHeight).padding(insideMargin)
    }
    val containerColor = if (enabled) colors.color else colors.disabledColor
    val contentColor = if (enabled) colors.contentColor else colors.disabledContentColor
    // Remembered without keys, so support is checked once for the lifetime of this composition
    // instance.
    val runtimeShaderSupported = remember { isRuntimeShaderSupported() }
    val backdropAvailable = materialType != null && runtimeShaderSupported &&
        backdropEnabled && LocalMaterialBackdrop.current != null
    val isPressed by source.collectIsPressedAsState()
    val pressTintProgress = remember { Animatable(0f) }
    // When disabled, or when a backdrop is available, the press tint never animates and its
    // progress is snapped to 0.
    val shouldAnimatePressTint = enabled && !backdropAvailable
    // The effect restarts whenever either key changes, which cancels the running animation. A
    // release therefore interrupts the rise and continues from the current value. If progress is
    // still 0 on release, no branch runs.
    LaunchedEffect(shouldAnimatePressTint, isPressed) {
        if (shouldAnimatePressTint && isPressed) {
            pressTintProgress.animateTo(1f, PressTintSpring)
        } else if (!shouldAnimatePressTint) {
            pressTintProgress.snapTo(0f)
        } else if (pressTintProgress.value > 0f) {
            // A short tap still reaches a visible tint before it fades out.
            if (pressTintProgress.value < PressedTintMinVisibleProgress) {
                // animateTo cannot stop at an intermediate target. The frame callback throws once
                // the value reaches the threshold, which ends the animation, and only that
                // exception type is swallowed. Progress is then left at or just above 0.7 before
                // the fade.
                try {
                    pressTintProgress.animateTo(1f, PressTintSpring) {
                        if (value >= PressedTintMinVisibleProgress) throw PressTintThresholdReached()
                    }
                } catch (ignored: PressTintThresholdReached) {
                }
            }
            pressTintProgress.animateTo(0f, PressTintSpring)
        }
    }
    val isHovered by source.collectIsHoveredAsState()
    val hoverProgress = remember { Animatable(0f) }
    // Hover targets 1 only while enabled and hovered, so disabling fades the hover tint out even
    // while the pointer stays over the button.
    LaunchedEffect(enabled, isHovered) {
        hoverProgress.animateTo(if (enabled && isHovered) 1f else 0f, PressTintSpring)
    }
    // isDark selects both tint colors and is also passed to backdropSpec.
    val isDark = COUITheme.colorScheme.isDark()
    val pressedTintColor = if (isDark) PressedTintDark else PressedTintLight
    val hoveredTintColor = if (isDark) HoveredTintDark else HoveredTintLight
    // Used for the focus stroke and the backdrop. An unspecified radius gives a full capsule, the
    // same choice fillModifier makes below.
    val buttonShape = remember(cornerRadius) {
        if (cornerRadius == Dp.Unspecified) {
            SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight)
        } else {
            SquircleShape(cornerRadius, COUIRoundCorner.Large.weight)
        }
    }

    val backdrop = LocalMaterialBackdrop.current
    // Non-null only when a backdrop is available; the null checks let the compiler see that. The
    // spec gets colors.color even when disabled, with enabled passed separately.
    val backdropSpec = if (backdropAvailable && backdrop != null && materialType != null) {
        materialType.backdropSpec(isDark, enabled, colors.color)
    } else {
        null
    }
    // Rebuilt only when the backdrop, the spec or the shape changes. Without a spec this is an
    // empty Modifier.
    val backdropObject = if (backdrop != null && backdropSpec != null) {
        remember(backdrop, backdropSpec, buttonShape) {
            backdrop.materialBackdrop(backdropSpec, buttonShape)
        }
    } else {
        Modifier
    }

    // When a backdrop material is active it renders the fill, so the surface fill
    // is transparent (to avoid doubling); otherwise the surface paints it below.
    // Pressed/hover state tint BOTH paths — the backdrop too needs feedback.
    var stateFill = if (backdropSpec != null) Color.Transparent else containerColor
    // Hover tint is layered first and press tint over it, each with alpha scaled by its progress.
    // For example, at progress 0.5 the press tint adds half its alpha over the hover-tinted fill.
    if (hoverProgress.value > 0f) {
        stateFill = hoveredTintColor
            .copy(alpha = hoveredTintColor.alpha * hoverProgress.value)
            .compositeOver(stateFill)
    }
    if (pressTintProgress.value > 0f) {
        stateFill = pressedTintColor
            .copy(alpha = pressedTintColor.alpha * pressTintProgress.value)
            .compositeOver(stateFill)
    }
    // A non-null backdropSpec implies backdropAvailable, so press progress is held at 0 there. In
    // that path stateFill holds only the hover tint over transparent, and it is drawn through
    // backdropFillColor instead of the surface.
    val surfaceBackground = if (backdropSpec != null) Color.Transparent else stateFill
    // An unspecified corner radius gives a full capsule squircle.
    val fillModifier = when {
        cornerRadius == Dp.Unspecified -> Modifier.squircleSurface(
            color = surfaceBackground,
            cornerRadius = COUIRoundCorner.full,
            smoothing = COUIRoundCorner.capsuleWeight,
        )

        else -> Modifier.squircleSurface(
            color = surfaceBackground,
            cornerRadius = cornerRadius,
            smoothing = COUIRoundCorner.Large.weight,
        )
    }
    // With a backdrop, the visible state tint is drawn over it instead of the surface fill.
    val backdropFillColor = if (backdropSpec != null) {
        // A fully transparent fill, meaning no hover, yields null, so no extra drawBehind pass is
        // added.
        stateFill.takeIf { it.alpha > 0f }
    } else {
        null
    }

    // Descendants read the enabled or disabled content color from LocalContentColor.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // Modifiers apply in order: semantics, touch motion, focus stroke, surface fill, backdrop,
        // state tint rectangle, content material, then clickable. clickable is last, on the fully
        // decorated node, and shares the same source.
        Box(
            modifier = modifier
                .semantics {
                    role = Role.Button
                }
                .couiTouchMotion(
                    interactionSource = source,
                    enabled = enabled,
                    pressScaleEnabled = pressScaleEnabled,
                )
                .couiFocusStroke(
                    interactionSource = source,
                    shape = buttonShape,
                    enabled = enabled,
                )
                .then(fillModifier)
                .then(backdropObject)
                .then(if (backdropFillColor != null) Modifier.drawBehind { drawRect(backdropFillColor) } else Modifier)
                .then(
                    materialType?.let {
                        // Receives the raw cornerRadius, which may be Dp.Unspecified.
                        with(COUIMaterialEffect) { Modifier.contentButtonMaterial(it, enabled, cornerRadius) }
                    } ?: Modifier
                )
                .clickable(
                    interactionSource = source,
                    indication = indication,
                    enabled = enabled,
                    onClick = if (enableHaptics) { { haptic(CouiHapticEffect.Press); onClick() } } else onClick,
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            // propagateMinConstraints on the Box passes its minimum size to this Row. A
            // caller-imposed minimum is then filled, and Arrangement.Center centers the content
            // within it.
            Row(
                modifier = innerModifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
            }
        }
    }
}

@Composable
public fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.CornerRadius,
    minWidth: Dp = ButtonDefaults.MinWidth,
    minHeight: Dp = ButtonDefaults.MinHeight,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
    insideMargin: PaddingValues = ButtonDefaults.InsideMargin,
    textStyle: TextStyle = COUITheme.textStyles.buttonL,
    maxLines: Int = 1,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
) {
    // Keyed on colors, so the conversion reruns only when colors changes. Text colors become
    // content colors, which CouiButton provides through LocalContentColor.
    val buttonColors = remember(colors) {
        ButtonColors(
            color = colors.color,
            disabledColor = colors.disabledColor,
            contentColor = colors.textColor,
            disabledContentColor = colors.disabledTextColor,
        )
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        colors = buttonColors,
        insideMargin = insideMargin,
        material = material,
        materialBackdrop = materialBackdrop,
        interactionSource = interactionSource,
        indication = indication,
    ) {
        // Text longer than maxLines lines is cut with an ellipsis.
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = textStyle,
        )
    }
}

/**
 * Uses wider default minimum width and inside margin than TextButton. It takes no indication, so
 * Button's null default applies.
 */
@Composable
public fun DescTextButton(
    text: String,
    descText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.CornerRadius,
    minWidth: Dp = ButtonDefaults.MinWidthDesc,
    minHeight: Dp = ButtonDefaults.MinHeight,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
    insideMargin: PaddingValues = ButtonDefaults.InsideMarginDesc,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
) {
    val buttonColors = remember(colors) {
        ButtonColors(
            color = colors.color,
            disabledColor = colors.disabledColor,
            contentColor = colors.textColor,
            disabledContentColor = colors.disabledTextColor,
        )
    }
    // Both styles come from ButtonDefaults and are read on every composition.
    val textStyle = ButtonDefaults.textStyleDesc()
    val descTextStyle = ButtonDefaults.textStyleDescSub()
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        colors = buttonColors,
        insideMargin = insideMargin,
        material = material,
        materialBackdrop = materialBackdrop,
        interactionSource = interactionSource,
    ) {
        // Main text sits above the description, centered horizontally, each on a single ellipsized
        // line.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = textStyle,
            )
            Text(
                text = descText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = descTextStyle,
            )
        }
    }
}

@OptIn(ExperimentalCOUIKmpApi::class)
@Composable
private fun ButtonMaterial.toContentType(colors: ButtonColors): ContentButtonMaterialType? {
    // Explicit materials map one to one and None disables the material. Auto depends on the
    // composition and the fill color.
    return when (this) {
        ButtonMaterial.Auto -> {
            val colorScheme = COUITheme.colorScheme
            // Auto yields a type only when the material effect is enabled and the fill is not
            // fully transparent. The fill is then matched by equality against scheme colors. For
            // example, colorScheme.primary gives Primary, any other opaque custom color gives
            // Secondary, and alpha 0 gives null.
            if (LocalCOUIMaterialEffectEnabled.current && colors.color.alpha != 0f) {
                when (colors.color) {
                    colorScheme.primary -> ContentButtonMaterialType.Primary
                    colorScheme.transparentButton -> ContentButtonMaterialType.Transparent
                    else -> ContentButtonMaterialType.Secondary
                }
            } else {
                null
            }
        }

        ButtonMaterial.Primary -> ContentButtonMaterialType.Primary
        ButtonMaterial.Secondary -> ContentButtonMaterialType.Secondary
        ButtonMaterial.Transparent -> ContentButtonMaterialType.Transparent
        ButtonMaterial.None -> null
    }
}

/** Thrown from the press-tint frame callback to stop the rise once the tint is visible. */
private class PressTintThresholdReached : CancellationException()
