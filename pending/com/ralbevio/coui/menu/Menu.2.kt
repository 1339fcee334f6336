/*
 * Renders a vertical menu list, an optional header above rows with optional dividers, and works
 * out the pixel geometry of each row. That geometry goes one of two ways: to a CouiMenuPanel
 * through its setters, or, when no panel is given and the menu is expanded, to
 * couiMenuPointerInput, which handles gestures on the list itself. Press state lives in the shared
 * CouiMenuSelection. Rows read it to place the pressed indicator, and clicks write it back by
 * clearing pressedIndex.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private val CouiMenuItemHeight = 40.dp
private val CouiMenuContentVerticalPadding = 8.dp
/**
 * The thickness plus the gap on both sides, less the row's own state inset on each side, so
 * dividers and row insets together fill the intended space.
 */
private val CouiMenuDividerHeight =
    CouiMenuDividerThickness + (CouiMenuDividerGap - CouiMenuItemStateVerticalInset) * 2

@Composable
fun <T> CouiMenuList(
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
    panel?.setItems(items)
    panel?.setItemTops(itemTops)
    panel?.setHeaderHeight(resolvedHeaderHeightPx)
    panel?.setItemHeight(itemHeightPx)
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
            .onGloballyPositioned { coordinates -> panel?.setContentCoordinates(coordinates) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!headerText.isNullOrEmpty()) {
            CouiMenuHeader(
                text = headerText,
                align = headerTextAlign,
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
                    targetY = pressedIndicatorTargetY,
                    visible = pressedIndex.value != null,
                    progress = pressedIndicatorProgress,
                    pressHandoff = pressHandoff,
                    onDisappeared = {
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
                        isPressed = isPressed,
                        isSelected = isSelected,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}
