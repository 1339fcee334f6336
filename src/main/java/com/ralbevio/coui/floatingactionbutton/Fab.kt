/*
 * Renders a fixed 56 dp floating action button whose surface is drawn by a floating-surface effect
 * over a backdrop, with touch and press motion, a spotlight, feedback and click handling. The
 * outer Box carries the floating-surface modifier, whose lambda builds the surface geometry from
 * the tracked size and the current motion values. The inner Box records the button content into a
 * graphics layer that is also handed to the floating surface, clips to the shape, and adds
 * spotlight drawing, feedback and clicks. Material and shadow fall back to theme-derived defaults
 * when they are null.
 */
package com.ralbevio.coui.floatingactionbutton

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.couiFabFeedback
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * 浮动按钮。
 */
@Composable
fun Fab(
    modifier: Modifier = Modifier,
    backdrop: CouiBackdrop = checkNotNull(LocalCouiBackdrop.current) {
        "FAB 需要显式 backdrop 或 COUI Scaffold 的独立栏位"
    },
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    onClick: () -> Unit,
	/**
	 * 是否使用深色方案。
	 */
    dark: Boolean = CouiTheme.isDark,
    shape: Shape = CouiFabDefaults.circleShape,
    material: CouiFloatingMaterial? = null,
    shadow: CouiFloatingShadow? = null,
    foregroundComposition: Boolean = false,
    contentColor: Color = CouiFabDefaults.contentColor,
    content: @Composable () -> Unit,
) {
    // This contour glow flag feeds both the default shadow and the floating surface.
    val handlingState = LocalCouiContourGlowEnabled.current
    val density = LocalDensity.current.density
    // Any shape that is not a CouiShape gives null here, so the surface falls back to a corner
    // ratio of 2f and no custom radius.
    val resolvedShape = shape as? CouiShape
    val surfaces = CouiTheme.colorSchemeFor(dark)
    val resolvedMaterial = material ?: CouiFabDefaults.themeMaterial(surfaces.controlAccent, dark)
    // The default shadow is built from the resolved material's first color, so passing a custom
    // material also changes the default shadow.
    val resolvedShadow = shadow ?: CouiFabDefaults.shadow(
        resolvedMaterial.firstColor,
        density,
        handlingState,
    )

    val layer = rememberGraphicsLayer()
    val motion = rememberCouiTouchMotion(true)
    val pressMotion = rememberCouiPressMotion()
    val interactionSource = remember { MutableInteractionSource() }
    val (spotlightModifier, spotlightDraw) = rememberCouiSpotlight(
        true,
        SpotlightPreset.OpaqueSmall1,
        dark,
    )

    // This starts at zero, so until the first onSizeChanged the surface bounds have zero width and
    // height.
    val handlingSizeState = remember { mutableStateOf(IntSize.Zero) }
    val fabSize = 56.dp
    // The fixed 56 dp size is chained after the caller's modifier.
    val handlingSizeModifier = modifier.size(fabSize)

    val sizeTrackedModifier = handlingSizeModifier
        .onSizeChanged { size ->
            handlingSizeState.value = size
        }

    val floatingModifier = sizeTrackedModifier.couiFloatingSurface(
        backdrop,
        renderer,
        resolvedMaterial,
        resolvedShadow,
        shape,
        layer,
        handlingState,
        foregroundComposition,
    ) {
        // The bounds offset follows the touch translation, and the size is the last measured size
        // in pixels.
        CouiFloatingSurface(
            bounds = Rect(
                offset = Offset(motion.translationX.value, motion.translationY.value),
                size = Size(
                    width = handlingSizeState.value.width.toFloat(),
                    height = handlingSizeState.value.height.toFloat(),
                ),
            ),
            scaleX = motion.scaleX.value + pressMotion.scale.value - 1f,
            scaleY = motion.scaleY.value + pressMotion.scale.value - 1f,
            cornerWeight = resolvedShape?.cornerWeight ?: 2f,
            cornerRadius = resolvedShape?.let { it.radius.value * density },
        )
    }

    Box(
        modifier = floatingModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // This uses the same translation and scale formula as the surface bounds, so content and
        // surface move together and both must change together.
        val parentModifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationX = motion.translationX.value
                translationY = motion.translationY.value
                scaleX = motion.scaleX.value + pressMotion.scale.value - 1f
                scaleY = motion.scaleY.value + pressMotion.scale.value - 1f
            }
        val visualModifier = parentModifier
            .couiTouchMotion(
                motion,
                true,
                false,
            )
            .couiPressMotion(pressMotion)
            .then(spotlightModifier)

        // 将内容录制到 layer
        val recordedModifier = visualModifier.drawWithContent {
            // The content is drawn only into layer and not onto this canvas, so what appears on
            // screen depends on where layer is drawn; here its only consumer is
            // couiFloatingSurface.
            layer.record {
                this@drawWithContent.drawContent()
            }
        }
        // The clip is placed after recording, so the spotlight and feedback drawing that follow
        // are confined to the shape.
        val clippedModifier = recordedModifier.clip(shape)
        val interactionModifier = clippedModifier
            .drawBehind {
                // When spotlightDraw is null, nothing is drawn behind.
                spotlightDraw?.invoke(this)
            }
            .couiFabFeedback(
                    dark,
                    interactionSource,
                )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )

        Box(
            modifier = interactionModifier,
            contentAlignment = Alignment.Center,
        ) {
            // The content is given contentColor and is centered in the button.
            ProvideCouiContent(
                contentColor,
                content = content,
            )
        }
    }
}
