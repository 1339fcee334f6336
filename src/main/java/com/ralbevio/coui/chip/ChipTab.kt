/*
 * Builds two chip controls: a selectable tab with an optional icon and a label, and an icon-only
 * button. Both hand their settings to ChipSurface, which turns selection progress into the
 * material, shadow, fill and content colour. A shared press motion scales both the floating
 * background and the content row. The row is recorded into a graphics layer that
 * couiFloatingSurface draws. The chip's measured pixel size reaches that surface through a
 * provider lambda.
 */
package com.ralbevio.coui.chip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiText
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * COUI chip tab: a selectable capsule with an optional icon and a single-line label.
 */
@Composable
fun ChipTab(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    backdrop: CouiBackdrop,
    dark: Boolean = CouiTheme.isDark,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    contentColor: Color = CouiChipTabDefaults.contentColor(dark, enabled),
    textStyle: TextStyle = CouiChipTabDefaults.themeTextStyle(),
    contourGlowEnabled: Boolean = LocalCouiContourGlowEnabled.current,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    selectedColor: Color? = null,
    selectedContentColor: Color = contentColor,
    themeTint: Color = CouiTheme.materialTintFor(dark),
) {
    // iconOnly = false selects the Tab role and the flexible 52–300 dp width. textStyle is passed
    // both to the surface, which provides it to the content, and to the label below.
    ChipSurface(
        modifier = modifier,
        selected = selected,
        onClick = onClick,
        backdrop = backdrop,
        dark = dark,
        enabled = enabled,
        iconOnly = false,
        contentColor = contentColor,
        textStyle = textStyle,
        contour = contourGlowEnabled,
        renderer = renderer,
        selectedColor = selectedColor,
        selectedContentColor = selectedContentColor,
        themeTint = themeTint,
    ) {
        // The icon sits in a fixed 16 dp box, so any icon takes the same space. The row's 4 dp
        // spacing separates it from the label.
        if (icon != null) {
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.Center,
            ) { icon() }
        }
        // The label is one ellipsized line capped at 200 dp. With an icon the widest content is 12
        // + 16 + 4 + 200 + 12 = 244 dp, which stays under the 300 dp maximum width.
        CouiText(
            text = label,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = textStyle,
            modifier = Modifier.widthIn(max = 200.dp),
        )
    }
}

/** COUI chip-tab button: icon-only chip with a button role. */
@Composable
fun ChipTabButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    contentDescription: String,
    backdrop: CouiBackdrop,
    dark: Boolean = CouiTheme.isDark,
    enabled: Boolean = true,
    contentColor: Color = CouiChipTabDefaults.contentColor(dark, enabled),
    contourGlowEnabled: Boolean = LocalCouiContourGlowEnabled.current,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    themeTint: Color = CouiTheme.materialTintFor(dark),
    icon: @Composable () -> Unit,
) {
    // There is no visible text, so the caller's contentDescription is attached through semantics.
    // selected is always true and selectedColor is null, so this chip draws no selection fill. The
    // content colour never blends, because selectedContentColor equals contentColor.
    ChipSurface(
        modifier = modifier.semantics { this.contentDescription = contentDescription },
        selected = true,
        onClick = onClick,
        backdrop = backdrop,
        dark = dark,
        enabled = enabled,
        iconOnly = true,
        contentColor = contentColor,
        contour = contourGlowEnabled,
        renderer = renderer,
        selectedColor = null,
        selectedContentColor = contentColor,
        themeTint = themeTint,
    ) {
        // The 20 dp icon plus 6 dp of padding on each side is 32 dp, exactly the width of the
        // fixed 32 dp square.
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) { icon() }
    }
}

/**
 * Shared body of both chips. It tracks selection progress, builds the semantics and click
 * handling, and sizes the capsule. It stacks press motion, spotlight and floating-surface
 * modifiers on a Box, and draws the content row into captureLayer rather than straight to the
 * screen.
 */
@Composable
private fun ChipSurface(
    modifier: Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    backdrop: CouiBackdrop,
    dark: Boolean,
    enabled: Boolean,
    iconOnly: Boolean,
    contentColor: Color,
    textStyle: TextStyle? = null,
    contour: Boolean,
    renderer: CouiFloatingRenderer,
    selectedColor: Color?,
    selectedContentColor: Color,
    themeTint: Color,
    content: @Composable RowScope.() -> Unit,
) {
    // The tracker is created once with the first selected value. The LaunchedEffect keyed on
    // selected forwards every later change to it. The DisposableEffect releases it when the chip
    // leaves composition.
    val selectionAlpha = remember { ChipSelectionAlpha(selected) }
    LaunchedEffect(selected) { selectionAlpha.select(selected) }
    DisposableEffect(selectionAlpha) { onDispose { selectionAlpha.dispose() } }
    val density = LocalDensity.current.density
    val press = rememberCouiPressMotion()
    val interactionSource = remember { MutableInteractionSource() }
    val captureLayer = rememberGraphicsLayer()
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    // Progress is clamped because it multiplies colour alpha and serves as a lerp fraction. A
    // reading outside 0..1 therefore cannot reach the colour math.
    val alpha = selectionAlpha.value.coerceIn(0f, 1f)
    // The spotlight returns a modifier plus an optional draw lambda. The lambda may be null, which
    // drawLight checks.
    val (spotlightModifier, spotlightDraw) = rememberCouiSpotlight(
        enabled = enabled,
        dark = dark,
        preset = SpotlightPreset.ChipTab,
        resetKey = true,
    )
    // indication = null on both branches, so pressed feedback comes only from the press motion and
    // spotlight. The icon-only chip is a plain Button. The labelled chip is a Tab that exposes its
    // selected state to accessibility.
    val interactiveModifier = if (iconOnly) {
        Modifier.clickable(
            enabled = enabled,
            interactionSource = interactionSource,
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            interactionSource = interactionSource,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        )
    }
    val sizeModifier = if (iconOnly) Modifier.size(32.dp) else Modifier.widthIn(min = 52.dp, max = 300.dp).height(32.dp)
    // onSizeChanged stores the measured size in sizePx, which surfaceProvider reads as the surface
    // rectangle.
    val materialModifier = modifier
        .then(sizeModifier)
        .onSizeChanged { sizePx = it }
    // The default material's tint is always replaced with themeTint, so callers control tint
    // regardless of selection progress.
    val floatingMaterial = CouiChipTabDefaults.material(dark, alpha).copy(themeTint = themeTint)
    val floatingShadow = CouiChipTabDefaults.shadow(dark, density, alpha, contour)
    // Selection fill and spotlight, scaled with the press motion and clipped to the light path.
    val drawLight = remember<DrawScope.(Path) -> Unit>(selectedColor, spotlightDraw, press, alpha) {
        { lightClip ->
            if (spotlightDraw != null || selectedColor != null) {
                // Nothing is drawn when there is neither a fill colour nor a spotlight. Otherwise
                // the light is scaled by the press scale so it shrinks with the chip, and it is
                // clipped to the path the surface supplies.
                withTransform({ scale(press.scale.value, press.scale.value) }) {
                    clipPath(lightClip) {
                        if (selectedColor != null) {
                            // The fill fades with selection. For example, a colour with alpha 0.8
                            // at progress 0.5 is drawn at alpha 0.4.
                            drawRect(selectedColor.copy(alpha = selectedColor.alpha * alpha))
                        }
                        spotlightDraw?.invoke(this)
                    }
                }
            }
        }
    }
    // The provider is remembered only on press. It reads sizePx and press.scale when it is
    // invoked, so it reports the current size and scale without being rebuilt.
    val surfaceProvider = remember(press) {
        {
            CouiFloatingSurface(
                Rect(Offset.Zero, Size(sizePx.width.toFloat(), sizePx.height.toFloat())),
                press.scale.value,
                press.scale.value,
                1f,
            )
        }
    }
    // The modifier order is size, press motion, spotlight, click handling and then the floating
    // surface. The surface receives the capture layer, the contour flag, foreground composition,
    // drawLight and the surface provider.
    val backgroundModifier = materialModifier
        .couiPressMotion(press, enabled = enabled, cancelOnConsumedMove = true)
        .then(spotlightModifier)
        .then(interactiveModifier)
        .couiFloatingSurface(
            backdrop = backdrop,
            renderer = renderer,
            material = floatingMaterial,
            shadow = floatingShadow,
            shape = CouiCapsuleShape,
            contentLayer = captureLayer,
            contourGlowEnabled = contour,
            foregroundComposition = true,
            beforeContent = drawLight,
            surface = surfaceProvider,
        )
    Box(
        modifier = backgroundModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The row repeats sizeModifier so it fills the same box as the background. Its
        // graphicsLayer applies the same press scale, keeping the content aligned with the scaled
        // surface.
        Row(
            modifier = Modifier
                .then(sizeModifier)
                .graphicsLayer {
                    scaleX = press.scale.value
                    scaleY = press.scale.value
                }
                .drawWithContent {
                    // Content is only recorded into the capture layer handed to the floating surface.
                    captureLayer.record {
                        // The clip and padding that follow drawWithContent in the chain sit inside
                        // this draw. The recorded layer therefore already holds capsule-clipped,
                        // padded children.
                        this@drawWithContent.drawContent()
                    }
                }
                .clip(CouiCapsuleShape)
                .padding(horizontal = if (iconOnly) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This outer provider supplies the text style, which is null for the icon-only chip.
            // The colour is resolved in a second, nested provider.
            ProvideCouiContent(
                textStyle = textStyle,
            ) {
                val themeContentColor = CouiTheme.contentColor
                // Blend towards the selected content color by the selection progress.
                val activeColor = if (selectedContentColor == contentColor) {
                    contentColor
                } else {
                    lerp(
                        contentColor.takeOrElse { themeContentColor },
                        selectedContentColor.takeOrElse { themeContentColor },
                        alpha,
                    )
                }
                // The blended colour is provided only to the caller's content, so icon and label
                // tint follow the selection progress.
                ProvideCouiContent(
                    color = activeColor,
                ) { content() }
            }
        }
    }
}
