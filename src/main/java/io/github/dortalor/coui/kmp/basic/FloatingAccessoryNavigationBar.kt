/*
 * Lays out a floating navigation bar as a center capsule with optional start and end accessory
 * buttons, and provides the circular accessory button meant for those slots. The bar holds a
 * navigation-bar state and an accessory state built on top of it. A snapshot flow of accessory
 * targets feeds a collector, the presence flags drive scale settling, and a custom measure policy
 * places four children tagged by layout id. When runtime shaders are available, metaball necks are
 * painted between the capsule and each accessory over the drawn children. The accessory button
 * stacks a shadow, material backdrop, edge shaders and a touch spotlight, and crossfades icon
 * changes; floatingAccessoryBarPositions computes the horizontal positions for the centered or
 * compact arrangement.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Size
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.min

/**
 * Floating navigation bar with optional start and end accessories placed
 * beside the center capsule.
 */
@Composable
public fun FloatingAccessoryNavigationBar(
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    startAccessoryVisible: Boolean = true,
    endAccessoryVisible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    showDivider: Boolean = false,
    defaultWindowInsetsPadding: Boolean = true,
    color: Color = FloatingNavigationBarDefaults.color(),
    cornerRadius: Dp = FloatingNavigationBarDefaults.cornerRadius,
    horizontalOutSidePadding: Dp = FloatingNavigationBarDefaults.horizontalOutSidePadding,
    shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation,
    startAccessory: (@Composable () -> Unit)? = null,
    endAccessory: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Remembered once per composition and shared by the capsule, the large-icon tap handler, the
    // measure policy and accessoryState, which is built from it on the next line.
    val navigationBarState = remember { FloatingNavigationBarState() }
    val accessoryState = remember { FloatingAccessoryBarState(navigationBarState) }
    val isDark = COUITheme.colorScheme.isDark()
    // An accessory is present only when its lambda is non-null and its visible flag is true. A
    // non-null but hidden accessory is still composed below, marked inactive, so its scale and
    // alpha can still be applied while it is hidden.
    val hasStartAccessory = startAccessory != null && startAccessoryVisible
    val hasEndAccessory = endAccessory != null && endAccessoryVisible
    // With a backdrop, the surface becomes transparent so the backdrop shows through. The neck
    // drawing still receives the original color as surfaceColor.
    val materialBackdrop = if (materialEffect) LocalMaterialBackdrop.current else null
    val effectiveColor = if (materialBackdrop != null) Color.Transparent else color
    // Two shaders per neck: indices 0 and 1 serve the start neck and 2 and 3 the end neck. The
    // list is keyed only on materialEffect. It is null when runtime shaders are unsupported, which
    // turns neck drawing off entirely.
    val metaballShaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            List(4) { RuntimeShader(SearchBarMetaballShader.source) }
        } else null
    }
    // Layers are built only for a non-opaque surface. A transparent backdrop surface has alpha 0,
    // below 1, so both layer/blend pairs are produced; an opaque color with alpha 1 yields null.
    val backdropLayers = if (effectiveColor.alpha < 1f) {
        FloatingNavigationBarDefaults.backdropSpec(isDark).let {
            listOf(it.layer1 to it.mode1, it.layer2 to it.mode2)
        }
    } else null

    // accessoryState is remembered, so this effect runs once for the composition's lifetime.
    // previousTargets is a local read and written through lambdas, so the collector can see the
    // last targets it applied. filterNotNull holds collection until targets exist.
    LaunchedEffect(accessoryState) {
        var previousTargets: FloatingAccessoryBarTargets? = null
        snapshotFlow { accessoryState.targets }
            .filterNotNull()
            .collect(
                FloatingAccessoryBarTargetsCollector(
                    previousTargets = { previousTargets },
                    onTargetsApplied = { previousTargets = it },
                    navigationBarState = navigationBarState,
                    accessoryState = accessoryState,
                    scope = this,
                )
            )
    }
    // Relaunched whenever presence changes, which cancels a settle still running for the previous
    // value; the end side below behaves the same way.
    LaunchedEffect(hasStartAccessory) {
        accessoryState.start.settleScale(hasStartAccessory)
    }
    LaunchedEffect(hasEndAccessory) {
        accessoryState.end.settleScale(hasEndAccessory)
    }
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (defaultWindowInsetsPadding) {
                    // Both bottom insets are applied one after the other, so the bar clears the
                    // navigation bar and the caption bar.
                    Modifier
                        .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                        .windowInsetsPadding(WindowInsets.captionBar.only(WindowInsetsSides.Bottom))
                } else Modifier
            )
            .then(
                if (metaballShaders != null && (startAccessory != null || endAccessory != null)) {
                    // Drawn only when shaders exist and at least one accessory lambda is set.
                    // drawContent runs first, so the necks paint over the children.
                    Modifier.drawWithContent {
                        drawContent()
                        val capsuleRect = accessoryState.capsuleRect
                        // This tests the lambda, not hasStartAccessory, so a neck is still drawn
                        // for a hidden accessory, with the alpha that accessoryAlpha computes from
                        // the side and its current left value.
                        if (startAccessory != null) {
                            SearchBarMetaballShader.drawNeck(
                                drawScope = this,
                                shaders = metaballShaders.subList(0, 2),
                                capsuleRect = capsuleRect,
                                neckRect = accessoryState.accessoryRect(
                                    accessoryState.start,
                                    accessoryState.startLeft.value
                                ),
                                alpha = accessoryState.accessoryAlpha(
                                    accessoryState.start,
                                    accessoryState.startLeft.value
                                ),
                                backdropLayers = backdropLayers,
                                surfaceColor = color
                            )
                        }
                        if (endAccessory != null) {
                            SearchBarMetaballShader.drawNeck(
                                drawScope = this,
                                shaders = metaballShaders.subList(2, 4),
                                capsuleRect = capsuleRect,
                                neckRect = accessoryState.accessoryRect(
                                    accessoryState.end,
                                    accessoryState.endLeft.value
                                ),
                                alpha = accessoryState.accessoryAlpha(
                                    accessoryState.end,
                                    accessoryState.endLeft.value
                                ),
                                backdropLayers = backdropLayers,
                                surfaceColor = color
                            )
                        }
                    }
                } else Modifier
            ),
        measurePolicy = remember(
            horizontalOutSidePadding,
            startAccessory,
            endAccessory,
            hasStartAccessory,
            hasEndAccessory,
        ) {
            // Recreated when the padding, the accessory lambdas or the presence flags change. The
            // two state objects are remembered, so the same instances are always passed.
            AccessoryMeasurePolicy(
                horizontalOutSidePadding = horizontalOutSidePadding,
                startAccessory = startAccessory,
                endAccessory = endAccessory,
                menuState = navigationBarState,
                startActive = hasStartAccessory,
                endActive = hasEndAccessory,
                state = accessoryState,
            )
        },
        content = {
            Box(modifier = Modifier.layoutId(ACCESSORY_BAR_CAPSULE_ID)) {
                // The capsule is always active and receives the transparent color whenever a
                // backdrop is in use.
                FloatingNavigationBarCapsule(
                    state = navigationBarState,
                    isActive = true,
                    materialEffect = materialEffect,
                    showDivider = showDivider,
                    color = effectiveColor,
                    cornerRadius = cornerRadius,
                    shadowElevation = shadowElevation,
                    materialBackdrop = materialBackdrop,
                    modifier = backgroundModifier,
                    content = content
                )
            }
            Box(
                modifier = Modifier
                    .layoutId(ACCESSORY_BAR_LARGE_ICON_ID)
                    .pointerInput(navigationBarState) {
                        // This box has no content; it takes taps for the large icon. A tap runs
                        // the item's onClick only if the item exists and is enabled; a null at any
                        // step does nothing.
                        detectTapGestures {
                            navigationBarState.largeIconItem()
                                ?.takeIf { it.enabled }
                                ?.onClick
                                ?.invoke()
                        }
                    }
            )
            if (startAccessory != null) {
                // left is passed as a lambda, so the position is read inside the slot's layer
                // block rather than during this composition.
                AccessorySlot(
                    side = accessoryState.start,
                    left = { accessoryState.startLeft.value },
                    state = accessoryState,
                    isActive = hasStartAccessory,
                    layoutId = ACCESSORY_BAR_START_ID,
                    content = startAccessory,
                )
            }
            if (endAccessory != null) {
                AccessorySlot(
                    side = accessoryState.end,
                    left = { accessoryState.endLeft.value },
                    state = accessoryState,
                    isActive = hasEndAccessory,
                    layoutId = ACCESSORY_BAR_END_ID,
                    content = endAccessory,
                )
            }
        },
    )
}
/**
 * Wraps one accessory in a box tagged with its layout id. Scale and alpha are read inside the
 * layer block, so animated values take effect at draw time without recomposing the slot. An
 * inactive slot stays composed, but its semantics are cleared so accessibility services skip it.
 */
@Composable
private fun AccessorySlot(
    side: FloatingAccessorySide,
    left: () -> Float,
    state: FloatingAccessoryBarState,
    isActive: Boolean,
    layoutId: String,
    content: @Composable () -> Unit,
) {
    // graphicsLayerWithOverflow is given the material shadow overflow, presumably so a shadow
    // scaled with the layer is not cut at the slot's bounds.
    Box(
        modifier = Modifier
            .layoutId(layoutId)
            .graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
                val scale = side.scale.value
                scaleX = scale
                scaleY = scale
                // Alpha depends on both the side and its current left position, the same value the
                // neck drawing uses, so the accessory and its neck are drawn with the same alpha.
                alpha = state.accessoryAlpha(side, left())
            }
            .then(
                if (isActive) Modifier
                else Modifier.clearAndSetSemantics { },
            ),
    ) { content() }
}

/**
 * Circular accessory button drawn with the floating navigation bar's material
 * backdrop, edge shaders and touch spotlight. Icon changes are animated.
 */
@Composable
public fun FloatingNavigationBarAccessory(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    color: Color = FloatingNavigationBarDefaults.color(),
    iconTint: Color = FloatingAccessoryNavigationBarDefaults.iconTint(),
    shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation,
) {
    val isDark = COUITheme.colorScheme.isDark()
    val interactionSource = remember { MutableInteractionSource() }
    val coroutineScope = rememberCoroutineScope()
    val backdrop = if (materialEffect) LocalMaterialBackdrop.current else null
    // The backdrop modifier is rebuilt only when the provider or the spec changes. Without a
    // backdrop this falls back to an empty Modifier.
    val materialBackdrop = backdrop?.let { provider ->
        val spec = FloatingNavigationBarDefaults.backdropSpec(isDark)
        remember(provider, spec) { provider.materialBackdrop(spec, CircleShape) }
    } ?: Modifier
    val effectiveColor = if (backdrop != null) Color.Transparent else color
    // Two edge shaders share one source and are configured identically, then split by
    // splitFrameworkStroke. The third shader is the spotlight. All three are null when the
    // material effect is off or runtime shaders are unsupported.
    val shaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            Triple(
                RuntimeShader(ShadowEdgeShader.source),
                RuntimeShader(ShadowEdgeShader.source),
                RuntimeShader(SpotLightShader.source),
            )
        } else null
    }
    val spotlight = remember { SpotLightState() }
    val strokeColor = if (isDark) floatingNavigationBarStrokeDark else floatingNavigationBarStrokeLight
    val spotLightType = SpotLightType.OpaqueMedium2
    // Seeded once with the first icon; later icons reach it only through the effect below.
    val displayedIcon = remember {
        FloatingAccessoryIcons(icon)
    }
    // Relaunched on each icon change, cancelling a replacement still in progress. replace is
    // skipped when the holder already shows this icon.
    LaunchedEffect(icon) {
        if (displayedIcon.current != icon) {
            displayedIcon.replace(icon, materialEffect)
        }
    }
    // The incoming icon's alpha and scale are read in the layer block, so the crossfade animates
    // without recomposition.
    val iconInteractionModifier = Modifier
        .graphicsLayer {
            alpha = displayedIcon.incomingAlpha.value
            scaleX = displayedIcon.incomingScale.value
            scaleY = displayedIcon.incomingScale.value
        }
    // Order matters here: the drop shadow comes before clip, so it is drawn outside the circle.
    // Backdrop, clip and background then shape the surface, and the shader drawing and clickable
    // act inside the clipped circle. The default indication is used only without shaders, because
    // otherwise the spotlight gives the touch feedback.
    val decoratedModifier = modifier
        .size(FloatingAccessoryNavigationBarDefaults.AccessorySize)
        .couiTouchMotion(
            interactionSource = interactionSource,
            enabled = enabled,
        )
        .then(
            if (shadowElevation > 0.dp) {
                Modifier.dropShadow(
                    shape = CircleShape,
                    shadow = floatingNavigationBarShadow(shadowElevation),
                )
            } else Modifier,
        )
        .then(materialBackdrop)
        .clip(CircleShape)
        .background(effectiveColor)
        .then(
            if (shaders != null) {
                // The cache block reruns only when the size changes. The corner radius is half the
                // smaller side, so a 48x48 button gets 24 and the edge traces a full circle.
                Modifier.drawWithCache {
                    val barCornerRadius = min(size.width, size.height) / 2f
                    configureFloatingNavigationBarEdge(
                        shader = shaders.first,
                        width = size.width,
                        height = size.height,
                        cornerRadius = barCornerRadius,
                        strokeColor = strokeColor,
                    )
                    configureFloatingNavigationBarEdge(
                        shader = shaders.second,
                        width = size.width,
                        height = size.height,
                        cornerRadius = barCornerRadius,
                        strokeColor = strokeColor,
                    )
                    // Called only after both edge shaders are configured with the same geometry.
                    splitFrameworkStroke(shaders.first, shaders.second)
                    val linearBrush = shaders.first.asBrush()
                    val frameworkBrush = shaders.second.asBrush()
                    // Each frame draws the spotlight only while its progress is above zero, then
                    // the linear and framework edges, then the icon content on top.
                    onDrawWithContent {
                        val strength = spotlight.progress.value
                        if (strength > 0f) {
                            val position = spotlight.position.value
                            // The radius comes from the progress and whether the light is
                            // extinguishing. The strength is the type's end intensity for the
                            // theme scaled by the progress; for example, a progress of 0.5 halves
                            // it.
                            SpotLightShader.setUniforms(
                                shader = shaders.third,
                                x = position.x,
                                y = position.y,
                                radius = SpotLightShader.radius(strength, spotlight.extinguishing),
                                intensity = spotLightType.endIntensity(isDark) * strength,
                            )
                            drawRect(brush = shaders.third.asBrush(), blendMode = spotLightType.blendMode(isDark))
                        }
                        drawRect(brush = linearBrush)
                        drawRect(brush = frameworkBrush, blendMode = frameworkEdgeBlendMode)
                        drawContent()
                    }
                }.pointerInput(enabled) {
                    // pointerInput is keyed on enabled. When disabled, no gesture is installed and
                    // the spotlight is never lit.
                    if (enabled) {
                        awaitEachGesture(FloatingNavigationAccessoryGesture(coroutineScope, spotlight))
                    }
                }
            } else Modifier,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = if (shaders == null) LocalIndication.current else null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    Box(
        modifier = decoratedModifier,
        contentAlignment = Alignment.Center,
    ) {
        // A tint filter is applied only when iconTint is specified; otherwise the vector keeps its
        // own colors.
        val iconColorFilter = if (iconTint != Color.Unspecified) ColorFilter.tint(iconTint) else null
        // The outgoing icon is drawn beneath the current one while it fades. Its content
        // description is null, so accessibility reads only the current icon.
        displayedIcon.outgoing?.let { previous ->
            Image(
                imageVector = previous,
                contentDescription = null,
                modifier = Modifier
                    .graphicsLayer {
                        alpha = displayedIcon.outgoingAlpha.value
                        scaleX = displayedIcon.outgoingScale.value
                        scaleY = displayedIcon.outgoingScale.value
                    },
                colorFilter = iconColorFilter,
            )
        }
        Image(
            imageVector = displayedIcon.current,
            contentDescription = contentDescription,
            modifier = iconInteractionModifier,
            colorFilter = iconColorFilter,
        )
    }
}
/**
 * These ids tag the four children this file passes to the Layout.
 */
private const val ACCESSORY_BAR_CAPSULE_ID = "floatingAccessoryBarCapsule"
private const val ACCESSORY_BAR_LARGE_ICON_ID = "floatingAccessoryBarLargeIcon"
private const val ACCESSORY_BAR_START_ID = "floatingAccessoryBarStart"
private const val ACCESSORY_BAR_END_ID = "floatingAccessoryBarEnd"
private const val ACCESSORY_HIDDEN_SCALE = 0.5f

internal val AccessoryBoundsSpring: SpringSpec<Float> = TouchMotion.spring(0.55f, 0.35f, 0.5f)

/**
 * Horizontal positions of the center menu and the accessories within [left]..[right].
 * In [compact] mode the start accessory sits at [left] and the end accessory at the right edge.
 */
internal fun floatingAccessoryBarPositions(
    left: Int,
    right: Int,
    menuWidth: Int,
    slotSize: Int,
    spacing: Int,
    hasStart: Boolean,
    hasEnd: Boolean,
    compact: Boolean,
): FloatingAccessoryBarPositions {
    // With no accessories, the menu is centered. For example, left 0, right 400 and menuWidth 200
    // give menuLeft 100; with slotSize 48, contentRight is 100 + 200 - 48 = 252.
    if (!hasStart && !hasEnd) {
        val menuLeft = left + (right - left - menuWidth) / 2
        return FloatingAccessoryBarPositions(
            contentLeft = menuLeft,
            spotlightEnd = menuLeft,
            contentRight = menuLeft + menuWidth - slotSize,
        )
    }

    // A present side reserves its slot plus spacing, and an absent side reserves 0; for example,
    // slot 48 with spacing 8 reserves 56.
    val startReserve = slotSize.takeIf { hasStart }
        ?.plus(spacing) ?: 0
    val endReserve = slotSize.takeIf { hasEnd }
        ?.plus(spacing) ?: 0

    return if (compact) {
        val menuLeft = left + startReserve
        // Compact mode starts the menu after the start reserve and centers it in the space before
        // the end reserve. coerceAtLeast keeps that space non-negative, but a menu wider than it
        // makes the halved difference negative, which shifts the menu left of menuLeft. For
        // example, left 0, right 400, both reserves 56 and menuWidth 200 give a space of 288 and
        // centeredLeft 56 + 44 = 100.
        val centeredLeft = menuLeft +
            ((right - endReserve - menuLeft).coerceAtLeast(0) - menuWidth) / 2
        FloatingAccessoryBarPositions(
            contentLeft = centeredLeft,
            spotlightEnd = left,
            contentRight = right - slotSize,
        )
    } else {
        // The non-compact mode centers the whole group of menu plus reserves. For example, left 0,
        // right 400, menu 200 and both reserves 56 give a total of 312, barLeft 44, menuLeft 100,
        // spotlightEnd 44 and contentRight 308 with spacing 8. Integer division rounds odd
        // differences toward zero.
        val barLeft = left +
            (right - left - (menuWidth + startReserve + endReserve)) / 2
        val menuLeft = barLeft + startReserve
        FloatingAccessoryBarPositions(
            contentLeft = menuLeft,
            spotlightEnd = barLeft,
            contentRight = menuLeft + menuWidth + spacing,
        )
    }
}

/**
 * The three integer positions returned by floatingAccessoryBarPositions, in the same units as its
 * inputs.
 */
internal data class FloatingAccessoryBarPositions(
    val contentLeft: Int,
    val spotlightEnd: Int,
    val contentRight: Int,
)

/**
 * One accessory slot: the laid-out size of its button and its scale, full while present and
 * ACCESSORY_HIDDEN_SCALE once it has gone (then it is no longer placed).
 */
internal class FloatingAccessorySide {
    var size = Size.Zero
    val scale = Animatable(1f, 0.001f)

    suspend fun settleScale(present: Boolean) {
        scale.animateTo(if (present) 1f else ACCESSORY_HIDDEN_SCALE, AccessoryBoundsSpring)
    }

    fun settledHidden(isActive: Boolean): Boolean = !isActive && !scale.isRunning && scale.value == ACCESSORY_HIDDEN_SCALE
}
