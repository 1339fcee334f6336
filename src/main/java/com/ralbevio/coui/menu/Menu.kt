/*
 * Renders a COUI popup menu, either one level deep or delegated to a two-level variant, and lays
 * out its rows. CouiMenuContent checks the nesting depth and sends menus that have children to
 * CouiMenuWithSubMenu. Otherwise it builds selection state, open/close motion and an optional
 * backdrop material, and hosts CouiMenuList inside CouiMenuPopup. Both share one
 * CouiMenuSelection, and dismissing the menu clears pressedIndex.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralbevio.coui.theme.CouiText
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.window.Popup
import com.ralbevio.coui.motion.CouiTouchMotion
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.State
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import com.ralbevio.coui.motion.couiTouchMotion
import android.animation.ArgbEvaluator
import android.view.WindowManager
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.SecureFlagPolicy
import com.ralbevio.coui.effect.CouiStateProgress
import com.ralbevio.coui.effect.SpotlightDiagnostic

/**
 * Minimum row height, applied through heightIn, so a taller title still grows the row.
 */
internal val CouiMenuItemHeight = 40.dp
internal val CouiMenuMinWidth = 160.dp
internal val CouiMenuMinWidthWithSubMenu = 196.dp
internal val CouiMenuMaxWidth = 256.dp
/**
 * The row first pads by these state insets, then by content padding minus the same insets. Normal
 * text therefore ends up 8 + 12 = 20 dp from the side and 1.5 + 6.5 = 8 dp from the top and
 * bottom.
 */
internal val CouiMenuItemStateHorizontalInset = 8.dp
internal val CouiMenuItemStateVerticalInset = 1.5.dp
internal val CouiMenuItemContentHorizontalPadding = 12.dp
internal val CouiMenuItemContentVerticalPadding = 8.dp
internal val CouiMenuItemIconSize = 20.dp
internal val CouiMenuItemIconSpacing = 12.dp
internal val CouiMenuContentVerticalPadding = 8.dp
private val CouiMenuHeaderTopPadding = 4.dp
private val CouiMenuDividerThickness = 1.dp
/**
 * Feeds CouiMenuDividerHeight below: (5 − 1.5) × 2 + 1 = 8 dp.
 */
private val CouiMenuDividerGap = 5.dp

// 分割线占位：上下间隙各扣除状态背景的纵向内缩，再加上线宽。
private val CouiMenuDividerHeight = (CouiMenuDividerGap - CouiMenuItemStateVerticalInset) * 2f + CouiMenuDividerThickness

/**
 * COUI 菜单内容：存在二级菜单时交由 CouiMenuWithSubMenu 处理，否则以弹窗显示
 * 单级菜单列表，并按主题与材质后端决定容器的绘制方式。
 */
@Composable
private fun <T> CouiMenuContent(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<CouiMenuItem<T>>,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    properties: PopupProperties = PopupProperties(focusable = true),
    anchor: CouiMenuAnchor? = null,
    headerText: String? = null,
    headerTextAlign: TextAlign = TextAlign.Center,
    themeTintEnabled: Boolean = true,
) {
    // Flattens the children of every top-level item and requires each of them to be a leaf, so a
    // grandchild throws IllegalArgumentException during composition. An empty list passes.
    require(items.flatMap { item -> item.children }.all { child -> child.children.isEmpty() }) {
        "Menu 只支持两级菜单"
    }
    // A single item with children switches the whole menu to the two-level implementation. The
    // early return keeps the single-level state below from being created.
    if (items.any { item -> item.children.isNotEmpty() }) {
        CouiMenuWithSubMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            items = items,
            onItemClick = onItemClick,
            modifier = modifier,
            offset = offset,
            properties = properties,
            anchor = anchor,
            headerText = headerText,
            headerTextAlign = headerTextAlign,
            themeTintEnabled = themeTintEnabled,
        )
        return
    }
    // Remembered without keys, so the press and selection state outlives recompositions and
    // changes of expanded.
    val selection = remember { CouiMenuSelection() }
    val motion = rememberCouiMenuMotion(expanded)
    val touchMotion = rememberCouiTouchMotion(expanded)
    val shape = LocalCouiMenuStyle.current.shape
    val backdrop = LocalCouiMenuBackdrop.current
    // The backdrop material is built while the menu is expanded, or while motion still reports it
    // visible during the closing animation. In every other case a default CouiMenuMaterial
    // supplies the drawing and input modifiers.
    val materialPlan =
        if (backdrop != null && (expanded || motion.visible)) {
            couiMenuMaterial(
                backdrop = backdrop,
                shape = shape,
                interactive = expanded,
                motion = motion,
                touchMotion = touchMotion,
                themeTintEnabled = themeTintEnabled,
            )
        } else {
            CouiMenuMaterial()
        }

    // 仅在展开时响应：先清除按压状态，再通知调用方收起菜单。
    fun dismissMenu() {
        if (!expanded) return
        selection.pressedIndex.value = null
        onDismissRequest()
    }

    // Keyed on expanded and onDismissRequest, so the popup gets a new reference only when the
    // values captured by dismissMenu change.
    val dismissMenuAction = remember(expanded, onDismissRequest) { ::dismissMenu }
    // With a backdrop the container stays transparent, so the material drawing added to the
    // modifier chain is what shows.
    val resolvedContainerColor =
        if (backdrop != null) {
            Color.Transparent
        } else {
            LocalCouiMenuStyle.current.colors.container
        }
    // Modifier order: the caller's modifier first, then the material drawing and input, then the
    // 160–256 dp width clamp.
    CouiMenuPopup(
        expanded = expanded,
        motion = motion,
        touchMotion = touchMotion,
        anchor = anchor,
        onDismissRequest = dismissMenuAction,
        offset = offset,
        shape = shape,
        containerColor = resolvedContainerColor,
        modifier =
            modifier
                .then(materialPlan.drawing)
                .then(materialPlan.input)
                .widthIn(min = CouiMenuMinWidth, max = CouiMenuMaxWidth),
        properties = properties,
    ) { scrollState ->
        CouiMenuList(
            items = items,
            expanded = expanded,
            onItemClick = onItemClick,
            selection = selection,
            scrollState = scrollState,
            headerText = headerText,
            headerTextAlign = headerTextAlign,
        )
    }
}

/*
 * Renders a vertical menu list, an optional header above rows with optional dividers, and works
 * out the pixel geometry of each row. That geometry goes one of two ways: to a CouiMenuPanel
 * through its setters, or, when no panel is given and the menu is expanded, to
 * couiMenuPointerInput, which handles gestures on the list itself. Press state lives in the shared
 * CouiMenuSelection. Rows read it to place the pressed indicator, and clicks write it back by
 * clearing pressedIndex.
 */
@Composable
internal fun <T> CouiMenuList(
    modifier: Modifier = Modifier,
    items: List<CouiMenuItem<T>>,
    expanded: Boolean,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    selection: CouiMenuSelection,
    scrollState: ScrollState,
    headerText: String? = null,
    headerTextAlign: TextAlign = TextAlign.Center,
    panel: CouiMenuPanel<T>? = null,
    activeSubMenuIndex: Int? = null,
    onSubMenuHeaderClick: (() -> Unit)? = null,
) {
    val pressedIndex = selection.pressedIndex
    val pressedIndicatorIndex = selection.pressedIndicatorIndex
    val pressedIndicatorSession = selection.pressedIndicatorSession
    val currentOnItemClick = rememberUpdatedState(onItemClick)
    val context = LocalContext.current
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    val haptic = LocalHapticFeedback.current
    // Starts at 0 and is set by onSizeChanged, so the geometry leaves the header out until the
    // header has been measured once.
    var headerHeightPx by remember { mutableStateOf(0) }
    // Forced to 0 when there is no header text, so a height measured for an earlier header never
    // shifts row positions.
    val resolvedHeaderHeightPx = if (!headerText.isNullOrEmpty()) headerHeightPx else 0
    val density = LocalDensity.current
    val itemHeightPx = with(density) { CouiMenuItemHeight.roundToPx() }
    val dividerHeightPx = with(density) { CouiMenuDividerHeight.roundToPx() }
    val contentVerticalPaddingPx = with(density) { CouiMenuContentVerticalPadding.roundToPx() }
    // Top offset of each item in px, counting the divider space placed before it.
    val itemTops = run {
        var cursor = 0
        items.map { item ->
            if (item.dividerBefore) cursor += dividerHeightPx
            cursor.also { cursor += itemHeightPx }
        }
    }
    // When a panel is present it does the hit-testing, so it gets the same row, header and height
    // data the local pointer handler would use.
    panel?.items = items
    panel?.itemTops = itemTops
    panel?.headerHeight = resolvedHeaderHeightPx
    panel?.itemHeight = itemHeightPx
    // The keys restart the gesture coroutine whenever geometry, items or services change, so
    // hit-testing never uses stale offsets.
    val pointerModifier = if (expanded && panel == null) {
        modifier.pointerInput(
            expanded,
            items,
            itemHeightPx,
            dividerHeightPx,
            itemTops,
            resolvedHeaderHeightPx,
            contentVerticalPaddingPx,
            haptic,
            accessibilityManager,
        ) {
            // Receives the State holder currentOnItemClick rather than the lambda, so the
            // long-running gesture block calls the latest callback without restarting.
            couiMenuPointerInput(
                scrollState,
                accessibilityManager,
                selection,
                haptic,
                contentVerticalPaddingPx,
                resolvedHeaderHeightPx,
                itemTops,
                itemHeightPx,
                items,
                pressedIndex,
                pressedIndicatorIndex,
                dividerHeightPx,
                currentOnItemClick,
            )
        }
    } else {
        modifier
    }

    Column(
        modifier = pointerModifier
            .padding(vertical = CouiMenuContentVerticalPadding)
            .onGloballyPositioned { coordinates -> panel?.contentCoordinates = coordinates },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!headerText.isNullOrEmpty()) {
            CouiMenuHeader(
                text = headerText,
                textAlign = headerTextAlign,
                modifier = Modifier.onSizeChanged { headerHeightPx = it.height },
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            val pressedIndicatorProgress = selection.pressedIndicatorProgress
            val pressHandoff = selection.pressHandoff
            // Null when no row is indicated or the index is past the current items, which can
            // happen after the list shrinks.
            val pressedIndicatorTargetY = pressedIndicatorIndex.value?.let { index ->
                itemTops.getOrNull(index)?.let { with(density) { it.toDp() } }
            }
            // A new session value throws away the indicator's composition state, so each press
            // session animates from a fresh start.
            key(pressedIndicatorSession.intValue) {
                CouiMenuPressedIndicator(
                    itemTop = pressedIndicatorTargetY,
                    visible = pressedIndex.value != null,
                    progress = pressedIndicatorProgress,
                    pressHandoff = pressHandoff,
                    onFadeOutFinished = {
                        if (pressedIndex.value == null) pressedIndicatorIndex.value = null
                    },
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                items.forEachIndexed { index, item ->
                    if (item.dividerBefore) CouiMenuDivider()
                    // Only the first row acts as the sub-menu header.
                    val headerClick = if (index == 0) onSubMenuHeaderClick else null
                    val isSelected = activeSubMenuIndex != null && index == activeSubMenuIndex
                    // This is the same for every row: it is true while any indicator index is set.
                    val isPressed = pressedIndicatorIndex.value != null
                    val displayItem = item
                    // A header row stays clickable while collapsed, but other rows only respond
                    // when expanded; disabled items never get an onClick.
                    val interactionEnabled =
                        item.enabled && (expanded || headerClick != null)
                    val onClick: (() -> Unit)? = if (interactionEnabled) {
                        {
                            if (headerClick != null) {
                                headerClick()
                            } else {
                                onItemClick(item)
                            }
                            // Runs after the callback and ends the press, which lets the
                            // indicator's onDisappeared clear its index.
                            pressedIndex.value = null
                        }
                    } else {
                        null
                    }
                    CouiMenuRow(
                        item = displayItem,
                        sharedMaskVisible = isPressed,
                        subMenuExpanded = isSelected,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}

/*
 * Draws a menu header. It reads LocalCouiMenuStyle for both its colour choice and its text
 * style.
 */
@Composable
private fun CouiMenuHeader(
    modifier: Modifier = Modifier,
    text: String,
    textAlign: TextAlign,
) {
    // The dark flag picks semi-transparent white text on dark styles and semi-transparent black
    // text otherwise.
    val isDark = LocalCouiMenuStyle.current.isDark
    // Headers wrap to at most two lines, then end in an ellipsis. The bottom padding reuses the
    // item content's vertical padding.
    CouiText(
        text = text,
        color = if (isDark) Color(0x8AFFFFFF) else Color(0x8A000000),
        style = LocalCouiMenuStyle.current.headerTextStyle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = textAlign,
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding,
                top = CouiMenuHeaderTopPadding,
                end = CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding,
                bottom = CouiMenuItemContentVerticalPadding,
            ),
    )
}

/*
 * Shows a menu in a Compose Popup that stays composed while either the expanded flag or the
 * motion's visible flag is true, so a closing animation can finish after the menu is dismissed.
 * The Popup is placed by a motion-aware provider that wraps a base offset provider and reads the
 * anchor's window position and the visible bounds. That same provider instance is passed to
 * outside-input handling and to the overlay. The content is wrapped in shadow, container,
 * clipping, a size cap and a scroll container, and its scroll position goes back to the top each
 * time the menu opens.
 */
/**
 * Outside-input requests default to calling onDismissRequest. The default scroll bar is remembered
 * per scroll state, so passing a new ScrollState also gives a new bar.
 */
@Composable
internal fun CouiMenuPopup(
    expanded: Boolean,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    anchor: CouiMenuAnchor?,
    onDismissRequest: () -> Unit,
    offset: DpOffset,
    shape: Shape,
    containerColor: Color,
    modifier: Modifier,
    properties: PopupProperties,
    rootModifier: Modifier = Modifier,
    touchInputOnRoot: Boolean = false,
    mainTransition: Modifier = Modifier,
    transitionProgress: (() -> Float)? = null,
    onPositioned: (CouiMenuMotionPositionProvider) -> Unit = {},
    overlay: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit = {},
    onOutsideRequest: (Offset?) -> Unit = { onDismissRequest() },
    scrollState: ScrollState = rememberScrollState(),
    scrollBar: CouiMenuScrollBar = remember(scrollState) {
        CouiMenuScrollBar(scrollState)
    },
    scrollEnabled: Boolean = true,
    content: @Composable ColumnScope.(ScrollState) -> Unit
) {
    // Every time the menu opens, stop any running scroll and start from the top.
    LaunchedEffect(expanded, scrollState) {
        if (expanded) {
            // Stopping at PreventUserInput priority cancels a fling or drag that is still running,
            // so it cannot move the list again after the jump to zero.
            scrollState.stopScroll(MutatePriority.PreventUserInput)
            scrollState.scrollTo(0)
        }
    }
    // Only when both flags are false does nothing render; while motion.visible stays true after
    // closing, the popup keeps drawing the exit animation.
    if (!expanded && !motion.visible) return
    val shadow = rememberCouiMenuShadow(
        shape = shape,
        motion = motion,
        touchMotion = touchMotion,
        transitionProgress = transitionProgress
    )
    val density = LocalDensity.current
    val hostView = LocalView.current
    val visibleBounds = LocalCouiMenuVisibleBounds.current
    // Any non-null editorButtonMarginPx pins the menu, whatever its value. This drops the 48dp
    // reserve and changes both the provider and the popup input properties.
    val pinsToHost = anchor?.editorButtonMarginPx != null
    // The result is a lambda, not a value, so bounds are read fresh on each call instead of once
    // at remember time.
    val visibleWindowBounds = remember(visibleBounds, hostView, anchor) {
        when {
            // When pinned, the anchor's visible bounds are intersected with the local visible
            // bounds if both exist; if only one exists, it is used alone.
            pinsToHost -> { {
                val vb = visibleBounds?.boundsInWindow(hostView)
                anchor?.getVisibleWindowBounds()?.let { if (vb != null) it.intersect(vb) else it } ?: vb
            } }
            // When not pinned and there are no local visible bounds, the lambda is null and no
            // size cap is applied.
            visibleBounds != null -> { { visibleBounds.boundsInWindow(hostView) } }
            else -> null
        }
    }
    // Caps the menu size to the visible window area; without an editor button,
    // 48dp of height are kept free.
    val visibleLayoutModifier = if (visibleWindowBounds != null) {
        Modifier.layout { measurable, constraints ->
            val visibleBounds = visibleWindowBounds()
            // Example: a visible height of 800px at density 2 gives a cap of 800 - 96 = 704px,
            // which is then clamped into the incoming min..max range. Negative differences become
            // 0.
            val toolbarHeight = if (pinsToHost) 0 else 48.dp.roundToPx()
            val popupConstraints = if (visibleBounds == null) {
                constraints
            } else {
                constraints.copy(
                    maxWidth = constraints.constrainWidth(visibleBounds.width.coerceAtLeast(0)),
                    maxHeight = constraints.constrainHeight(
                        (visibleBounds.height - toolbarHeight).coerceAtLeast(0)
                    )
                )
            }
            val placeable = measurable.measure(popupConstraints)
            // The layout takes the child's own size and places it at the origin, so it only
            // narrows constraints and never shifts content.
            layout(placeable.width, placeable.height) {
                placeable.placeRelative(0, 0)
            }
        }
    } else {
        Modifier
    }
    val baseProvider = remember(offset, density) {
        CouiMenuPositionProvider(
            offset = offset,
            density = density
        )
    }
    // The vertical offset is rounded to whole pixels here, and a new value rebuilds the motion
    // provider.
    val offsetYPx = with(LocalDensity.current) { offset.y.roundToPx() }
    val popupPositionProvider = remember(
        baseProvider,
        motion,
        anchor,
        offsetYPx,
        visibleWindowBounds
    ) {
        // The anchor lambdas are evaluated when the provider calls them during positioning, not
        // when the provider is created.
        CouiMenuMotionPositionProvider(
            delegate = baseProvider,
            motion = motion,
            anchorPosition = { anchor?.getPositionInWindow() },
            contentBounds = { anchor?.getVisibleWindowBounds() },
            touchOffsetY = offsetYPx,
            visibleWindowBounds = visibleWindowBounds ?: { null },
            editorButton = pinsToHost
        )
    }
    // The outside-tap catcher receives this State object, so it always calls the newest callback
    // even if it was set up earlier. The catcher lies under the menu and its overlay, so a tap
    // that reaches it missed them; it reports no position.
    val outsideRequest = rememberUpdatedState<() -> Unit> { onOutsideRequest(null) }
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = properties.withMenuInput(expanded, pinsToHost)
    ) {
        // The full-screen content places the menu where the provider says, draws its shadow,
        // container, clip and scroll bar, and puts the overlay above it.
        CouiMenuPopupContent(
            view = hostView,
            positionProvider = popupPositionProvider,
            onPositioned = onPositioned,
            modifier = rootModifier,
            enabled = expanded,
            properties = properties,
            onDismissRequest = outsideRequest,
            shadow = shadow,
            motion = motion,
            touchMotion = touchMotion,
            contentModifier = mainTransition,
            isAnimationRunning = touchInputOnRoot,
            backColor = containerColor,
            shape = shape,
            // The size cap comes before the caller's modifier, so the caller's size rules work
            // inside the capped constraints.
            surfaceModifier = visibleLayoutModifier,
            innerModifier = modifier,
            contentScrollBar = scrollBar,
            scrollEnabled = scrollEnabled,
            scrollState = scrollState,
            boxContent = overlay,
            content = content,
        )
    }
}

/*
 * Shows a dropdown menu inside a popup window as a full-screen layer with the menu drawn on top of
 * it. The full-screen container measures where the popup window sits relative to the host window
 * and stores that origin in the position provider. The provider then supplies the menu offset and
 * receives the measured menu size. Taps that land outside the menu go to a catcher that can
 * dismiss it. The menu column combines the open/close animation frame with the touch animation in
 * a single graphics layer.
 */
/**
 * 菜单内容区上下留白，传给滚动条用于计算其垂直边距。
 */

/**
 * Popup 的内容区——全屏 Box + 内嵌 Menu。
 *
 * @param view 用于换算屏幕坐标与窗口坐标的宿主 View。
 * @param positionProvider 记录 Popup 原点、菜单尺寸并给出菜单位置的 [CouiMenuMotionPositionProvider]。
 * @param onPositioned 全屏容器完成定位、Popup 原点更新后的回调。
 * @param modifier 全屏容器的外层 modifier。
 * @param enabled 菜单是否可交互，同时传给触摸动效与滚动条。
 * @param properties Popup 的 [PopupProperties]。
 * @param onDismissRequest 点击菜单外部时调用的收起回调。
 * @param shadow 菜单阴影的绘制与 Surface 修饰。
 * @param motion 菜单展开/收起动画。
 * @param touchMotion 菜单的触摸动效。
 * @param contentModifier 菜单 Surface 的修饰链。
 * @param isAnimationRunning 为 true 时不挂触摸动效。
 * @param backColor 菜单背景色。
 * @param shape 菜单背景与裁剪形状。
 * @param surfaceModifier 裁剪之后追加的修饰链。
 * @param innerModifier 在 [surfaceModifier] 之后追加的修饰链。
 * @param contentScrollBar 菜单滚动条。
 * @param scrollEnabled 内容是否允许纵向滚动。
 * @param scrollState 内容列的 [ScrollState]。
 * @param boxContent 全屏容器内、菜单之后的额外内容。
 * @param content 菜单项内容。
 */
@Composable
internal fun CouiMenuPopupContent(
    view: View,
    positionProvider: CouiMenuMotionPositionProvider,
    onPositioned: (CouiMenuMotionPositionProvider) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    properties: PopupProperties,
    onDismissRequest: State<() -> Unit>,
    shadow: CouiMenuShadow,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    contentModifier: Modifier,
    isAnimationRunning: Boolean,
    backColor: Color,
    shape: Shape,
    surfaceModifier: Modifier,
    innerModifier: Modifier,
    contentScrollBar: CouiMenuScrollBar,
    scrollEnabled: Boolean,
    scrollState: ScrollState,
    boxContent: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit,
    content: @Composable ColumnScope.(ScrollState) -> Unit,
) {
    // The outer box fills the whole popup window, so where it lands on screen is where the popup
    // window's origin is on screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                val screenLoc = IntArray(2)
                val windowLoc = IntArray(2)
                // Subtracting the host view's window position from its screen position gives where
                // the host window's top-left corner sits on the screen.
                view.getLocationOnScreen(screenLoc)
                view.getLocationInWindow(windowLoc)
                // 由于 coordinates 是全屏，其 screen 位置确定 Popup Window 在屏幕上的位置
                val containerScreenPos = coordinates.positionOnScreen().round()
                // For example, with the host view at screen (0,100) and window (0,24), rawOffset
                // is (0,76). A container at screen (40,200) then gives a popup origin of (40,124)
                // in host-window coordinates.
                val rawOffset = IntOffset(
                    screenLoc[0] - windowLoc[0],
                    screenLoc[1] - windowLoc[1],
                )
                // The origin is stored before onPositioned runs, so the callback always sees a
                // provider that already has the current origin.
                positionProvider.popupOriginInHostWindow = containerScreenPos - rawOffset
                onPositioned(positionProvider)
            }
            .then(modifier),
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        // 铺满容器的 Spacer，接收菜单外部的点击
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(enabled, properties.dismissOnClickOutside) {
                    // The gesture block restarts whenever either key changes. When the menu is
                    // disabled or outside-click dismissal is off, no tap detector is installed and
                    // taps outside the menu do nothing here.
                    if (enabled && properties.dismissOnClickOutside) {
                        // The lambda is read from the State at tap time, so the latest dismiss
                        // callback is called without restarting the gesture detector.
                        detectTapGestures { onDismissRequest.value() }
                    }
                },
        )

        // The offset lambda reads menuPosition during placement, while onSizeChanged writes the
        // measured size back to the provider. The provider can therefore place the menu using the
        // menu's own size.
        Box(
            modifier = Modifier
                .absoluteOffset { positionProvider.menuPosition }
                .onSizeChanged { positionProvider.menuSize = it }
                .then(shadow.drawing),
            contentAlignment = Alignment.TopStart,
        ) {
            // Modifier order matters here. The background is painted with the shape before the
            // clip, and the clip comes before the inner modifiers and content. The scroll bar
            // wraps the scrolling node, so it stays fixed while the items scroll.
            Column(
                modifier = Modifier
                    .graphicsLayer {
                        // Animation scale and touch scale are multiplied, and their translations
                        // are added. For example, a frame scale of 0.9 with a touch scaleX of 1.05
                        // gives 0.945.
                        val frame = motion.frame
                        scaleX = frame.scale * touchMotion.scaleX.value
                        scaleY = frame.scale * touchMotion.scaleY.value
                        translationX = frame.translation.x + touchMotion.translationX.value
                        translationY = frame.translation.y + touchMotion.translationY.value
                        alpha = frame.alpha
                        transformOrigin = TransformOrigin.Center
                        // ModulateAlpha applies the alpha to each drawing operation instead of
                        // fading an offscreen buffer.
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                    }
                    .then(contentModifier)
                    .then(shadow.surface)
                    .then(if (!isAnimationRunning) Modifier.couiTouchMotion(touchMotion, enabled) else Modifier)
                    .then(if (properties.excludeFromSystemGesture) Modifier.systemGestureExclusion() else Modifier)
                    .background(backColor, shape)
                    .clip(shape)
                    .then(surfaceModifier)
                    .then(innerModifier)
                    // 撑开内部，确保用到足够的尺寸
                    .width(IntrinsicSize.Max)
                    .then(
                        couiMenuScrollBar(
                            contentScrollBar,
                            enabled,
                            scrollEnabled,
                            LocalCouiMenuStyle.current.isDark,
                            CouiMenuContentVerticalPadding,
                        ),
                    )
                    .verticalScroll(scrollState, enabled = scrollEnabled)
                    .semantics { isTraversalGroup = true },
                content = {
                    content(scrollState)
                },
            )
        }
        // boxContent is emitted after the menu, so it draws above it and receives the same
        // provider the menu was placed with.
        boxContent(positionProvider)
    }
}

/*
 * Draws a pressed-state highlight for menu rows and builds the popup window flags for the menu.
 * The indicator slides to the pressed row's top with a spring and paints a rounded rect whose
 * colour runs from transparent to a theme tint as a shared CouiStateProgress moves. Effects drive
 * that progress from the visible and handoff inputs, and cancel it when it is replaced or leaves
 * composition. The PopupProperties extension rebuilds its receiver as raw WindowManager flags so
 * touch and focus follow the expanded state.
 */

@Composable
private fun CouiMenuPressedIndicator(
    itemTop: Dp?,
    visible: Boolean,
    progress: CouiStateProgress,
    pressHandoff: Boolean,
    onFadeOutFinished: () -> Unit,
) {
    // A null top means no row is pressed, so nothing is composed and no effect below starts.
    val indicatorTop = itemTop ?: return
    val style = LocalCouiMenuStyle.current
    // ARGB colour the indicator fades towards while pressed
    val pressedColor = if (style.isDark) {
        0x27FFFFFF
    } else {
        0x14000000
    }
    // remember keeps one evaluator across recompositions, since drawBehind uses it on every draw.
    val colorEvaluator = remember { ArgbEvaluator() }
    // The running effect calls the newest lambda without restarting when the caller passes a new
    // one.
    val currentOnFadeOutFinished = rememberUpdatedState(onFadeOutFinished)

    // Keyed on progress, so a new progress object cancels the old one at once; it is also
    // cancelled when itemTop turns null.
    DisposableEffect(progress) {
        onDispose {
            progress.cancelImmediate()
        }
    }

    // Restarts when visible, progress or pressHandoff changes, passing visible and the negation of
    // pressHandoff.
    LaunchedEffect(visible, progress, pressHandoff) {
        progress.setActive(
            visible,
            !pressHandoff,
        ) {
            currentOnFadeOutFinished.value()
        }
    }

    val animatedTop by animateDpAsState(
        targetValue = indicatorTop,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 1754.5962f,
        ),
        label = "couiMenuPressedIndicatorOffsetY",
    )

    Box(
        modifier = Modifier
            .offset {
                // Reading animatedTop in the offset lambda moves the box during layout, without
                // recomposing on each animation frame.
                val drawnTop = animatedTop.roundToPx()
                IntOffset(
                    x = 0,
                    y = drawnTop,
                )
            }
            .padding(horizontal = CouiMenuItemStateHorizontalInset)
            .fillMaxWidth()
            .height(CouiMenuItemHeight)
            .clip(style.itemShape)
            .drawBehind {
                // Fraction 0 gives transparent black and 1 gives pressedColor; 0.5 lands halfway
                // on each channel.
                val fraction = progress.value.coerceIn(0f, 1f)
                val color = colorEvaluator.evaluate(fraction, 0, pressedColor) as Int
                drawRect(Color(color))
            },
    )
}

private fun PopupProperties.withMenuInput(expanded: Boolean, editorButton: Boolean): PopupProperties {
    var flags = 0
    // For example, expanded with editorButton on a focusable popup gets NOT_TOUCH_MODAL,
    // ALT_FOCUSABLE_IM and WATCH_OUTSIDE_TOUCH.
    if (expanded && editorButton && focusable) {
        flags = flags or (
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            )
    } else {
        flags = flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    }
    // So expanded with focusable false gives WATCH_OUTSIDE_TOUCH and NOT_FOCUSABLE.
    if (!expanded || !focusable) {
        flags = flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    }
    if (!expanded) {
        // A collapsed menu window takes no touches, so it never intercepts input while hidden.
        flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }
    // The secure and clipping settings are copied into the flags because the rebuilt properties
    // carry them only as raw flags.
    if (securePolicy == SecureFlagPolicy.SecureOn) {
        flags = flags or WindowManager.LayoutParams.FLAG_SECURE
    }
    if (!clippingEnabled) {
        flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }

    // System gesture exclusion and platform default width are forced off whatever the receiver
    // sets.
    return PopupProperties(
        flags = flags,
        inheritSecurePolicy = securePolicy == SecureFlagPolicy.Inherit,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        excludeFromSystemGesture = false,
        usePlatformDefaultWidth = false,
        windowType,
        windowToken,
    )
}

/*
 * Builds a popup menu: Menu resolves the effective style and decides whether the glass renderer
 * can run. It then hands everything to CouiMenuContent inside composition locals that carry the
 * style and an optional spotlight diagnostic callback. CouiMenuDivider reads that style local for
 * its line color.
 */
private val CouiMenuDividerProjectionAlpha = 0.60f

@Composable
private fun CouiMenuDivider() {
    val color = LocalCouiMenuStyle.current.colors.outlineVariant
    // The projection alpha scales the outline's own alpha instead of replacing it, so a 0.5-alpha
    // outline becomes 0.3.
    val dividerColor = color.copy(alpha = CouiMenuDividerProjectionAlpha * color.alpha)
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(CouiMenuDividerHeight)
            .drawBehind {
                // Line is inset so it lines up with the item content
                val horizontalInset = (CouiMenuItemStateHorizontalInset + CouiMenuItemContentHorizontalPadding).toPx()
                // With 8dp plus 12dp, the line stops 20dp short of each edge, and it sits at half
                // the spacer height.
                val y = size.height / 2f
                drawLine(
                    color = dividerColor,
                    start = Offset(horizontalInset, y),
                    end = Offset(size.width - horizontalInset, y),
                    strokeWidth = CouiMenuDividerThickness.toPx()
                )
            }
    )
}

@Composable
fun <T> Menu(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<CouiMenuItem<T>>,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    style: CouiMenuStyle = CouiMenuDefaults.style(),
    offset: DpOffset = DpOffset.Zero,
    properties: PopupProperties = PopupProperties(focusable = true),
    anchor: CouiMenuAnchor? = null,
    headerText: String? = null,
    headerTextAlign: TextAlign = TextAlign.Center,
    themeTint: Color = style.themeTint,
    onSpotlightDiagnostic: ((SpotlightDiagnostic) -> Unit)? = null
) {
    // The style is copied only when the tint actually differs, so the caller's instance is kept
    // when no override is given.
    val effectiveStyle = if (themeTint == style.themeTint) style else style.copy(themeTint = themeTint)
    // Color.Unspecified or a tint with alpha 0f both give false here.
    val glassRendererReady = effectiveStyle.themeTint != Color.Unspecified && effectiveStyle.themeTint.alpha > 0f
    CompositionLocalProvider(
        LocalCouiMenuStyle provides effectiveStyle,
        LocalCouiMenuDiagnostic provides onSpotlightDiagnostic
    ) {
        // Arguments are positional, so their order must match CouiMenuContent's parameter list.
        CouiMenuContent(
            expanded, onDismissRequest, items, onItemClick,
            modifier, offset, properties, anchor, headerText, headerTextAlign,
            glassRendererReady
        )
    }
}
