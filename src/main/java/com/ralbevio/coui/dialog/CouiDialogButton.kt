/*
 * Draws a dialog action button as a Compose Box that combines touch and press motion, a clipped
 * spotlight overlay, a filled surface, click feedback and a centered text label. DialogButton
 * builds the modifier chain, and the private dialogButtonSurface extension paints the background
 * plus, on Android 13 or later with contour glow enabled, a contour border. The border's strength
 * and bloom depend on style, theme and enabled state. One interaction source is shared by the
 * feedback modifier and clickable, so both react to the same presses.
 */
package com.ralbevio.coui.dialog

import android.graphics.Paint
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiButtonFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion

/** 弹窗按钮。 */
@Composable
public fun DialogButton(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
    dark: Boolean,
    colors: CouiDialogActionColors,
    enabled: Boolean = true,
    style: CouiDialogActionStyle = CouiDialogActionStyle.Secondary,
    material: Boolean = false,
    interactionSource: MutableInteractionSource? = null
) {
    // check throws IllegalStateException when material is requested below API 33.
    check(!material || SDK_INT >= Build.VERSION_CODES.TIRAMISU) { "按钮材质表面要求 Android 13 或更高版本" }
    // A caller-supplied source lets outside code observe presses; otherwise a remembered one
    // survives recomposition.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val touch = rememberCouiTouchMotion(expanded = enabled)
    val density = LocalDensity.current.density
    val press = rememberCouiPressMotion()
    // Only Primary gets OpaqueMedium1; every other style falls back to OpaqueMedium2.
    val accent = if (style == CouiDialogActionStyle.Primary) SpotlightPreset.OpaqueMedium1 else SpotlightPreset.OpaqueMedium2
    val (spotlightModifier, spotlightOverlay) = rememberCouiSpotlight(
        enabled = enabled,
        preset = accent,
        dark = dark,
        clip = true,
    )
    Box(
        modifier = modifier
            .heightIn(min = CouiDialogDefaults.buttonHeight)
            .graphicsLayer {
                // Both scales rest at 1, so adding them and subtracting 1 sums their offsets:
                // touch 0.98 with press 0.97 gives 0.95.
                scaleX = touch.scaleX.value + press.scale.value - 1f
                scaleY = touch.scaleY.value + press.scale.value - 1f
                translationX = touch.translationX.value
                translationY = touch.translationY.value
            }
            .couiTouchMotion(touch, enabled, true)
            .couiPressMotion(press, enabled, true)
            .then(spotlightModifier)
            .clip(DialogButtonDefaults.shape)
            .drawWithContent {
                // The overlay is drawn after the content so it sits above the surface and label; a
                // null overlay draws nothing.
                drawContent()
                spotlightOverlay?.invoke(this)
            }
            .dialogButtonSurface(
                dark = dark,
                enabled = enabled,
                surfaceColor = if (enabled) colors.surface else colors.disabledSurface,
                style = style,
            )
            // 材质表面启用时不再叠加按压反馈
            .couiButtonFeedback(dark, source, enabled, !material)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = CouiDialogDefaults.buttonHorizontalPadding, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label switches to its disabled color together with the surface, keeping both tied to
        // enabled.
        DialogText(
            text = text,
            kind = DialogTextKind.Button,
            color = if (enabled) colors.content else colors.disabledContent,
        )
    }
}

@Composable
private fun Modifier.dialogButtonSurface(
    dark: Boolean,
    enabled: Boolean,
    surfaceColor: Color,
    style: CouiDialogActionStyle = CouiDialogActionStyle.Secondary,
): Modifier {
    // The contour exists only when the glow local is true and the device runs API 33 or later;
    // keying remember on the flag rebuilds it when the flag changes.
    val contourEnabled = LocalCouiContourGlowEnabled.current
    val contour = remember(contourEnabled) {
        if (contourEnabled && SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CouiContour(style = CouiContourStyle.Button)
        } else {
            null
        }
    }
    // A single Paint is reused across draws, and its shader is replaced on every pass.
    val contourPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    return drawWithContent {
        // Fill first, contour over it, content last, so the border never covers the label.
        drawRect(surfaceColor)
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU && contour != null) {
            val isPrimary = style == CouiDialogActionStyle.Primary
            // Light Primary is 0.30 whether enabled or not; light Secondary drops from 0.80 to
            // 0.24 when disabled.
            val strength = when {
                isPrimary && dark -> if (enabled) 0.25f else 0.05f
                isPrimary -> 0.30f 
                dark -> if (enabled) 0.10f else 0.03f
                else -> if (enabled) 0.80f else 0.24f
            }
            val bloomBase = when {
                isPrimary && dark -> if (enabled) 0.10f else 0.06f
                isPrimary -> if (enabled) 0.10f else 0.04f
                dark -> if (enabled) 0.01f else 0.01f
                else -> 0.05f
            }
            // Any non-square size gets 1, and only a square gets 2; a 120×44 button uses 1.
            val aspect = if (size.width != size.height) 1f else 2f
            // Radius is half the shorter side, so a 44 px tall button gets 22. Border is 2.5 dp
            // for Primary and 3 dp otherwise, which is 7.5 px and 9 px at density 3.
            contourPaint.shader = contour.shader(
                size = size,
                density = density,
                radiusPx = size.minDimension / 2f,
                cornerWeight = aspect,
                surfaceColor = Color.Transparent,
                innerGlowAlpha = bloomBase,
                lineAlpha = strength,
                effectAlpha = 1f,
                lineWidthPx = if (isPrimary) 2.5f * density else 3f * density,
            )
            // The native canvas takes the android Paint directly, so the shader covers the full
            // bounds.
            drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, contourPaint)
        }
        drawContent()
    }
}
