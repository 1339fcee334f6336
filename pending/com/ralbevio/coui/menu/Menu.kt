/*
 * Renders a COUI popup menu, either one level deep or delegated to a two-level variant, and lays
 * out its rows. CouiMenuContent checks the nesting depth and sends menus that have children to
 * CouiMenuWithSubMenu. Otherwise it builds selection state, open/close motion and an optional
 * backdrop material, and hosts CouiMenuList inside CouiMenuPopup. CouiMenuList draws an optional
 * header, then one row per item with a leading icon or mark slot, a title, an optional action view
 * and dividers. Both functions share one CouiMenuSelection: a pointer down writes pressedIndex, a
 * click goes through commitClick, and dismissing the menu clears pressedIndex.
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

/**
 * Alpha applied to the selectedContainer colour while a row counts as selected.
 */
private val CouiMenuSelectedContainerAlpha = 0.12f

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
private val CouiMenuItemStateHorizontalInset = 8.dp
private val CouiMenuItemStateVerticalInset = 1.5.dp
private val CouiMenuItemContentHorizontalPadding = 12.dp
private val CouiMenuItemContentVerticalPadding = 8.dp
private val CouiMenuItemIconSize = 20.dp
private val CouiMenuItemIconSpacing = 12.dp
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
                expanded = expanded,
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

/**
 * Lays out the header and rows inside a scrolling column. The optional parameters let the submenu
 * reuse it, replacing the selection lookup and the press handling and keeping the first divider.
 */
@Composable
private fun <T> CouiMenuList(
    itemModifier: Modifier = Modifier,
    items: List<CouiMenuItem<T>>,
    expanded: Boolean,
    onItemClick: (CouiMenuItem<T>) -> Unit,
    selection: CouiMenuSelection,
    scrollState: ScrollState,
    headerText: String?,
    headerTextAlign: TextAlign,
    // 二级菜单复用列表时传入的扩展参数。
    selectedValue: @Composable ((Int) -> Boolean)? = null,
    onTouchDown: ((Int, CouiMenuItem<T>) -> Unit)? = null,
    showDividersForHeaderlessFirstItem: Boolean = false,
) {
    // Text style taken from the menu style, with the colour replaced by the theme's item text
    // colour.
    val itemTextStyle = LocalCouiMenuStyle.current.textStyle.copy(color = LocalCouiMenuStyle.current.colors.text)
    // 无标题时展开状态下首项后不画分割线；二级菜单可显式恢复。
    val firstItemDividerIndex = if (headerText == null && !showDividersForHeaderlessFirstItem) 0 else -1
    // 12 + 8 = 20 dp, the same horizontal offset normal row text reaches through its two paddings.
    val headerPadding =
        CouiMenuItemContentHorizontalPadding + CouiMenuItemStateHorizontalInset
    val hasIcon = remember(items) { items.any { item -> item.icon != null } }
    // A slot is reserved when any item has an icon or a non-null selected value, so a list with
    // only checkable items still aligns.
    val hasLeadingPlaceholder =
        hasIcon || remember(items) { items.any { item -> item.selected != null } }
    // The scroll state comes from CouiMenuPopup. The width clamp matches the popup's 160–256 dp
    // range.
    Column(
        Modifier
            .padding(vertical = CouiMenuContentVerticalPadding)
            .widthIn(min = CouiMenuMinWidth, max = CouiMenuMaxWidth)
            .verticalScroll(scrollState),
    ) {
        if (headerText != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the box fill the row, so its contentAlignment decides where the
                // header text sits.
                Box(modifier = Modifier.weight(1f), contentAlignment = headerTextAlign.contentAlignment) {
                    Text(
                        text = headerText,
                        modifier = Modifier.padding(start = headerPadding, end = headerPadding, bottom = 4.dp, top = CouiMenuHeaderTopPadding),
                        style = itemTextStyle,
                    )
                }
            }
        }
        items.forEachIndexed { index, item ->
            val interactionSource =
                remember(index) {
                    // One hover-only source per index, passed to clickable below. Rows have no
                    // ripple indication.
                    CouiMenuHoverOnlyInteractionSource()
                }
            Row(
                modifier =
                    itemModifier
                        .heightIn(min = CouiMenuItemHeight)
                        .fillMaxWidth()
                        .pointerInput(index, item) {
                            // Observes only the first down of each gesture. requireUnconsumed =
                            // false sees it even if another handler consumed it, and nothing here
                            // consumes it, so the clickable further down still receives the tap.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                // A submenu caller takes over press handling. Otherwise the
                                // pressed row is recorded unless a long press is already active.
                                if (onTouchDown != null) {
                                    onTouchDown(index, item)
                                } else if (!selection.longPressActivated.value) {
                                    selection.pressedIndex.value = index
                                }
                            }
                        }.then(
                            if (item.isTitle || !item.isEnabled) {
                                // Titles and disabled items get no clickable, so they never call
                                // onItemClick. The pointerInput above still sets pressedIndex for
                                // them.
                                Modifier
                            } else {
                                // commitClick decides which item is reported and whether the click
                                // counts. onItemClick runs only when the committed result is
                                // enabled.
                                Modifier.clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    role = Role.Button,
                                    onClick = {
                                        val committed = selection.commitClick(index, item)
                                        if (committed.enabled) onItemClick(committed.item)
                                    },
                                    onClickLabel = item.title.takeIf { item.isTitle },
                                )
                            },
                        ).padding(
                            start = if (item.isTitle) headerPadding else 0.dp,
                            end = if (item.isTitle) headerPadding else 0.dp,
                        ).then(
                            if (selection.isSelected(index, item)) {
                                // The highlight is drawn after the title padding and before the
                                // state inset. A normal item's highlight therefore covers the
                                // whole row width. A title's highlight is inset 20 dp on each
                                // side, and its text sits at 20 + 8 + 4 = 32 dp.
                                Modifier.background(
                                    LocalCouiMenuStyle.current.colors.selectedContainer.copy(alpha = CouiMenuSelectedContainerAlpha),
                                    CouiStateShape,
                                )
                            } else {
                                Modifier
                            },
                        ).padding(
                            vertical = CouiMenuItemStateVerticalInset,
                            horizontal = CouiMenuItemStateHorizontalInset,
                        ).padding(
                            start =
                                CouiMenuItemContentHorizontalPadding -
                                    if (item.isTitle) CouiMenuItemStateHorizontalInset else 0.dp,
                            end =
                                CouiMenuItemContentHorizontalPadding -
                                    if (item.isTitle) CouiMenuItemStateHorizontalInset else 0.dp,
                            top = CouiMenuItemContentVerticalPadding - CouiMenuItemStateVerticalInset,
                            bottom =
                                CouiMenuItemContentVerticalPadding -
                                    CouiMenuItemStateVerticalInset,
                        ).semantics {
                            // Title rows are exposed to accessibility as headings.
                            if (item.isTitle) heading()
                        },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Copied to a local so the null check below smart-casts it.
                val leadingIcon = item.icon
                // 列表中任一项带图标或选中状态时，所有项都预留前置位，使文字对齐。
                if (hasLeadingPlaceholder) {
                    Box(
                        modifier = Modifier.size(CouiMenuItemIconSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The submenu's selectedValue wins when supplied. Otherwise the shared
                        // selection decides.
                        val leadingSelected =
                            selectedValue?.invoke(index) ?: selection.isSelected(index, item)
                        // The icon takes precedence: an item with both an icon and a selected
                        // state shows only the icon.
                        if (leadingIcon != null) {
                            Icon(
                                leadingIcon,
                                contentDescription = null,
                                modifier = Modifier.size(CouiMenuItemIconSize),
                                tint = leadingIcon.preferredTint ?: LocalContentColor.current,
                            )
                        } else if (leadingSelected) {
                            CouiSelectionMark(
                                modifier = Modifier.size(CouiMenuItemIconSize),
                            )
                        }
                    }
                    // For a normal row with the slot, the title starts at 20 + 20 + 12 = 52 dp.
                    Spacer(Modifier.width(CouiMenuItemIconSpacing))
                }
                // weight(1f) gives the title the remaining width, pushing any action view to the
                // end. Long titles are cut to one line with an ellipsis. An unspecified style
                // colour falls back to LocalContentColor.
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    style = itemTextStyle,
                    color = itemTextStyle.color.takeOrElse { LocalContentColor.current },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (item.actionView != null) {
                    Spacer(Modifier.width(CouiMenuItemIconSpacing))
                    // actionView 放在标题右侧。
                    Box(contentAlignment = Alignment.Center) {
                        // The action view's state depends only on whether the menu is expanded.
                        item.actionView.invoke(
                            if (expanded) {
                                CouiMenuItemInteractionState.focusableFlyoutExpanded
                            } else {
                                CouiMenuItemInteractionState.Default
                            },
                        )
                    }
                }
            }
            // Dividers go between rows, never after the last. With three items, no header and the
            // menu expanded, firstItemDividerIndex is 0, so only a divider after index 1 is drawn.
            // When collapsed, dividers follow indexes 0 and 1. A value of −1 never matches an
            // index.
            if (index != items.lastIndex && !(expanded && index == firstItemDividerIndex)) {
                HorizontalDivider(
                    Modifier.padding(horizontal = CouiMenuItemStateHorizontalInset),
                    thickness = CouiMenuDividerThickness,
                    color = LocalCouiMenuStyle.current.colors.divider,
                )
            }
        }
    }
}
