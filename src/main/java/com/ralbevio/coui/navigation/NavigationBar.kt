/*
 * Draws a floating bottom navigation bar made of three glass surfaces: a capsule of tabs in the
 * middle, with an optional action button on each side. The composables lay out the nodes, record
 * each node's content into its own graphics layer, and publish each node's bounds through position
 * callbacks. The couiFloatingSurfaces lambda rebuilds the left, menu and right surface
 * descriptions from those bounds and from the touch, press, expansion and bar-visibility
 * animations. Launched effects send the same bounds into each side expansion, together with how
 * much that action overlaps the menu. A tab choice is previewed locally during a drag and passed
 * to onSelection only when the pointer lifts.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiFabFeedback
import com.ralbevio.coui.effect.couiFloatingSurfaces
import com.ralbevio.coui.effect.couiNavigationFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiScaleVisibility
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiText
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * Always-visible variant: it passes every argument unchanged to the overload below, with visible
 * fixed to true, so the hide animation never runs. If no backdrop is passed and the composition
 * local holds none, the default throws IllegalStateException.
 */
@Composable
fun NavigationBar(
    modifier: Modifier = Modifier,
    backdrop: CouiBackdrop = checkNotNull(LocalCouiBackdrop.current) {
        "底栏需要显式 backdrop 或 COUI Scaffold 的独立栏位"
    },
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer() },
    items: List<CouiNavigationItem>,
    selectedIndex: Int,
    leftAction: CouiNavigationBarAction? = null,
    rightAction: CouiNavigationBarAction? = null,
    dark: Boolean = CouiTheme.isDark,
    material: CouiFloatingMaterial = CouiNavigationBarDefaults.material(dark),
    lightColor: Color = material.lightColor,
    themeTint: Color = material.themeTint,
    selectedColor: Color = (if (dark) Color.White else Color.Black).copy(alpha = 0.9019608f),
    unselectedColor: Color = (if (dark) Color.White else Color.Black).copy(alpha = 0.72156864f),
    onSelection: (Int) -> Unit,
) {
    NavigationBar(
        modifier = modifier,
        backdrop = backdrop,
        renderer = renderer,
        items = items,
        selectedIndex = selectedIndex,
        visible = true,
        leftAction = leftAction,
        rightAction = rightAction,
        dark = dark,
        material = material,
        lightColor = lightColor,
        themeTint = themeTint,
        selectedColor = selectedColor,
        unselectedColor = unselectedColor,
        onSelection = onSelection,
    )
}

/**
 * Main variant. When visible is false, the bar scales and fades out through barVisibility, and
 * tabs, actions and their semantics stop taking input.
 */
@Composable
fun NavigationBar(
    modifier: Modifier = Modifier,
    backdrop: CouiBackdrop = checkNotNull(LocalCouiBackdrop.current) {
        "底栏需要显式 backdrop 或 COUI Scaffold 的独立栏位"
    },
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer() },
    items: List<CouiNavigationItem>,
    selectedIndex: Int,
    visible: Boolean,
    leftAction: CouiNavigationBarAction? = null,
    rightAction: CouiNavigationBarAction? = null,
    dark: Boolean = CouiTheme.isDark,
    material: CouiFloatingMaterial = CouiNavigationBarDefaults.material(dark),
    lightColor: Color = material.lightColor,
    themeTint: Color = material.themeTint,
    selectedColor: Color = (if (dark) Color.White else Color.Black).copy(alpha = 0.9019608f),
    unselectedColor: Color = (if (dark) Color.White else Color.Black).copy(alpha = 0.72156864f),
    onSelection: (Int) -> Unit,
) {
    // Throws IllegalArgumentException for an empty list or an index outside the items. The value
    // -1 means no tab is selected, so with three items the valid values are -1, 0, 1 and 2.
    require(items.isNotEmpty() && (selectedIndex == -1 || selectedIndex in items.indices))
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // An action counts as visible only when it is non-null and its own visible flag is true.
    val leftActionVisible = leftAction?.visible == true
    val rightActionVisible = rightAction?.visible == true
    // Supplies the scale, alpha, foreground blur and isPresent values that the surface lambda
    // applies to all three surfaces.
    val barVisibility = rememberCouiScaleVisibility(visible = visible)
    // A new expansion is built whenever density, layout direction or the presence of an action
    // changes. It starts from the action's current visibility, and the effects below dispose of
    // the one it replaces.
    val leftExpansion = remember(density, layoutDirection, leftAction != null) {
        CouiFabExpansion(initialVisible = leftActionVisible)
    }
    val rightExpansion = remember(density, layoutDirection, rightAction != null) {
        CouiFabExpansion(initialVisible = rightActionVisible)
    }
    // An action takes input only while the bar is visible and its expansion reports both present
    // and interactive.
    val leftActionInteractive =
        visible && leftExpansion.present && leftExpansion.interactive
    val rightActionInteractive =
        visible && rightExpansion.present && rightExpansion.interactive
    // The effect is keyed on the expansion instance, so replacing the remembered expansion
    // disposes of the previous one.
    DisposableEffect(leftExpansion) {
        onDispose { leftExpansion.dispose() }
    }
    DisposableEffect(rightExpansion) {
        onDispose { rightExpansion.dispose() }
    }
    val contourGlowEnabled = LocalCouiContourGlowEnabled.current
    val navigationDefaults = CouiNavigationBarDefaults.transparentActionStyle(dark = dark)
    // When an action is missing, its side falls back to the transparent default style, so all
    // three surfaces always have a material, a shadow and a shape.
    val leftStyle = leftAction?.style ?: navigationDefaults
    val rightStyle = rightAction?.style ?: navigationDefaults
    // 4 dp rounded to whole pixels becomes the blur of every material. At density 2.75 this is 11
    // px.
    val floatingCornerRadius = with(density) { 4.dp.roundToPx().toFloat() }
    val barMaterial = remember(
        material,
        lightColor,
        themeTint,
        leftStyle.material,
        rightStyle.material,
        floatingCornerRadius,
    ) {
        // The order is left, menu, right, and it must match barShadows, barShapes, contentLayers
        // and the surface list returned by the renderer lambda. Both side materials get priority 2
        // and the menu gets priority 1.
        listOf(
            leftStyle.material.copy(index = 2, blurRadius = floatingCornerRadius),
            material.copy(
                index = 1,
                blurRadius = floatingCornerRadius,
                lightColor = lightColor,
                themeTint = themeTint,
            ),
            rightStyle.material.copy(index = 2, blurRadius = floatingCornerRadius),
        )
    }
    // The shadow is rebuilt only when density, light colour, theme or the contour-glow setting
    // changes.
    val barShadow = remember(density, lightColor, dark, contourGlowEnabled) {
        CouiNavigationBarDefaults.transparentShadow(
            dark = dark,
            density = density.density,
            contour = contourGlowEnabled,
            lightColor = lightColor,
            true,
        )
    }
    // Remembering these lists keeps the same instances across recompositions until one of the
    // keyed styles changes.
    val barShadows = remember(leftStyle.shadow, barShadow, rightStyle.shadow) {
        listOf(leftStyle.shadow, barShadow, rightStyle.shadow)
    }
    val barShapes = remember(leftStyle.shape, rightStyle.shape) {
        listOf<Shape>(leftStyle.shape, CouiCapsuleShape, rightStyle.shape)
    }
    // One layer per surface, in the same order: 0 is the left action, 1 the menu and 2 the right
    // action.
    val contentLayers = List(3) { rememberGraphicsLayer() }
    val menuMotion = rememberCouiTouchMotion(visible)
    // Side motions are turned off while their expansion disables touch motion, as well as while
    // the bar is hidden.
    val leftMotion = rememberCouiTouchMotion(visible && leftExpansion.touchMotionEnabled)
    val rightMotion = rememberCouiTouchMotion(visible && rightExpansion.touchMotionEnabled)
    val menuPressMotion = rememberCouiPressMotion()
    val leftPressMotion = rememberCouiPressMotion()
    val rightPressMotion = rememberCouiPressMotion()
    // The outer Row's coordinates. Every bounds value below is measured in this space, so all
    // three surfaces share one frame of reference.
    val barCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val menuBounds = remember { mutableStateOf(Rect.Zero) }
    val leftActionBounds = remember { mutableStateOf(Rect.Zero) }
    val rightActionBounds = remember { mutableStateOf(Rect.Zero) }
    // Relaunches whenever visibility or either bounds value changes, giving the expansion the menu
    // as anchor and the action slot as target. The left action passes collapseToLeft = true only
    // in left-to-right layouts, and the right action passes true only in right-to-left ones.
    LaunchedEffect(leftExpansion, leftActionVisible, menuBounds.value, leftActionBounds.value) {
        leftExpansion.updateTarget(
            visible = leftActionVisible,
            menu = menuBounds.value,
            fab = leftActionBounds.value,
            collapseToLeft = layoutDirection == LayoutDirection.Ltr,
        )
    }
    // Mirror of the left effect, with the direction test inverted.
    LaunchedEffect(rightExpansion, rightActionVisible, menuBounds.value, rightActionBounds.value) {
        rightExpansion.updateTarget(
            visible = rightActionVisible,
            menu = menuBounds.value,
            fab = rightActionBounds.value,
            collapseToLeft = layoutDirection == LayoutDirection.Rtl,
        )
    }
    // snapshotFlow re-runs whenever any state read inside it changes, such as animation values or
    // bounds. It measures how much the drawn left surface overlaps the drawn menu and sends that
    // ratio to the expansion.
    LaunchedEffect(leftExpansion, menuMotion, leftMotion, menuPressMotion, leftPressMotion) {
        snapshotFlow {
            couiFabOverlapRatio(
                couiDrawingBounds(
                    leftSurface(
                        leftExpansion,
                        leftMotion,
                        leftPressMotion,
                        leftStyle,
                        density,
                        leftActionBounds.value,
                    ),
                ),
                couiDrawingBounds(menuSurface(menuMotion, menuPressMotion, menuBounds.value)),
            )
        }.collect { overlap -> leftExpansion.finishCollapseIfOverlapped(overlap) }
    }
    // Same overlap tracking for the right action.
    LaunchedEffect(rightExpansion, menuMotion, rightMotion, menuPressMotion, rightPressMotion) {
        snapshotFlow {
            couiFabOverlapRatio(
                couiDrawingBounds(
                    rightSurface(
                        rightExpansion,
                        rightMotion,
                        rightPressMotion,
                        rightStyle,
                        density,
                        rightActionBounds.value,
                    ),
                ),
                couiDrawingBounds(menuSurface(menuMotion, menuPressMotion, menuBounds.value)),
            )
        }.collect { overlap -> rightExpansion.finishCollapseIfOverlapped(overlap) }
    }
    // The index drawn as selected. It follows a drag at once and is reset by the effect below
    // whenever the caller's selectedIndex changes.
    var previewSelection by remember { mutableIntStateOf(selectedIndex) }
    // rememberUpdatedState lets the long-lived pointer, semantics and key handlers read the latest
    // index and callback without restarting.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)
    val currentOnSelection by rememberUpdatedState(onSelection)
    LaunchedEffect(selectedIndex) {
        previewSelection = selectedIndex
    }
    // 12 dp padding on each side, 70 dp per item and 8 dp between items. Four items give 24 + 280
    // + 24 = 328 dp.
    val menuPreferredWidth = 24.dp + 70.dp * items.size + 8.dp * (items.size - 1)
    val bottomRaw = WindowInsets.tappableElement.getBottom(density)
    // When the tappable-element inset has a bottom part, the inset padding already lifts the bar,
    // so no extra margin is added. Otherwise the bottom margin grows to 24 dp.
    val bottomEdge = if (bottomRaw > 0) 0.dp else 8.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.tappableElement
                    .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            )
            .padding(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 16.dp + bottomEdge,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 136 dp covers two 56 dp action nodes plus 24 dp of gaps. With four items the bar is
        // at most 464 dp wide, and it shrinks on narrower screens.
        BoxWithConstraints(
            modifier = Modifier
                .widthIn(max = menuPreferredWidth + 136.dp)
                .fillMaxWidth(),
        ) {
            // The menu takes what the actions leave. The Row's children then total maxWidth minus
            // 24 dp, and SpaceBetween splits that 24 dp into two 12 dp gaps. On a 400 dp box the
            // menu is 264 dp wide. The value is clamped so it never goes negative.
            val menuWidth = (maxWidth - 136.dp).coerceAtLeast(0.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .onGloballyPositioned { barCoordinates.value = it }
                    .couiFloatingSurfaces(
                        backdrop,
                        renderer,
                        barMaterial,
                        barShadows,
                        barShapes,
                        contentLayers,
                        contourGlowEnabled,
                    ) {
                        // The same foreground blur is set on all three content layers, so the
                        // contents blur together while the bar appears or hides.
                        val foregroundBlur = barVisibility.foregroundBlurEffect
                        contentLayers.forEach { it.renderEffect = foregroundBlur }
                        // Reads the current bounds and animation values, so the surfaces follow
                        // every frame of motion.
                        val left = leftSurface(
                            leftExpansion,
                            leftMotion,
                            leftPressMotion,
                            leftStyle,
                            density,
                            leftActionBounds.value,
                        )
                        val menu = menuSurface(menuMotion, menuPressMotion, menuBounds.value)
                        val right = rightSurface(
                            rightExpansion,
                            rightMotion,
                            rightPressMotion,
                            rightStyle,
                            density,
                            rightActionBounds.value,
                        )
                        // Once the bar is no longer present, all three surfaces are hidden and
                        // fully transparent.
                        if (!barVisibility.isPresent) {
                            listOf(
                                left.copy(alpha = 0f, visible = false),
                                menu.copy(alpha = 0f, visible = false),
                                right.copy(alpha = 0f, visible = false),
                            )
                        } else {
                            // The bar scales about the menu's centre. Scale is kept above zero and
                            // alpha is clamped to 0 to 1 before use.
                            val pivot = menuBounds.value.center
                            val scale = barVisibility.scale.value.coerceAtLeast(0.001f)
                            val alpha = barVisibility.alpha.value.coerceIn(0f, 1f)
                            // Each side action's alpha is multiplied by a factor derived from how
                            // much it overlaps the menu, so an action fades as it slides over the
                            // capsule.
                            listOf(
                                applyBarVisibility(
                                    left.copy(
                                        alpha = left.alpha * couiFabOverlapAlpha(
                                            couiFabOverlapRatio(couiDrawingBounds(left), couiDrawingBounds(menu)),
                                        ),
                                    ),
                                    pivot,
                                    scale,
                                    alpha,
                                ),
                                applyBarVisibility(menu, pivot, scale, alpha),
                                applyBarVisibility(
                                    right.copy(
                                        alpha = right.alpha * couiFabOverlapAlpha(
                                            couiFabOverlapRatio(couiDrawingBounds(right), couiDrawingBounds(menu)),
                                        ),
                                    ),
                                    pivot,
                                    scale,
                                    alpha,
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Bounds are converted into the Row's space. This is skipped until the Row has
                // reported its coordinates, which happens on the first layout pass.
                NavigationActionNode(
                    action = leftAction,
                    style = leftStyle,
                    motion = leftMotion,
                    press = leftPressMotion,
                    dark = dark,
                    contentLayer = contentLayers[0],
                    interactive = leftActionInteractive,
                    present = barVisibility.isPresent,
                    expansion = leftExpansion,
                    onBounds = { node ->
                        barCoordinates.value?.let { leftActionBounds.value = it.localBoundingBoxOf(node, false) }
                    },
                )
                // The menu capsule has the width computed above and takes input only while the bar
                // is visible.
                FloatingNode(
                    width = menuWidth,
                    motion = menuMotion,
                    press = menuPressMotion,
                    dark = dark,
                    shape = CouiCapsuleShape,
                    contentLayer = contentLayers[1],
                    lightColor = lightColor,
                    interactive = visible,
                    present = barVisibility.isPresent,
                    onBounds = { node ->
                        barCoordinates.value?.let { menuBounds.value = it.localBoundingBoxOf(node, false) }
                    },
                ) {
                    // A plain map that is reset when the item count changes. Only the pointer
                    // handler reads it, so it is not state and does not trigger recomposition.
                    val itemBounds = remember(items.size) { mutableMapOf<Int, Rect>() }
                    val rowCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .then(if (visible) Modifier.selectableGroup() else Modifier)
                            .onGloballyPositioned { rowCoordinates.value = it }
                            .then(
                                if (visible) {
                                    // The press that starts the gesture previews the tab under it.
                                    // While the same pointer stays down, moving over other tabs
                                    // updates the preview. When the pointer lifts or disappears,
                                    // the preview is reported if it differs from the current
                                    // index. For example, with tab 0 selected, pressing tab 0,
                                    // dragging to tab 2 and lifting calls onSelection(2).
                                    Modifier.pointerInput(items.size) {
                                        awaitEachGesture {
                                            val down = awaitFirstDown()
                                            // Returns the first tab rect containing the position,
                                            // or null in gaps and padding, which leaves the
                                            // preview unchanged.
                                            fun hitIndex(position: Offset): Int? =
                                                itemBounds.entries.firstOrNull { it.value.contains(position) }?.key
                                            hitIndex(down.position)?.let { previewSelection = it }
                                            while (true) {
                                                // Ends the gesture if an event no longer carries the
                                                // pointer that started it.
                                                val change = awaitPointerEvent().changes
                                                    .firstOrNull { it.id == down.id } ?: break
                                                if (!change.pressed) break
                                                hitIndex(change.position)?.let { previewSelection = it }
                                            }
                                            if (previewSelection != currentSelectedIndex) {
                                                currentOnSelection(previewSelection)
                                            }
                                        }
                                    }
                                } else {
                                    Modifier
                                },
                            )
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection is drawn from previewSelection rather than selectedIndex, so
                        // the highlight follows the finger before the caller updates.
                        items.forEachIndexed { index, item ->
                            val itemSelected = previewSelection == index
                            val itemColor = if (itemSelected) selectedColor else unselectedColor
                            val interaction = remember { MutableInteractionSource() }
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp)
                                    .onGloballyPositioned { node ->
                                        rowCoordinates.value?.let {
                                            // Measured against the inner Row's coordinates, which
                                            // are taken before its padding. These are the same
                                            // coordinates the pointer handler receives, so hit
                                            // tests line up.
                                            itemBounds[index] = it.localBoundingBoxOf(node, false)
                                        }
                                    }
                                    .then(
                                        if (visible) {
                                            // Each tab is a merged accessible Tab with a selected
                                            // state. Both the accessibility click and an Enter or
                                            // Space key release report the index only when it
                                            // differs from the current one, and both count as
                                            // handled.
                                            Modifier
                                                .semantics(mergeDescendants = true) {
                                                    role = Role.Tab
                                                    selected = itemSelected
                                                    onClick {
                                                        if (index != currentSelectedIndex) {
                                                            currentOnSelection(index)
                                                        }
                                                        true
                                                    }
                                                }
                                                .onKeyEvent { event ->
                                                    if (event.type == KeyEventType.KeyUp &&
                                                        (event.key == Key.Enter || event.key == Key.Spacebar)
                                                    ) {
                                                        if (index != currentSelectedIndex) {
                                                            currentOnSelection(index)
                                                        }
                                                        true
                                                    } else {
                                                        false
                                                    }
                                                }
                                                .focusable(interactionSource = interaction)
                                        } else {
                                            // While the bar is hidden, tabs are removed from the
                                            // accessibility tree.
                                            Modifier.clearAndSetSemantics {}
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .couiNavigationFeedback(dark, interaction)
                                        .padding(top = 4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The icon has no description of its own because the title
                                    // text labels the merged tab.
                                    CouiIcon(
                                        Modifier.size(24.dp),
                                        if (itemSelected) item.selectedIcon else item.icon,
                                        null,
                                        itemColor,
                                    )
                                    Spacer(Modifier.height(2.dp))
                                    ProvideCouiContent {
                                        CouiText(
                                            text = item.title,
                                            color = itemColor,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Medium,
                                            lineHeight = 12.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                NavigationActionNode(
                    action = rightAction,
                    style = rightStyle,
                    motion = rightMotion,
                    press = rightPressMotion,
                    dark = dark,
                    contentLayer = contentLayers[2],
                    interactive = rightActionInteractive,
                    present = barVisibility.isPresent,
                    expansion = rightExpansion,
                    onBounds = { node ->
                        barCoordinates.value?.let { rightActionBounds.value = it.localBoundingBoxOf(node, false) }
                    },
                )
            }
        }
    }
}

/**
 * The menu surface uses the default corner settings.
 */
private fun menuSurface(
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    bounds: Rect,
): CouiFloatingSurface = surface(bounds, motion, press)

/**
 * The layout bounds get touch and press motion applied first, then the expansion applies its own
 * transform through expansion.surface. The corner radius is converted from dp to pixels.
 */
private fun leftSurface(
    expansion: CouiFabExpansion,
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    style: CouiNavigationBarActionStyle,
    density: Density,
    bounds: Rect,
): CouiFloatingSurface = expansion.surface(
    surface(
        bounds = bounds,
        motion = motion,
        press = press,
        cornerWeight = style.shape.cornerWeight,
        cornerRadius = with(density) { style.shape.radius.toPx() },
        touchMotionEnabled = expansion.touchMotionEnabled,
    ),
)

/**
 * Same as leftSurface, applied to the right action's state.
 */
private fun rightSurface(
    expansion: CouiFabExpansion,
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    style: CouiNavigationBarActionStyle,
    density: Density,
    bounds: Rect,
): CouiFloatingSurface = expansion.surface(
    surface(
        bounds = bounds,
        motion = motion,
        press = press,
        cornerWeight = style.shape.cornerWeight,
        cornerRadius = with(density) { style.shape.radius.toPx() },
        touchMotionEnabled = expansion.touchMotionEnabled,
    ),
)

/**
 * Scales a surface about the pivot by moving its centre by (centre − pivot) × (scale − 1). A
 * centre 300 px right of the pivot at scale 0.8 moves 60 px left, ending 240 px from the pivot.
 * Hidden surfaces are returned unchanged.
 */
private fun applyBarVisibility(
    surface: CouiFloatingSurface,
    pivot: Offset,
    scale: Float,
    alpha: Float,
): CouiFloatingSurface {
    if (!surface.visible) return surface
    val translation = (surface.bounds.center - pivot) * (scale - 1f)
    return surface.copy(
        bounds = surface.bounds.translate(translation),
        scaleX = surface.scaleX * scale,
        scaleY = surface.scaleY * scale,
        alpha = surface.alpha * alpha,
    )
}

/**
 * A fixed 56 dp node for a side action. It draws an icon only when an action exists. It is
 * clickable only when interactive with a non-null onClick, and it drops the content description
 * when not interactive.
 */
@Composable
private fun NavigationActionNode(
    action: CouiNavigationBarAction?,
    style: CouiNavigationBarActionStyle,
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    dark: Boolean,
    contentLayer: GraphicsLayer,
    interactive: Boolean,
    present: Boolean,
    expansion: CouiFabExpansion,
    onBounds: (LayoutCoordinates) -> Unit,
) {
    FloatingNode(
        width = 56.dp,
        motion = motion,
        press = press,
        dark = dark,
        shape = style.shape,
        contentLayer = contentLayer,
        spotlight = style.spotlight,
        lightColor = style.material.lightColor,
        interactive = interactive,
        present = present,
        expansion = expansion,
        onBounds = onBounds,
    ) {
        // A null action leaves the node empty, but its surface is still drawn with the fallback
        // style.
        action?.let { request ->
            val interaction = remember { MutableInteractionSource() }
            val onClick = request.onClick
            val interactionModifier = if (interactive && onClick != null) {
                Modifier
                    .then(
                        if (style.hoverFeedback) {
                            Modifier.couiFabFeedback(dark, interaction)
                        } else {
                            Modifier
                        },
                    )
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
            } else {
                Modifier
            }
            CouiIcon(
                Modifier
                    .fillMaxSize()
                    .then(interactionModifier)
                    .padding(16.dp),
                request.icon,
                request.contentDescription.takeIf { interactive },
                style.contentColor,
            )
        }
    }
}

/**
 * Lays out a 56 dp tall node and reports its position. Its inner box gets the same motion
 * transform the renderer applies to the matching surface, and its content is recorded into
 * contentLayer instead of being drawn in place.
 */
@Composable
private fun FloatingNode(
    width: Dp,
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    dark: Boolean,
    shape: Shape,
    contentLayer: GraphicsLayer,
    spotlight: SpotlightPreset? = SpotlightPreset.OpaqueSmall2,
    lightColor: Color = Color.White,
    interactive: Boolean = true,
    present: Boolean = true,
    expansion: CouiFabExpansion? = null,
    onBounds: (LayoutCoordinates) -> Unit,
    content: @Composable () -> Unit,
) {
    // Touch motion needs both interactive and, when an expansion exists, its permission. When it
    // is off, the press is released so the node does not stay scaled.
    val touchMotionEnabled = interactive && (expansion?.touchMotionEnabled ?: true)
    LaunchedEffect(press, touchMotionEnabled) {
        if (!touchMotionEnabled) press.release()
    }
    val (spotlightModifier, spotlightEffect) = rememberCouiSpotlight(
        enabled = interactive,
        preset = spotlight,
        dark = dark,
        color = lightColor,
    )
    Box(
        modifier = Modifier
            .width(width)
            .height(56.dp)
            .onGloballyPositioned(onBounds),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // This mirrors surface() so the recorded content lines up with the drawn
                    // glass. Motion and press scale add around 1, so motion 1.05 with press 0.95
                    // gives 1.0. The expansion adds a horizontal offset and a size-based scale.
                    translationX = motion.translationX.value + (expansion?.offsetX() ?: 0f)
                    translationY = motion.translationY.value
                    scaleX = (if (touchMotionEnabled) motion.scaleX.value + press.scale.value - 1f else 1f) *
                        (expansion?.snappedScale(size.width) ?: 1f)
                    scaleY = (if (touchMotionEnabled) motion.scaleY.value + press.scale.value - 1f else 1f) *
                        (expansion?.snappedScale(size.height) ?: 1f)
                }
                .then(
                    if (interactive) {
                        // Touch and press motion and the spotlight follow the node's touches.
                        Modifier
                            .couiTouchMotion(motion, touchMotionEnabled, false)
                            .couiPressMotion(press, touchMotionEnabled)
                            .then(spotlightModifier)
                    } else {
                        // Non-interactive nodes have their semantics cleared.
                        Modifier.clearAndSetSemantics {}
                    },
                )
                .drawWithContent {
                    // Content is only recorded into the layer; the floating renderer draws the layer.
                    if (present) {
                        // Nothing is recorded once the bar is no longer present, so the layer
                        // keeps its last recording.
                        contentLayer.record { this@drawWithContent.drawContent() }
                    }
                }
                .clip(shape)
                .drawBehind { spotlightEffect?.invoke(this) },
        ) {
            content()
        }
    }
}

/**
 * Offsets the bounds by the touch translation. Scale is motion plus press minus 1 when touch
 * motion is enabled, and exactly 1 otherwise.
 */
private fun surface(
    bounds: Rect,
    motion: CouiTouchMotion,
    press: CouiPressMotion,
    cornerWeight: Float = 1f,
    cornerRadius: Float? = null,
    touchMotionEnabled: Boolean = true,
): CouiFloatingSurface = CouiFloatingSurface(
    bounds = bounds.translate(Offset(motion.translationX.value, motion.translationY.value)),
    scaleX = if (touchMotionEnabled) motion.scaleX.value + press.scale.value - 1f else 1f,
    scaleY = if (touchMotionEnabled) motion.scaleY.value + press.scale.value - 1f else 1f,
    cornerWeight = cornerWeight,
    cornerRadius = cornerRadius,
)
