/*
 * Draws COUI floating toolbar capsules and arranges a row of them from a flat list of items. The
 * single-capsule FloatingToolbar scales in and out on a spring and stacks several layers: an
 * optional divider rim, a drop shadow, an optional material backdrop and, where runtime shaders
 * are available, shader-drawn shadow, edge and touch-spotlight layers from
 * floatingToolbarMaterial. The list overload groups the items and measures up to three capsules
 * with measureFloatingToolbarGroups. It places them with floatingToolbarGroupPositions and wraps
 * each one in the single-capsule toolbar. Inside each capsule, FloatingToolbarGroup fits items
 * from left to right and moves the rest into an overflow popup; it passes the hidden items from
 * the placement step to the popup through a shared holder. FloatingToolbarItemView draws one icon
 * or title button, with an optional red dot.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.More
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflow
import io.github.dortalor.coui.kmp.window.WindowListPopup

import kotlin.math.max
import kotlin.math.min

/**
 * Edge stroke parameters of the material effect in light and dark themes.
 */
private val FloatingToolbarStrokeLight = StrokeEffectParams(
    k = 0.2f,
    edge = 2.3f,
    cross = 0f,
    strength = 0.10f,
    elasticity = 1f,
    boldness = 1f,
)

/**
 * Used in place of the light parameters when the theme colour scheme reports dark, as selected
 * inside floatingToolbarMaterial.
 */
private val FloatingToolbarStrokeDark = StrokeEffectParams(
    k = 0.8f,
    edge = 2.5f,
    cross = 0f,
    strength = 0.03f,
    elasticity = 1f,
    boldness = 1f,
)

/**
 * COUI floating capsule.
 */
@Composable
public fun FloatingToolbar(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    color: Color = FloatingToolbarDefaults.defaultColor(),
    cornerRadius: Dp = FloatingToolbarDefaults.cornerRadius,
    outSidePadding: PaddingValues = FloatingToolbarDefaults.outSidePadding,
    shadowElevation: Dp = FloatingToolbarDefaults.shadowElevation,
    showDivider: Boolean = false,
    content: @Composable () -> Unit,
) {
    // This rounded shape is used only for the drop shadow, while the fills use squircle shapes; it
    // is remembered per corner radius.
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val dividerColor = COUITheme.colorScheme.divider
    // The starting value matches visible, so the first composition does not animate, and a toolbar
    // that starts hidden stays at scale 0.
    val visibilityProgress = remember { Animatable(if (visible) 1f else 0f) }
    // Relaunched on every change of visible, which cancels a running animation; the new spring
    // then starts from the current value, so quick toggles continue smoothly.
    LaunchedEffect(visible) {
        visibilityProgress.animateTo(
            targetValue = if (visible) 1f else 0f,
            animationSpec = if (visible) {
                // The appearing spring uses a damping ratio below 1, so the scale can pass 1
                // briefly before it settles.
                TouchMotion.spring(
                    durationRatio = 0.5f,
                    dampingRatio = 0.4f,
                    visibilityThreshold = 0.001f,
                )
            } else {
                // The hiding spring uses a shorter duration ratio than the appearing one; its
                // value may dip below 0, which is why the scale is clamped further down.
                TouchMotion.spring(
                    durationRatio = 0.25f,
                    dampingRatio = 0f,
                    visibilityThreshold = 0.001f,
                )
            },
        )
    }
    // The divider colour fills the whole squircle, and the 0.75dp padding insets everything after
    // it, so the later background leaves a 0.75dp divider-coloured rim.
    val dividerModifier = if (showDivider) {
        Modifier
            .squircleBackground(
                color = dividerColor,
                radius = cornerRadius,
                weight = COUIRoundCorner.UnspecifiedWeight,
            )
            .padding(0.75.dp)
    } else {
        Modifier
    }
    val hasShadow = shadowElevation > 0.dp
    // The shadow is rebuilt only when the elevation changes, and it is also used to size the layer
    // overflow further down.
    val shadow = remember(shadowElevation) {
        floatingNavigationBarShadow(elevation = shadowElevation)
    }
    val shadowModifier = if (hasShadow) {
        Modifier.dropShadow(
            shape = shape,
            shadow = shadow,
        )
    } else {
        Modifier
    }
    // With the material effect off, no backdrop is looked up, so backdropModifier stays null and
    // the plain colour fill is used.
    val backdrop = if (materialEffect) LocalMaterialBackdrop.current else null
    val isDark = COUITheme.colorScheme.isDark()
    val backdropModifier = backdrop?.let { provider ->
        val spec = FloatingToolbarDefaults.backdropSpec(isDark)
        // The backdrop is cut to the same squircle outline as the background, so the two shapes
        // line up.
        val backdropShape = remember(cornerRadius) {
            SquircleShape(
                radius = cornerRadius,
                weight = COUIRoundCorner.UnspecifiedWeight,
            )
        }
        // Keyed on provider, spec and shape, so the backdrop modifier is rebuilt only when one of
        // them changes.
        remember(provider, spec, backdropShape) {
            provider.materialBackdrop(spec, backdropShape)
        }
    }
    // Shaders are created once for each materialEffect value; they are null when the effect is off
    // or runtime shaders are unsupported, which removes the whole shader layer. The shadow and
    // edge passes are separate RuntimeShader instances from the same source, because each later
    // gets its own part of the stroke.
    val shaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            FloatingToolbarShaders(
                shadowPass = RuntimeShader(ShadowEdgeShader.source),
                edgePass = RuntimeShader(ShadowEdgeShader.source),
                spotLight = RuntimeShader(SpotLightShader.source),
            )
        } else {
            null
        }
    }
    // One spotlight state is shared: popupSpotLightInput writes touch position and progress to it,
    // and floatingToolbarMaterial reads them when drawing.
    val spotLightState = rememberPopupSpotLight()
    val squircleEnabled = isSquircleEnabled()
    val materialModifier = if (shaders != null) {
        // Touch tracking for the spotlight is switched off while the toolbar is hidden.
        Modifier
            .popupSpotLightInput(state = spotLightState, trackingEnabled = visible)
            .floatingToolbarMaterial(
                shaders = shaders,
                spotLight = spotLightState,
                cornerRadius = cornerRadius,
                isDark = isDark,
                squircleEnabled = squircleEnabled,
            )
    } else {
        Modifier
    }

    // Modifier order matters: outSidePadding sits outside the scaled layer, so the toolbar shrinks
    // toward its own centre. The divider inset then wraps the shadow, backdrop and fill, and the
    // material layer comes last so it draws over the fill.
    Box(
        modifier = modifier
            .padding(outSidePadding)
            .graphicsLayerWithOverflow(if (hasShadow) shadow.layerOverflow() else 0.dp) {
                // Negative spring values are clamped to 0. A scale of 0 hides the toolbar visually
                // but keeps its space in layout.
                val progress = visibilityProgress.value.coerceAtLeast(0f)
                scaleX = progress
                scaleY = progress
            }
            .then(
                if (visible) {
                    Modifier.pointerInput(Unit) { }
                } else {
                    // While hidden, semantics are cleared so the collapsed capsule has no
                    // accessibility nodes, and a pointer handler keeps awaiting events for as long
                    // as it stays hidden.
                    Modifier
                        .clearAndSetSemantics {}
                        .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
                },
            )
            .then(dividerModifier)
            .then(shadowModifier)
            .then(backdropModifier ?: Modifier)
            .squircleBackground(
                color = if (backdropModifier != null) Color.Transparent else color,
                radius = cornerRadius,
                weight = COUIRoundCorner.UnspecifiedWeight,
            )
            .then(materialModifier),
    ) {
        content()
    }
}

/**
 * drawWithCache rebuilds the uniforms, brushes and clip path only when the size changes. Each
 * frame then draws the spotlight, the shadow pass and the blended edge pass, and draws the content
 * last so items stay above every effect.
 */
private fun Modifier.floatingToolbarMaterial(
    shaders: FloatingToolbarShaders,
    spotLight: SpotLightState,
    cornerRadius: Dp,
    isDark: Boolean,
    squircleEnabled: Boolean,
): Modifier = drawWithCache {
    // The radius is clamped to half the shorter side; for example, a 40px radius on a 200x56
    // toolbar becomes 28px, which makes a full capsule.
    val radius = min(cornerRadius.toPx(), min(size.width, size.height) / 2f)
    val stroke = if (isDark) FloatingToolbarStrokeDark else FloatingToolbarStrokeLight
    // Both passes get the same edge configuration here; they are differentiated only later by
    // splitFrameworkStroke.
    configureFloatingNavigationBarEdge(shaders.shadowPass, size.width, size.height, radius, stroke)
    configureFloatingNavigationBarEdge(shaders.edgePass, size.width, size.height, radius, stroke)
    val commonArray = ShadowEdgeShader.commonArray(
        width = size.width,
        height = size.height,
        radius = radius,
        cornerWeight = floatingToolbarCornerWeight(radius, size.width, size.height, squircleEnabled),
    )
    // The shared geometry array goes to both passes before splitFrameworkStroke runs, and the
    // brushes are taken from the shaders only after that call.
    shaders.shadowPass.setFloatUniform("u_commonArray", commonArray)
    shaders.edgePass.setFloatUniform("u_commonArray", commonArray)
    splitFrameworkStroke(shaders.shadowPass, shaders.edgePass)
    val shadowBrush = shaders.shadowPass.asBrush()
    val edgeBrush = shaders.edgePass.asBrush()
    // Outline that the spotlight is clipped to.
    val spotClipPath = Path().apply {
        addSquircleRect(
            size.width,
            size.height,
            radius,
            COUIRoundCorner.UnspecifiedWeight,
            squircleEnabled,
        )
    }
    val spotLightType = SpotLightType.OpaqueMedium2

    // The spotlight state is read during drawing, so its animation invalidates only drawing and
    // not recomposition.
    onDrawWithContent {
        val progress = spotLight.progress.value
        // No spotlight is drawn while progress is 0, for example before any touch or after it has
        // fully faded.
        if (progress > 0f) {
            val position = spotLight.position.value
            val spotRadius = SpotLightShader.radius(
                progress = progress,
                extinguishing = spotLight.extinguishing,
                endRadius = spotLightType.endRadius,
            )

            // Intensity scales linearly with progress; at progress 0.5 the spotlight uses half of
            // the type's end intensity.
            SpotLightShader.setUniforms(
                shaders.spotLight,
                position.x,
                position.y,
                spotRadius,
                spotLightType.endIntensity(isDark) * progress,
            )

            val spotBrush = shaders.spotLight.asBrush()
            val contentSize = drawContext.size
            // save and restore limit the clip to the spotlight rectangle; the saved size is
            // written back so the shadow and edge rectangles below use the original bounds.
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(
                    path = spotClipPath,
                    clipOp = ClipOp.Intersect,
                )
                drawRect(
                    brush = spotBrush,
                    blendMode = spotLightType.blendMode(isDark),
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = contentSize
            }
        }
        // The shadow pass is drawn plainly, then the edge pass is blended over it with the
        // framework edge blend mode. Both sit above the spotlight and below the content.
        drawRect(shadowBrush)
        drawRect(
            brush = edgeBrush,
            blendMode = frameworkEdgeBlendMode,
        )
        drawContent()
    }
}

/**
 * Picks the squircle smoothing weight for the shader geometry. Example: on a 200x56 toolbar, a
 * radius of 28 reaches half the height and gives capsuleWeight, while a radius of 16 gives
 * defaultG2Weight; with squircles disabled the result is always circularWeight.
 */
public fun floatingToolbarCornerWeight(
    radius: Float,
    width: Float,
    height: Float,
    squircleEnabled: Boolean,
): Float {
    if (!squircleEnabled) return COUIRoundCorner.circularWeight
    return if (radius >= minOf(width, height) / 2f) {
        COUIRoundCorner.capsuleWeight
    } else {
        COUIRoundCorner.defaultG2Weight
    }
}

/**
 * Floating toolbar built from a flat item list: items are grouped by [FloatingToolbarItem.group],
 * sorted by group, up to [FloatingToolbarDefaults.maxGroups] capsules are laid out in a row, and
 * trailing items that don't fit collapse into an overflow menu.
 */
@Composable
public fun FloatingToolbar(
    items: List<FloatingToolbarItem>,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    defaultWindowInsetsPadding: Boolean = true,
    groupArrangement: FloatingToolbarGroupArrangement = FloatingToolbarGroupArrangement.Spread,
    color: Color = FloatingToolbarDefaults.defaultColor(),
    shadowElevation: Dp = FloatingToolbarDefaults.shadowElevation,
    colors: FloatingToolbarItemColors = FloatingToolbarDefaults.itemColors(),
    overflowContentDescription: String = FloatingToolbarDefaults.overflowContentDescription,
) {
    // groupBy keeps the items' original order within each group, and the groups are sorted by
    // ascending key. Groups after the first maxGroups are dropped entirely.
    val groups = remember(items) {
        items.groupBy { it.group }
            .toList()
            .sortedBy { it.first }
            .take(FloatingToolbarDefaults.maxGroups)
    }
    // The insets are read in composition so they can serve as remember keys for the measure
    // policy.
    val navigationBarInsets = WindowInsets.navigationBars
    val captionBarInsets = WindowInsets.captionBar

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // The side padding depends on the width available from BoxWithConstraints, so it changes
        // with the screen width.
        val layoutPadding = FloatingToolbarDefaults.horizontalOutSidePadding(maxWidth)
        val measurePolicy = remember(
            layoutPadding,
            defaultWindowInsetsPadding,
            navigationBarInsets,
            captionBarInsets,
            groupArrangement,
        ) {
            MeasurePolicy { measurables, constraints ->
                val lateralPadding = layoutPadding.roundToPx()
                val groupSpace = FloatingToolbarDefaults.minGroupSpacing.roundToPx()
                // Bottom padding uses the larger of the navigation-bar and caption-bar bottom
                // insets, and it is added below the groups as extra layout height.
                val bottomPadding = if (defaultWindowInsetsPadding) {
                    max(navigationBarInsets.getBottom(this), captionBarInsets.getBottom(this))
                } else {
                    0
                }
                // With unbounded width, the groups are measured against Constraints.Infinity and
                // each takes its natural width.
                val contentWidth = if (constraints.hasBoundedWidth) {
                    max(0, constraints.maxWidth - lateralPadding * 2)
                } else {
                    Constraints.Infinity
                }

                val placeables = measureFloatingToolbarGroups(
                    measurables = measurables,
                    available = contentWidth,
                    groupSpace = groupSpace,
                    minGroupWidth = FloatingToolbarDefaults.itemHeight.roundToPx(),
                )
                // A bounded layout always takes the full maximum width. An unbounded one wraps its
                // groups: widths 100 and 80, a group space of 8 and a padding of 16 give
                // 100+80+8+32 = 220.
                val width = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    placeables.sumOf { it.width } + groupSpace * max(0, placeables.size - 1) + lateralPadding * 2
                }
                val contentHeight = placeables.maxOfOrNull { it.height } ?: 0

                // The available width is taken again from the final width, so the unbounded case
                // centres within the wrapped width.
                val groupPositions = floatingToolbarGroupPositions(
                    widths = placeables.map { it.width },
                    start = lateralPadding,
                    available = max(0, width - lateralPadding * 2),
                    groupSpace = groupSpace,
                    arrangement = groupArrangement,
                )

                // Groups are bottom-aligned: each y is contentHeight minus its own height, and the
                // inset padding lies below all of them.
                layout(width, contentHeight + bottomPadding) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(groupPositions[index], contentHeight - placeable.height)
                    }
                }
            }
        }

        Layout(
            content = {
                groups.forEach { (group, groupItems) ->
                    key(group) {
                        // Touch motion is enabled only while the toolbar is visible and the group
                        // has at least one enabled item.
                        val groupHasEnabledItem = visible && groupItems.any { it.enabled }
                        FloatingToolbar(
                            visible = visible,
                            modifier = Modifier.couiTouchMotion(enabled = groupHasEnabledItem),
                            materialEffect = materialEffect,
                            color = color,
                            shadowElevation = shadowElevation,
                            outSidePadding = PaddingValues(0.dp),
                        ) {
                            FloatingToolbarGroup(
                                items = groupItems,
                                colors = colors,
                                overflowContentDescription = overflowContentDescription,
                            )
                        }
                    }
                }
            },
            measurePolicy = measurePolicy,
        )
    }
}

/** Measures one to three group capsules, sharing the available width between them. */
internal fun measureFloatingToolbarGroups(
    measurables: List<Measurable>,
    available: Int,
    groupSpace: Int,
    minGroupWidth: Int,
): List<Placeable> {
    // The natural width is the maximum intrinsic width, that is, the width a capsule needs to show
    // its content without limits.
    fun natural(measurable: Measurable): Int = measurable.maxIntrinsicWidth(Constraints.Infinity)

    // Splits a width between two capsules. Example: with 300 available and natural widths 100 and
    // 250, half is 150. With trailingDominant the result is (100, 200); without it the result is
    // (100, 150).
    fun twoWidths(
        first: Measurable,
        second: Measurable,
        availableWidth: Int,
        trailingDominant: Boolean,
    ): Pair<Int, Int> {
        val available = max(0, availableWidth)
        val firstProposal = min(natural(first), available)
        val secondProposal = min(natural(second), available)
        val half = available / 2
        val minimum = min(firstProposal, secondProposal)
        // When both capsules want more than half, each gets exactly half.
        if (minimum > half) return half to half

        // The smaller capsule keeps its full proposal; the larger one is capped at either the
        // remaining width (trailing-dominant) or half.
        val trailing = if (trailingDominant) available - minimum else half
        return if (firstProposal == minimum) {
            firstProposal to min(secondProposal, trailing)
        } else {
            min(firstProposal, trailing) to secondProposal
        }
    }

    // Only a maximum width is set, so each capsule may be narrower, and negative widths are raised
    // to 0.
    fun looseConstraints(width: Int): Constraints = Constraints(maxWidth = max(0, width))

    return when {
        measurables.isEmpty() -> emptyList()
        // A single group gets the whole width.
        measurables.size == 1 -> listOf(measurables[0].measure(looseConstraints(available)))
        // For two groups, one gap is removed before the split, and the trailing group may take
        // whatever the leading one leaves.
        measurables.size == 2 -> {
            val (leading, trailing) = twoWidths(
                measurables[0],
                measurables[1],
                available - groupSpace,
                trailingDominant = true,
            )
            listOf(
                measurables[0].measure(looseConstraints(leading)),
                measurables[1].measure(looseConstraints(trailing)),
            )
        }
        else -> {
            // The middle group is measured first, and it reserves minGroupWidth plus a gap on each
            // side. With 400 available, a minimum of 48 and a space of 8, its maximum is 400 - 112
            // = 288.
            val middle = measurables[1].measure(
                looseConstraints(available - (minGroupWidth + groupSpace) * 2),
            )
            // The outer groups share what the middle one left, without trailing dominance, so
            // neither takes more than half unless the other needs less.
            val (leading, trailing) = twoWidths(
                measurables[0],
                measurables[2],
                available - middle.width - groupSpace * 2,
                trailingDominant = false,
            )
            listOf(
                measurables[0].measure(looseConstraints(leading)),
                middle,
                measurables[2].measure(looseConstraints(trailing)),
            )
        }
    }
}

/**
 * Returns the x of each group's start edge. Spread pins outer groups to the edges, while Packed
 * centres all groups as one block with fixed gaps.
 */
public fun floatingToolbarGroupPositions(
    widths: List<Int>,
    start: Int,
    available: Int,
    groupSpace: Int,
    arrangement: FloatingToolbarGroupArrangement,
): List<Int> = when {
    widths.isEmpty() -> emptyList()
    // A single group is centred but never starts before start. With start 16, 300 available and a
    // width of 100, x is 16 + 100 = 116.
    widths.size == 1 -> listOf(max(start, start + (available - widths[0]) / 2))
    arrangement == FloatingToolbarGroupArrangement.Packed -> {
        val occupied = widths.sum() + groupSpace * (widths.size - 1)
        val initial = when (widths.size) {
            // Two packed groups are kept from starting before start. With three groups the block
            // stays centred and may begin left of start when it is wider than the available space.
            2 -> max(start, start + (available - occupied) / 2)
            else -> start + (available - occupied) / 2
        }
        var next = initial
        // next is a running x: each group takes the current value, and then next moves past that
        // group's width plus one gap.
        widths.map { width -> next.also { next += width + groupSpace } }
    }
    widths.size == 2 -> {
        // Spread with two groups: the first sits at start, and the second ends exactly at the
        // right edge of the available space.
        listOf(start, start + available - widths[1])
    }
    else -> {
        // Example: start 0, 400 available, widths 100/120/80 and a space of 8 give trailing 320,
        // middle 108, limit 312 and centered 140. Since 140 ≥ 108 and 260 ≤ 312, the middle group
        // is placed at 140.
        val trailing = start + available - widths[2]
        val middle = start + widths[0] + groupSpace
        val limit = trailing - groupSpace
        val centered = start + (available - widths[1]) / 2
        val placedMiddle = when {
            centered >= middle && centered + widths[1] <= limit -> centered
            // A centred middle group that would reach the trailing gap is shifted left to end at
            // limit; one that would overlap the leading group starts right after it.
            centered >= middle -> limit - widths[1]
            else -> middle
        }
        listOf(start, placedMiddle, trailing)
    }
}

/**
 * Lays out one capsule's items from left to right and moves items that do not fit into an overflow
 * popup opened by a trailing More button.
 */
@Composable
private fun FloatingToolbarGroup(
    items: List<FloatingToolbarItem>,
    colors: FloatingToolbarItemColors,
    overflowContentDescription: String,
) {
    // The holder is shared: the measure policy writes the hidden items during placement, and the
    // popup reads them when it is shown.
    val overflowState = remember { FloatingToolbarOverflowHolder() }
    var overflowExpanded by remember { mutableStateOf(false) }
    // The policy expects the item measurables first and then exactly one more, the overflow Box,
    // at index itemCount; it is rebuilt when the items change.
    val groupMeasurePolicy = remember(items, overflowState) {
        MeasurePolicy { measurables, constraints ->
            val itemCount = items.size
            val separatorGap = FloatingToolbarDefaults.itemSpacing.roundToPx()
            // Inner padding is applied only when the capsule holds more than one item.
            val innerPadding = if (itemCount > 1) {
                FloatingToolbarDefaults.capsuleInnerPadding.roundToPx()
            } else {
                0
            }
            // Every item is measured without limits, so each reports its natural width.
            val buttonPlaceables = measurables.take(itemCount).map { measurable ->
                measurable.measure(Constraints())
            }
            val overflowPlaceable = measurables[itemCount].measure(Constraints())
            val trailingSlotWidth = overflowPlaceable.width

            // The widths are tracked as Long, and an unbounded width becomes Long.MAX_VALUE / 4,
            // so the sums below cannot overflow.
            var remainingWidth = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - innerPadding * 2).toLong()
            } else {
                Long.MAX_VALUE / 4
            }
            val itemPlaceables = ArrayList<Placeable>(itemCount + 1)
            var visibleCount = itemCount
            for (index in 0 until itemCount) {
                val placeable = buttonPlaceables[index]
                val gap = if (itemPlaceables.isEmpty()) 0L else separatorGap.toLong()
                val isLast = index == itemCount - 1
                val width = placeable.width.toLong()

                // Items before the last one must still leave room for the overflow button.
                if (!isLast &&
                    width + separatorGap + gap + trailingSlotWidth <= remainingWidth &&
                    itemPlaceables.size < FloatingToolbarDefaults.maxVisibleItems
                ) {
                    remainingWidth -= width + gap
                    itemPlaceables.add(placeable)
                    continue
                }
                // The last item does not need room for the overflow button, only for its own width
                // plus a gap.
                if (isLast && width + gap <= remainingWidth) {
                    remainingWidth -= width + gap
                    itemPlaceables.add(placeable)
                    continue
                }
                // The first item that fails ends the loop: the overflow button takes its slot, and
                // that item and all later ones are hidden. Example: with 180 remaining, items
                // 60/60/60, a gap of 8 and an overflow width of 40, two items fit (52 is then
                // left), and the third needs 68, so visibleCount becomes 2.
                itemPlaceables.add(overflowPlaceable)
                visibleCount = index
                break
            }

            // The width is the inner padding on both sides plus the placed children and the gaps
            // between them.
            val width = innerPadding * 2 +
                (itemPlaceables.sumOf { it.width } + max(0, itemPlaceables.size - 1) * separatorGap)
            // The capsule is never shorter than capsuleHeight, even when its items are smaller.
            val height = max(
                FloatingToolbarDefaults.capsuleHeight.roundToPx(),
                itemPlaceables.maxOfOrNull { it.height } ?: 0,
            )

            layout(width, height) {
                // Written in the placement block so it matches the latest measurement; toList
                // copies the range so the holder does not keep a view of items.
                overflowState.hiddenItems = if (visibleCount < itemCount) {
                    items.subList(visibleCount, itemCount).toList()
                } else {
                    emptyList()
                }
                // Children are placed from the inner padding, vertically centred, and each one
                // advances x by its width plus the separator gap.
                var x = innerPadding
                itemPlaceables.forEach { placeable ->
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width + separatorGap
                }
            }
        }
    }

    // The content order must match the policy: items first, then one Box. The overflow Box is
    // always composed and measured, but it is placed only when something is hidden.
    Layout(
        content = {
            items.forEach { item ->
                FloatingToolbarItemView(
                    onClick = item.onClick,
                    icon = item.icon,
                    title = item.title,
                    contentDescription = item.contentDescription,
                    enabled = item.enabled,
                    showRedDot = item.showRedDot,
                    colors = colors,
                )
            }

            Box {
                FloatingToolbarItemView(
                    onClick = { overflowExpanded = true },
                    icon = COUIIcons.Basic.More,
                    title = "",
                    contentDescription = overflowContentDescription,
                    enabled = true,
                    showRedDot = false,
                    colors = colors,
                )
                // The popup is declared inside the overflow Box, so it is positioned relative to
                // the More button and aligned to its end.
                WindowListPopup(
                    show = overflowExpanded,
                    alignment = PopupPositionProvider.Align.End,
                    onDismissRequest = { overflowExpanded = false },
                ) {
                    // The dismiss handle may be null; it is then skipped, and the popup stays open
                    // until its own dismiss request.
                    val dismiss = LocalDismissState.current
                    val hiddenItems = overflowState.hiddenItems
                    ListPopupColumn {
                        hiddenItems.forEachIndexed { index, item ->
                            DropdownImpl(
                                item.title.ifEmpty { item.contentDescription ?: "" },
                                hiddenItems.size,
                                false,
                                index,
                                enabled = item.enabled,
                            ) {
                                // The item's action runs first, and then the popup is dismissed.
                                item.onClick()
                                dismiss?.invoke()
                            }
                        }
                    }
                }
            }
        },
        measurePolicy = groupMeasurePolicy,
    )
}

/**
 * Draws one item with no ripple indication: an icon or a title, plus a red dot when showRedDot is
 * set and the item is enabled; the whole item merges into a single accessibility button.
 */
@Composable
private fun FloatingToolbarItemView(
    onClick: () -> Unit,
    icon: ImageVector?,
    title: String,
    contentDescription: String?,
    enabled: Boolean,
    showRedDot: Boolean,
    colors: FloatingToolbarItemColors,
) {
    val contentColor = colors.contentColor(enabled)
    // contentDescription is preferred over the title. When both are empty, no description is set.
    val accessibilityText = contentDescription ?: title
    val itemModifier = Modifier
        .clickable(
            interactionSource = null,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .semantics(mergeDescendants = true) {
            if (accessibilityText.isNotEmpty()) {
                this.contentDescription = accessibilityText
            }
        }
    // Keyed on icon because the measuring branch depends on it. measurables[0] is the icon or
    // title, and measurables[1], if present, is the red dot.
    val itemMeasurePolicy = remember(icon) {
        MeasurePolicy { measurables, _ ->
            val height = FloatingToolbarDefaults.itemHeight.roundToPx()
            val minimumWidth = FloatingToolbarDefaults.itemMinWidth.roundToPx()
            val contentPlaceable = if (icon != null) {
                val iconSize = FloatingToolbarDefaults.iconSize.roundToPx()
                // An icon is forced to a square of iconSize on both sides.
                measurables[0].measure(Constraints.fixed(iconSize, iconSize))
            } else {
                // A title is kept between titleMinWidth and titleMaxWidth and no taller than the
                // item; longer text is ellipsised to one line.
                measurables[0].measure(
                    Constraints(
                        minWidth = FloatingToolbarDefaults.titleMinWidth.roundToPx(),
                        maxWidth = FloatingToolbarDefaults.titleMaxWidth.roundToPx(),
                        maxHeight = height,
                    ),
                )
            }
            val dotPlaceable = measurables.getOrNull(1)?.measure(Constraints())
            // The item is at least itemMinWidth wide, and its content is centred inside it. A title
            // item is also at least titleMinWidth wide: an intrinsic measurement (the width the
            // group is offered) does not apply that minimum to the title for us.
            val width = max(if (icon == null) max(minimumWidth, FloatingToolbarDefaults.titleMinWidth.roundToPx()) else minimumWidth, contentPlaceable.width)

            layout(width, height) {
                contentPlaceable.placeRelative(
                    x = (width - contentPlaceable.width) / 2,
                    y = (height - contentPlaceable.height) / 2,
                )
                if (dotPlaceable != null) {
                    val offsetFromEdge = FloatingToolbarDefaults.redDotOffset.roundToPx()
                    // The dot's centre sits redDotOffset inward from the top-end corner, so half
                    // of the dot extends past that point.
                    dotPlaceable.placeRelative(
                        x = width - offsetFromEdge - dotPlaceable.width / 2,
                        y = offsetFromEdge - dotPlaceable.height / 2,
                    )
                }
            }
        }
    }

    Layout(
        modifier = itemModifier,
        content = {
            if (icon != null) {
                Image(
                    imageVector = icon,
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(contentColor),
                )
            } else {
                Text(
                    text = title,
                    modifier = Modifier.padding(
                        horizontal = FloatingToolbarDefaults.titleHorizontalPadding,
                    ),
                    color = contentColor,
                    fontSize = FloatingToolbarDefaults.titleFontSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (showRedDot && enabled) {
                Badge(
                    dotDiameter = FloatingToolbarDefaults.redDotDiameter,
                )
            }
        },
        measurePolicy = itemMeasurePolicy,
    )
}

/** The three shaders of a toolbar capsule's material: the stroke's shadow pass, its edge pass and the touch spotlight. */
private class FloatingToolbarShaders(val shadowPass: RuntimeShader, val edgePass: RuntimeShader, val spotLight: RuntimeShader)

/** The items of a capsule that did not fit, as the last placement left them, for the overflow menu. */
private class FloatingToolbarOverflowHolder {
    var hiddenItems: List<FloatingToolbarItem> by mutableStateOf(emptyList())
}
