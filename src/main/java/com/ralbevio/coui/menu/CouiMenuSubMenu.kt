/*
 * Builds a popup menu whose rows can open a second panel of child rows, drawn in the same popup's
 * overlay slot, and computes where that panel sits and how the main panel shrinks beneath it. One
 * remembered SubMenuState is shared by the launched effects, the draw-time graphicsLayer lambdas
 * and a single pointer-input handler. show/hide flip its open flag, an effect animates its
 * progress between 0 and 1, and every layer reads that progress each frame. Touches are hit-tested
 * against both CouiMenuPanel instances in root coordinates: a gesture either scrolls the panel it
 * started on or, if it never passed touch slop, activates the row under the release point.
 * subMenuLayout is a pure function that turns measured sizes and popup bounds into offsets, scales
 * and pivots.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.spring
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The main list goes in the popup's content slot and the child list in its overlay slot. expanded
 * drives both the popup motion and the resets below, and items is indexed by
 * subMenuState.parentIndex, so replacing items also resets submenu state through the first effect.
 */
@Composable
fun <T> CouiMenuWithSubMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<CouiMenuItem<T>>,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    modifier: Modifier,
    offset: DpOffset,
    properties: PopupProperties,
    anchor: CouiMenuAnchor?,
    headerText: String?,
    headerTextAlign: TextAlign,
    themeTintEnabled: Boolean
) {
    // Remembered without keys, so it survives expand and collapse; the effects below reset its
    // fields explicitly when the menu opens.
    val subMenuState = remember { SubMenuState<T>() }
    val mainState = rememberScrollState()
    val childState = rememberScrollState()
    // The main and child panels are told apart by identity (===) in activate, so these two
    // remembered instances must stay stable across recompositions.
    val mainPanel = remember { CouiMenuPanel<T>(mainState) }
    val childPanel = remember { CouiMenuPanel<T>(childState) }
    val mainMotion = rememberCouiMenuMotion(expanded)
    val mainTouchMotion = rememberCouiTouchMotion(expanded)
    // Separate touch motions let each panel react to presses on its own surface.
    val childTouchMotion = rememberCouiTouchMotion(expanded)
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val backdrop = LocalCouiMenuBackdrop.current
    val menuStyle = LocalCouiMenuStyle.current
    val menuShape = menuStyle.shape
    // With a backdrop the container is transparent and the material modifiers draw the surface;
    // both panels use this same colour.
    val surfaceColor = if (backdrop != null) Color.Transparent else menuStyle.colors.container
    var menuPosition by remember { mutableStateOf<CouiMenuMotionPositionProvider?>(null) }
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    // Until the position provider reports, the bounds fall back to the root node's measured size
    // at the origin, which is zero on the first frame.
    val popupBounds = menuPosition?.contentBoundsInPopup() ?: IntRect(IntOffset.Zero, rootSize)
    // Narrow popups show the submenu over the main menu instead of beside it.
    val compactSubMenu = popupBounds.width / density.density < 600f
    // getOrNull keeps a stale parentIndex harmless when items shrink: parentItem becomes null and
    // the child list is empty.
    val parentItem = subMenuState.parentIndex?.let(items::getOrNull)
    val childItems = when {
        parentItem == null -> emptyList()
        // In compact mode the parent is repeated as child row 0 with selected cleared, and
        // activate treats index 0 of the child panel as the toggle.
        compactSubMenu -> listOf(parentItem.copy(selected = false)) + parentItem.children
        else -> parentItem.children
    }
    // The overlay stays composed while a collapse runs: after hide(), open is false but progress
    // stays above 0 until the animation ends.
    val hasChild = parentItem != null && (subMenuState.open || subMenuState.progress.value > 0f)

    // Runs when the menu opens, closes or gets new items. Selections are always cleared, but
    // submenu state is reset only on opening; on closing it is left untouched.
    LaunchedEffect(expanded, items) {
        mainPanel.selection.clear()
        childPanel.selection.clear()
        if (expanded) {
            subMenuState.hide()
            subMenuState.progress.snapTo(0f)
            subMenuState.parentIndex = null
            subMenuState.collapseStartY = null
            // Stopping at PreventUserInput priority cancels a running fling before scrollTo(0), so
            // the fling cannot move the list after the rewind.
            childState.stopScroll(MutatePriority.PreventUserInput)
            childState.scrollTo(0)
        }
    }

    // Keys restart this effect on every open/close toggle and on a parent change, which cancels an
    // in-flight animateTo so the new one continues from the current progress value.
    LaunchedEffect(expanded, subMenuState.open, subMenuState.parentIndex) {
        if (!expanded) return@LaunchedEffect
        childState.stopScroll(MutatePriority.PreventUserInput)
        if (subMenuState.open) {
            // When resetProgressOnEnter is set, the new submenu starts from 0 instead of
            // continuing a partial progress. The flag is cleared here, so it applies only once.
            if (subMenuState.resetProgressOnEnter) {
                subMenuState.progress.snapTo(0f)
                subMenuState.resetProgressOnEnter = false
            }
            childState.scrollTo(0)
            // Wait until the submenu has been measured before animating it in.
            snapshotFlow { subMenuState.childSize }.first { it != IntSize.Zero }
            // A press begun on the parent row is handed to the child selection so its indicator
            // continues at the same progress, for example 0.6. The field is zeroed right after, so
            // a handoff happens at most once.
            if (subMenuState.transferredPressProgress > 0f) {
                childPanel.selection.handoffPress(subMenuState.transferredPressProgress)
            }
            subMenuState.transferredPressProgress = 0f
        }
        // dampingRatio 1 is critically damped, so progress settles on its target without
        // oscillating.
        subMenuState.progress.animateTo(
            if (subMenuState.open) 1f else 0f,
            spring(dampingRatio = 1f, stiffness = 322.2728f, visibilityThreshold = 0.0001f)
        )
        // entered is only updated once animateTo completes; if the effect restarts mid-animation
        // this line is skipped.
        subMenuState.entered = subMenuState.open
        // The cleanup below runs only after a collapse has fully finished.
        if (subMenuState.open) return@LaunchedEffect
        childState.scrollTo(0)
        childTouchMotion.reset()
        // mainNeedsDown is raised only when a parent was set, and it stays set until the next
        // accepted down clears it in the gesture handler. Clearing parentIndex then makes hasChild
        // false and removes the overlay.
        if (subMenuState.parentIndex != null) subMenuState.mainNeedsDown = true
        subMenuState.parentIndex = null
    }

    // Material is built only while a backdrop exists and the menu is expanded or its motion is
    // still visible; otherwise an empty CouiMenuMaterial() is used. The main highlight is enabled
    // only while no submenu is shown.
    val mainMaterial = if (backdrop != null && (expanded || mainMotion.visible)) {
        couiMenuMaterial(
            backdrop = backdrop,
            shape = menuShape,
            interactive = expanded && !hasChild,
            motion = mainMotion,
            touchMotion = mainTouchMotion,
            themeTintEnabled = themeTintEnabled,
            inputTarget = { position, direct ->
                val rootCoordinates = subMenuState.rootCoordinates
                if (!hasChild && rootCoordinates != null &&
                    (direct || mainPanel.contains(rootCoordinates, position))
                ) {
                    // The highlight tracks the main surface only when no submenu exists and the
                    // touch is direct or lies inside the main panel.
                    mainPanel.surfaceCoordinates
                } else null
            },
            transitionProgress = { subMenuState.progress.value }
        )
    } else CouiMenuMaterial()

    // childLayout stays null until the provider's menu size, the parent index, the root size and
    // the child's own measurement are all known.
    val childLayout = menuPosition?.let { provider ->
        val mainBounds = provider.menuSize
        val parentIndex = subMenuState.parentIndex
        if (mainBounds == null || parentIndex == null || rootSize.height == 0 || subMenuState.childSize.height == 0) {
            null
        } else {
            // rowTop is the parent row's top in main-surface pixels: its list offset plus header
            // height, minus the current scroll, plus the content padding. For example,
            // itemTops[2]=96, header 40, scroll 30 and padding 8 give 114.
            subMenuLayout(
                main = provider.menuPosition,
                mainSize = mainBounds,
                childSize = subMenuState.childSize,
                bounds = popupBounds,
                rowTop = (mainPanel.itemTops.getOrNull(parentIndex)
                    ?: 0) + mainPanel.headerHeight - mainState.value +
                    with(density) { CouiMenuContentVerticalPadding.roundToPx() },
                anchorX = provider.anchorCenterX,
                compact = compactSubMenu,
                direction = layoutDirection,
                density = density
            )
        }
    }
    // Written on every composition so the graphicsLayer lambdas, which read subMenuState.layout at
    // draw time, see this composition's layout.
    subMenuState.layout = childLayout
    // In compact mode the child is clipped to a band that grows with progress. At 0 the band
    // starts padding pixels down and is clipHeight tall; at 1 it starts at 0 and covers the whole
    // child. For example, clipHeight 48, child height 300 and progress 0.5 give a height of 48 +
    // 252 × 0.5 = 174.
    childPanel.clipTop = if (compactSubMenu && childLayout != null) childLayout.padding * (1f - subMenuState.progress.value) else 0f
    childPanel.clipHeight = if (compactSubMenu && childLayout != null) {
        childLayout.clipHeight + (subMenuState.childSize.height - childLayout.clipHeight) * subMenuState.progress.value
    } else Float.POSITIVE_INFINITY
    // The same shape is used for the shadow, background, clip and child material, so all of them
    // follow the growing band.
    val subMenuClipShape = if (compactSubMenu && childLayout != null) {
        SubMenuClipShape(menuShape, childLayout, subMenuState.progress.value)
    } else menuShape
    // Evaluated inside draw lambdas, so progress is read per frame. Side by side, the child fades
    // in with progress; in compact mode only the menu's own alpha applies. With no layout the
    // result is 0, and with a backdrop on a collapsed menu it drops to 0 once alpha is 0.1 or
    // less.
    val childAlpha = {
        val progress = subMenuState.progress.value
        val alpha = mainMotion.frame.alpha * (if (compactSubMenu) 1f else progress)
        if (subMenuState.layout != null && (backdrop == null || expanded || alpha > 0.1f)) alpha else 0f
    }
    // Built only while a submenu exists. It uses the child clip shape, both touch motions and the
    // child alpha, and its height follows progress only in compact mode.
    val mainShadow = if (hasChild) {
        rememberCouiMenuShadow(
            shape = subMenuClipShape,
            motion = mainMotion,
            touchMotion = childTouchMotion,
            transitionProgress = { subMenuState.progress.value },
            parentTouchMotion = mainTouchMotion,
            nodeAlpha = childAlpha,
            outlineAlpha = { if (compactSubMenu) subMenuState.progress.value else 1f },
            clipTop = childPanel.clipTop,
            clipHeight = childPanel.clipHeight
        )
    } else CouiMenuShadow(Modifier, Modifier)
    // The child highlight is enabled only while the submenu is open. In compact mode, where the
    // child lies over the main panel, it borrows the main material's source as brightSource.
    val childMaterial = if (backdrop != null && (expanded || mainMotion.visible)) {
        couiMenuMaterial(
            backdrop = backdrop,
            shape = subMenuClipShape,
            interactive = expanded && subMenuState.open,
            motion = mainMotion,
            touchMotion = childTouchMotion,
            themeTintEnabled = themeTintEnabled,
            inputTarget = { position, direct ->
                val rootCoordinates = subMenuState.rootCoordinates
                if (subMenuState.open && rootCoordinates != null &&
                    (direct && subMenuState.childTouchStartedDirectly || childPanel.contains(rootCoordinates, position))
                ) {
                    childPanel.surfaceCoordinates
                } else null
            },
            transitionProgress = { subMenuState.progress.value },
            parentTouchMotion = mainTouchMotion,
            collapseBlend = if (compactSubMenu) {
                {
                    // Smoothstep fade of the main press effect over the first 20% of progress.
                    // Progress 0.1 gives fade 0.5 and 1 − 0.25 × 2 = 0.5; at progress 0.2 and
                    // above the scale is 0.
                    val fade = ((subMenuState.progress.value / 0.2f).coerceIn(0f, 1f))
                    1f - fade * fade * (3f - 2f * fade)
                }
            } else null,
            mergeSource = if (compactSubMenu) mainMaterial.source else null
        )
    } else CouiMenuMaterial()

    // Ignored once collapsed, so repeated presses during the exit animation do not call
    // onDismissRequest again.
    fun dismiss() {
        if (!expanded) return
        mainPanel.selection.clear()
        childPanel.selection.clear()
        onDismissRequest()
    }
    // Disabled or out-of-range rows are ignored. Main rows with children open the submenu; every
    // other row goes to onItemClick.
    fun activate(panel: CouiMenuPanel<T>, index: Int) {
        val item = panel.items.getOrNull(index)?.takeIf { it.enabled } ?: return
        if (panel === childPanel && compactSubMenu && index == 0) {
            // The first row of a compact submenu repeats its parent and toggles the submenu.
            val parentIndex = subMenuState.parentIndex ?: return
            if (subMenuState.open) subMenuState.hide() else subMenuState.show(parentIndex)
        } else if (panel === mainPanel && item.children.isNotEmpty()) {
            childPanel.selection.clear()
            // The main press progress is captured before its selection is cleared, so the
            // animation effect can replay it on the child; with no pressed indicator, 0 means no
            // handoff.
            subMenuState.transferredPressProgress = if (mainPanel.selection.pressedIndicatorIndex.value != null) {
                mainPanel.selection.pressedIndicatorProgress.value
            } else 0f
            mainPanel.selection.clear()
            subMenuState.show(index)
        } else {
            onItemClick(item)
        }
    }
    // The pointerInput below is keyed only on expanded, items and the accessibility manager. It
    // reaches activate and compact mode through these updated states, so it sees current values
    // without restarting.
    val currentActivate = rememberUpdatedState(::activate)
    val currentChildTouchReady = rememberUpdatedState(compactSubMenu)

    val context = LocalContext.current
    // getSystemService may return null, which the gesture handler treats as touch exploration
    // being off.
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    val haptic = LocalHapticFeedback.current
    // Read through updated state so the long-lived gesture coroutine flings with the latest
    // composition's behavior.
    val flingBehavior = rememberUpdatedState(ScrollableDefaults.flingBehavior())

    val input = Modifier
        .onGloballyPositioned {
            // Every contains() check and every pointer position in this modifier is expressed in
            // these root coordinates.
            subMenuState.rootCoordinates = it
            rootSize = it.size
        }
        .couiTouchMotion(mainTouchMotion, expanded && !hasChild) { position ->
            val rootCoordinates = subMenuState.rootCoordinates
            // Each touch motion is enabled only while its panel accepts input, and reacts only
            // when the point falls inside that panel, receiving that panel's surface size.
            if (rootCoordinates != null && mainPanel.contains(rootCoordinates, position)) {
                mainPanel.surfaceCoordinates?.size
            } else null
        }
        .couiTouchMotion(childTouchMotion, expanded && subMenuState.open) { position ->
            val rootCoordinates = subMenuState.rootCoordinates
            if (rootCoordinates != null && childPanel.contains(rootCoordinates, position)) {
                childPanel.surfaceCoordinates?.size
            } else null
        }
        .then(mainMaterial.input)
        .then(childMaterial.input)
        // One handler serves both panels. It reads the Initial pass and consumes what it handles,
        // so the rows' own clickables are left to accessibility services.
        .pointerInput(
            expanded, items, accessibilityManager,
            block = CouiMenuSubMenuPointerHandler(
                expanded, mainPanel, childPanel, accessibilityManager, subMenuState, haptic,
                currentChildTouchReady, currentActivate, flingBehavior,
            ),
        )

    // Outside presses dismiss only when they miss both panels, since the child draws in the
    // overlay. With no attached root coordinates, or no position (a tap on the popup's outside
    // catcher, which lies under both panels), any outside press dismisses.
    CouiMenuPopup(
        expanded = expanded,
        motion = mainMotion,
        touchMotion = mainTouchMotion,
        anchor = anchor,
        // Back closes an open submenu before the whole menu.
        onDismissRequest = {
            if (subMenuState.open) subMenuState.hide() else dismiss()
        },
        offset = offset,
        shape = menuShape,
        containerColor = surfaceColor,
        modifier = modifier
            .then(mainMaterial.drawing)
            .widthIn(CouiMenuMinWidthWithSubMenu, CouiMenuMaxWidth),
        properties = properties,
        rootModifier = input,
        mainTransition = Modifier
            .graphicsLayer {
                // The main surface shrinks and shifts in proportion to progress. With mainScale
                // 0.9 and progress 0.5, scale is (0.9 − 1) × 0.5 + 1 = 0.95.
                val layout = subMenuState.layout
                val progress = subMenuState.progress.value
                scaleX = ((layout?.mainScale ?: 1f) - 1f) * progress + 1f
                scaleY = scaleX
                transformOrigin = layout?.mainOrigin ?: TransformOrigin.Center
                translationY = (layout?.mainTranslationY ?: 0f) * progress
            }
            .onGloballyPositioned { mainPanel.surfaceCoordinates = it },
        transitionProgress = { subMenuState.progress.value },
        onPositioned = { menuPosition = it },
        overlay = { position ->
            if (hasChild) {
                // Keyed on the parent row so switching parents discards the previous submenu's
                // remembered overlay state.
                key(subMenuState.parentIndex) {
                    // Until childLayout exists the child sits at the main menu's position;
                    // childAlpha is 0 then, so it is measured without being visible.
                    Box(
                        modifier = Modifier
                            .absoluteOffset { childLayout?.childPosition ?: position.menuPosition }
                            .then(mainShadow.drawing)
                    ) {
                        // The child width is forced to the main menu's measured width once known,
                        // falling back to the same limits. Its height is capped 48dp below the
                        // popup height, floored at 0: an 800px popup at density 2 allows 800 − 96
                        // = 704px. It scrolls only while open.
                        Column(
                            modifier = Modifier
                                .graphicsLayer {
                                    val layout = subMenuState.layout
                                    val progress = subMenuState.progress.value
                                    val frame = mainMotion.frame
                                    // The child follows the main enter scale and main press scale
                                    // and adds its own press deformation. Deviations from 1 are
                                    // summed, so main 0.98 and child 0.97 give 0.95.
                                    val mainScaleX = frame.scale * mainTouchMotion.scaleX.value
                                    val mainScaleY = frame.scale * mainTouchMotion.scaleY.value
                                    val touchScaleX = childTouchMotion.scaleX.value + mainScaleX - 1f
                                    val touchScaleY = childTouchMotion.scaleY.value + mainScaleY - 1f
                                    // Side-by-side submenus grow from their pivot with progress;
                                    // compact ones keep full scale and are revealed by the clip
                                    // band instead.
                                    val enterScale = if (compactSubMenu) 1f else progress
                                    transformOrigin = layout?.childOrigin ?: TransformOrigin.Center
                                    scaleX = touchScaleX + enterScale - 1f
                                    scaleY = enterScale + touchScaleY - 1f
                                    // Scaling the main menu by s about its centre moves a point at
                                    // distance d by d × (s − 1). Adding pivotDelta × (s − 1) makes
                                    // the child track the main menu as if it were scaled with it.
                                    val pivotDelta = layout?.pivotDelta ?: Offset.Zero
                                    translationX = frame.translation.x + mainTouchMotion.translationX.value +
                                        childTouchMotion.translationX.value + pivotDelta.x * (mainScaleX - 1f)
                                    val baseTranslationY = frame.translation.y + mainTouchMotion.translationY.value +
                                        childTouchMotion.translationY.value + pivotDelta.y * (mainScaleY - 1f)
                                    // While a compact submenu collapses, slide it back onto its parent row.
                                    if (compactSubMenu && expanded && !subMenuState.open && layout != null) {
                                        val rootCoordinates = subMenuState.rootCoordinates
                                        val contentCoordinates = mainPanel.contentCoordinates
                                        val surfaceCoordinates = mainPanel.surfaceCoordinates
                                        val parentIndex = subMenuState.parentIndex
                                        if (rootCoordinates != null && rootCoordinates.isAttached &&
                                            contentCoordinates != null && contentCoordinates.isAttached &&
                                            surfaceCoordinates != null && surfaceCoordinates.isAttached &&
                                            parentIndex != null
                                        ) {
                                            // collapseStartY is the offset that puts the child's
                                            // content onto the parent row, never above the main
                                            // surface top. It is measured after removing the
                                            // current translation, the pivot-scaling shift and the
                                            // scaled padding. It is recomputed every collapsing
                                            // frame and cleared only when the menu opens again.
                                            val rowTop = (mainPanel.headerHeight +
                                                (mainPanel.itemTops.getOrNull(parentIndex) ?: 0)).toFloat()
                                            subMenuState.collapseStartY = max(
                                                rootCoordinates.localPositionOf(contentCoordinates, Offset(0f, rowTop)).y,
                                                rootCoordinates.localPositionOf(surfaceCoordinates, Offset.Zero).y
                                            ) - layout.childPosition.y - baseTranslationY -
                                                subMenuState.childSize.height * transformOrigin.pivotFractionY *
                                                (1f - touchScaleY) - touchScaleY * layout.padding
                                        }
                                    }
                                    // A collapse offset takes precedence over the layout's
                                    // entering offset. At progress 1 the term vanishes; at 0 the
                                    // child sits fully at startY.
                                    val startY = subMenuState.collapseStartY ?: layout?.childStartY ?: 0f
                                    translationY = baseTranslationY + startY * (1f - progress)
                                    alpha = childAlpha()
                                    // ModulateAlpha applies alpha to each draw call without an
                                    // offscreen layer.
                                    compositingStrategy = CompositingStrategy.ModulateAlpha
                                }
                                .onGloballyPositioned {
                                    childPanel.surfaceCoordinates = it
                                    // This measured size feeds childLayout and releases the
                                    // animation effect's wait for a non-zero size.
                                    subMenuState.childSize = it.size
                                }
                                .then(mainShadow.surface)
                                .then(
                                    if (properties.excludeFromSystemGesture) Modifier.systemGestureExclusion()
                                    else Modifier
                                )
                                .background(surfaceColor, subMenuClipShape)
                                .clip(subMenuClipShape)
                                .then(childMaterial.drawing)
                                .then(
                                    menuPosition?.menuSize?.let { Modifier.width(with(density) { it.width.toDp() }) }
                                        ?: Modifier.widthIn(CouiMenuMinWidthWithSubMenu, CouiMenuMaxWidth)
                                )
                                .heightIn(
                                    max = with(density) {
                                        (popupBounds.height - 48.dp.roundToPx()).coerceAtLeast(0).toDp()
                                    }
                                )
                                .width(IntrinsicSize.Max)
                                .then(
                                    couiMenuScrollBar(
                                        childPanel.scrollBar,
                                        expanded,
                                        subMenuState.open,
                                        LocalCouiMenuStyle.current.isDark,
                                        CouiMenuContentVerticalPadding
                                    )
                                )
                                .verticalScroll(childState, subMenuState.open)
                                .semantics { isTraversalGroup = true }
                        ) {
                            // Child rows report clicks by their index in childPanel.items. In
                            // compact mode row 0, the repeated parent, stays highlighted while
                            // open, and its header click toggles the submenu through index 0.
                            CouiMenuList(
                                items = childItems,
                                expanded = expanded && subMenuState.open,
                                onItemClick = { item -> currentActivate.value(childPanel, childPanel.items.indexOf(item)) },
                                selection = childPanel.selection,
                                scrollState = childState,
                                panel = childPanel,
                                activeSubMenuIndex = if (compactSubMenu && subMenuState.open) 0 else null,
                                onSubMenuHeaderClick = if (expanded && compactSubMenu) {
                                    { currentActivate.value(childPanel, 0) }
                                } else null
                            )
                        }
                    }
                }
            }
        },
        onOutsideRequest = { position ->
            val rootCoordinates = subMenuState.rootCoordinates.takeIf { it?.isAttached == true }
            if (rootCoordinates == null || position == null ||
                (!mainPanel.contains(rootCoordinates, position) && (!hasChild || !childPanel.contains(rootCoordinates, position)))
            ) dismiss()
        },
        scrollState = mainState,
        scrollBar = mainPanel.scrollBar
    ) { scroll ->
        CouiMenuList(
            Modifier.graphicsLayer {
                // The main list dims as the submenu opens: progress 0.5 gives alpha 0.65 and
                // progress 1 gives 0.3. Main rows accept input only while no submenu is open, and
                // the parent row is highlighted only then.
                alpha = 1f - 0.7f * subMenuState.progress.value
                compositingStrategy = CompositingStrategy.ModulateAlpha
            },
            items,
            expanded && !subMenuState.open,
            { item -> currentActivate.value(mainPanel, mainPanel.items.indexOf(item)) },
            mainPanel.selection,
            scroll,
            headerText,
            headerTextAlign,
            mainPanel,
            if (!subMenuState.open) null else subMenuState.parentIndex
        )
    }
}

/**
 * Places the submenu next to (or, when [compact], over) the row at [rowTop] of the main menu and
 * computes how the main menu shrinks while the submenu is shown.
 */
private fun subMenuLayout(
    main: IntOffset,
    mainSize: IntSize,
    childSize: IntSize,
    bounds: IntRect,
    rowTop: Int,
    anchorX: Float,
    compact: Boolean,
    direction: LayoutDirection,
    density: Density
): SubMenuLayout {
    val overlap = with(density) { 14.dp.roundToPx() }
    val compactGap = with(density) { 12.dp.roundToPx() }
    val contentPadding = with(density) { CouiMenuContentVerticalPadding.toPx() }
    val topLimit = bounds.top + with(density) { 16.dp.roundToPx() }
    val childHeight = childSize.height
    // minTop is the highest the child may sit. It is normally 16dp below the popup top, but moves
    // up when a tall child needs room, never above bounds.top. For example, bounds 0..1000,
    // topLimit 32 and child height 990 give min(32, 10) = 10.
    val minTop = min(topLimit, (bounds.bottom - childHeight).coerceAtLeast(bounds.top))
    // maxBottom is 32dp above the popup bottom, raised to minTop + childHeight when needed so the
    // allowed range can always hold the child.
    val maxBottom = max(bounds.bottom - with(density) { 32.dp.roundToPx() }, minTop + childHeight)
    val mainWidth = mainSize.width
    val scaledWidth = (mainWidth * 0.9f).toInt()
    val mainHeight = mainSize.height
    val scaledHeight = (0.9f * mainHeight).toInt()
    val mainCenterX = main.x + mainWidth / 2f
    // The main menu shrinks toward the side its anchor is on.
    val originX = when {
        // An anchor within a pixel of the centre shrinks about the centre. For example, width 400
        // at x 100 has centre 300, so an anchor at 450 gives originX 1 and keeps the right edge
        // fixed.
        abs(anchorX - mainCenterX) <= 1f -> 0.5f
        anchorX > mainCenterX -> 1f
        else -> 0f
    }
    // With mainWidth 400, scaledWidth 360 and originX 1, scaledLeft is main.x + 40.
    val scaledLeft = main.x + ((mainWidth - scaledWidth) * originX).toInt()
    // Compact: the top stays at main.y unless the child plus gap must rise to end above maxBottom,
    // never above bounds.top. Side by side it stays centred: height 500 scales to 450 and the top
    // moves down 25.
    val scaledTop = if (compact) {
        min(main.y, maxBottom - childHeight - compactGap).coerceAtLeast(bounds.top)
    } else {
        main.y + (mainHeight - scaledHeight) / 2
    }
    // Side by side, the child overlaps the scaled main menu by overlap pixels. In LTR its right
    // edge sits overlap px right of scaledLeft; in RTL its left edge sits overlap px left of the
    // scaled right edge.
    var x = when {
        compact -> main.x
        direction == LayoutDirection.Rtl -> scaledLeft + scaledWidth - overlap
        else -> scaledLeft + overlap - childSize.width
    }
    if (!compact) {
        // Flip to the other side when there is no room.
        if (direction == LayoutDirection.Rtl && x + childSize.width >= bounds.right) {
            // The flip tests use the unclamped x; the clamp below can still pull the flipped child
            // back inside the bounds.
            x = scaledLeft + overlap - childSize.width
        }
        if (direction == LayoutDirection.Ltr && x <= bounds.left) {
            x = scaledLeft + scaledWidth - overlap
        }
    }
    val childWidth = childSize.width
    // The upper bound is floored at bounds.left, so a child wider than the popup is pinned to the
    // left edge.
    val childX = x.coerceIn(bounds.left, (bounds.right - childWidth).coerceAtLeast(bounds.left))
    // Compact: the row top is scaled by scaledHeight/mainHeight from scaledTop, then raised by
    // overlap. For example, scaledTop 100, ratio 0.9 and rowTop 200 give 280 − overlap. Side by
    // side, the child aligns with the unscaled row top. Either value is clamped between minTop and
    // maxBottom − childHeight.
    val childY = (
        if (compact) {
            (scaledTop + scaledHeight.toFloat() / mainHeight.coerceAtLeast(1) * rowTop).toInt() - overlap
        } else {
            main.y + rowTop
        }
        ).coerceIn(minTop, (maxBottom - childHeight).coerceAtLeast(minTop))
    val childPosition = IntOffset(childX, childY)
    val itemHeight = with(density) { CouiMenuItemHeight.toPx() }
    // Side by side, pivot x is the child edge facing the main menu and pivot y is the parent row's
    // centre as a fraction of the child height, so the submenu grows out of its row. The fraction
    // can leave 0..1 when the row lies outside the child's span.
    val childOrigin = if (compact) {
        TransformOrigin.Center
    } else {
        TransformOrigin(
            if (childX <= main.x) 1f else 0f,
            (main.y + rowTop + itemHeight / 2f - childY) / childHeight.coerceAtLeast(1)
        )
    }
    // Integer truncation makes the scale slightly below 0.9 for some widths: 401 becomes 360,
    // giving about 0.898.
    val mainScale = scaledWidth.toFloat() / mainWidth.coerceAtLeast(1)
    val mainOrigin = TransformOrigin(originX, 0f)
    // Compact only: moves the main menu up so it ends compactGap above the child, never downward
    // and never past minTop. For example, main.y 300, childY 250, gap 24 and minTop 32 give
    // max(−268, min(0, −74)) = −74.
    val mainTranslationY = if (compact) {
        max((minTop - main.y).toFloat(), min(0f, (childY - compactGap - main.y).toFloat()))
    } else 0f
    // At progress 0 this offset puts the child's first content row at the parent row's top: the
    // row's absolute top minus childY minus the content padding.
    val childStartY = if (compact) main.y + rowTop - childY - contentPadding else 0f
    // The initial clip band is one row tall, but never taller than the part of the main menu below
    // the row.
    val clipHeight = min(itemHeight, (mainHeight - rowTop).toFloat())
    // Distance from the main menu's centre to the child's pivot, used to keep the child attached
    // while the main menu scales.
    val pivotDelta = Offset(
        childX + childWidth * childOrigin.pivotFractionX - mainCenterX,
        childY + childHeight * childOrigin.pivotFractionY - (main.y + mainHeight / 2f)
    )
    // Positional arguments; their order must match SubMenuLayout's constructor.
    return SubMenuLayout(
        childPosition,
        mainScale,
        mainOrigin,
        childOrigin,
        mainTranslationY,
        childStartY,
        clipHeight,
        contentPadding,
        pivotDelta
    )
}
