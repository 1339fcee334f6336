/*
 * Lays out a floating toolbar centred at the bottom of the window. The width left after margins
 * and edge insets decides how many items appear as buttons, and the rest go into a three-dot
 * overflow button that opens a menu. FloatingToolbar wraps each shown item in a remembered
 * ToolbarAction keyed by its value and adds OverflowKey when needed. It passes this entry list as
 * a ToolbarGroup to the toolbar animation, resubmitting it after every composition through
 * SideEffect. Drawing follows the animation batch's order, so entries no longer in the group can
 * still be drawn. toolbarDirectCount and toolbarMarginDp are pure helpers that hold the width
 * split and margin rules.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.R
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.menu.CouiMenuAnchor
import com.ralbevio.coui.menu.CouiMenuDefaults
import com.ralbevio.coui.menu.CouiMenuItem
import com.ralbevio.coui.menu.Menu
import com.ralbevio.coui.menu.ProvideCouiMenuBackdrop
import com.ralbevio.coui.menu.rememberCouiWindowBackdrop
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme

/**
 * COUI 悬浮操作栏。
 *
 * 单行居中显示在窗口底部；项目放不下时由右侧三点 overflow 按钮弹出菜单承载其余项目。
 *
 * @param modifier 作用于外层容器。
 * @param items 工具栏项目序列，value 必须唯一。按可用宽度截断显示，超出部分进入 overflow 菜单。
 * @param onItemClick 主按钮或 overflow 菜单项点击回调。
 * @param visible 是否显示。
 * @param backdrop 页面背景源；缺省取 [LocalCouiBackdrop]，两者都没有时抛错。
 * @param renderer 折射效果渲染器，默认 [CouiFloatingRenderer.standalone]。
 * @param dark 是否深色，默认按当前 COUI 主题判定。
 * @param style 操作栏样式。
 * @param themeTint 主题色调；材质带模糊且与材质色调不同时覆盖材质色调。
 */
@Composable
fun <T : Any> FloatingToolbar(
    modifier: Modifier = Modifier,
    items: List<CouiFloatingToolbarItem<T>>,
    onItemClick: (T) -> Unit,
    visible: Boolean = true,
    backdrop: CouiBackdrop = LocalCouiBackdrop.current ?: error("悬浮操作栏需要页面背景源"),
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    dark: Boolean = CouiTheme.isDark,
    style: CouiFloatingToolbarStyle = CouiFloatingToolbarDefaults.style(dark),
    themeTint: Color = style.material.themeTint,
) {
    // Values serve as composition keys and action identities, so a duplicate would merge two
    // buttons' state; the check throws IllegalArgumentException instead.
    require(items.map { it.value }.toSet().size == items.size) { "悬浮操作栏的 value 必须唯一" }
    // 只有带模糊的材质才用传入的色调覆盖材质色调。
    val effectStyle = if (style.material.blurRadius > 0f && themeTint != style.material.themeTint) {
        style.copy(material = style.material.copy(themeTint = themeTint))
    } else {
        style
    }
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerDpSize
    // 底部已有可点击的系统栏时不再额外留白。
    val bottomGap = if (WindowInsets.tappableElement.getBottom(density) > 0) 0.dp else 8.dp
    // The bottom padding is 16dp plus 8dp more, and the extra 8dp applies only when no tappable
    // system bar occupies the bottom inset.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.tappableElement.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            )
            .padding(top = 16.dp, bottom = 16.dp + bottomGap),
        contentAlignment = Alignment.Center,
    ) {
        // 纯几何拆分：项目够装得下就直接放，装不下才预留 overflow 槽。
        val margin = with(density) {
            // The margin is chosen from the window size in dp and then converted to px; a
            // 400x800dp window gives 16dp, which is 48px at density 3.
            toolbarMarginDp(windowSize.width.value, windowSize.height.value).dp.roundToPx()
        }
        // A lone item gets no edge inset, and this is the same more-than-one-item condition that
        // is passed to ToolbarGroup below.
        val edgeInset = if (items.size > 1) {
            with(density) { CouiFloatingToolbarDefaults.edgeInset.roundToPx() }
        } else {
            0
        }
        // For a single item at density 3 in a narrow window, a 1080px maxWidth leaves 1080 - (0 +
        // 48) * 2 = 984px.
        val availableWidth = constraints.maxWidth - (edgeInset + margin) * 2
        val itemPx = with(density) { CouiFloatingToolbarDefaults.itemSize.roundToPx() }
        val gapPx = with(density) { CouiFloatingToolbarDefaults.itemSpacing.roundToPx() }
        val directCount = toolbarDirectCount(
            items.size, availableWidth,
            itemPx, gapPx,
        )
        // Remembered actions call through this state, so a new onItemClick takes effect without
        // recreating them.
        val currentOnItemClick by rememberUpdatedState(onItemClick)
        // buildList 签名不是 @Composable，所以每个按钮的引用稳定性先在调用点记。
        val actions = items.take(directCount).map { item ->
            key(item.value) {
                // The state is refreshed on each composition, so the remembered action always
                // reads the latest label, icon and enabled flag for this value.
                val current = rememberUpdatedState(item)
                // The ToolbarAction instance is the entry identity: it survives recomposition and
                // reordering because of key(item.value), which keeps the same entry across
                // recompositions.
                remember { ToolbarAction(current) { currentOnItemClick(current.value.value) } }
            }
        }
        // These are all items past directCount; the list is empty when everything fits.
        val overflowItems = items.drop(directCount)
        val entries: List<Any> = buildList {
            addAll(actions)
            // The overflow entry always goes last, after every direct action.
            if (overflowItems.isNotEmpty()) add(OverflowKey)
        }
        val group = ToolbarGroup(entries, items.size > 1)
        val animation = rememberToolbarAnimation(group)
        val batch = animation.batch
        // The lambda is recreated only when animation or group changes; SideEffect runs it after
        // the composition commits, so the animation gets the group that was actually composed.
        val submit = remember(animation, group) {
            fun() { animation.submit(group) }
        }
        SideEffect(submit)
        ToolbarSurface(
            Modifier.fillMaxWidth(),
            visible,
            backdrop,
            renderer,
            effectStyle,
            animation,
            batch,
        ) {
            // 按条目身份分组，增删重排时状态跟随条目。
            for (id in batch.order) key(id) {
                // An entry still listed in batch.order but gone from the target or the current
                // group is drawn inactive, and so is every entry when the toolbar is hidden.
                val active = visible && id in batch.target && id in group.ids
                when (id) {
                is ToolbarAction -> {
                    // This reads the item through the remembered state rather than the captured
                    // list, so edits reach the button.
                    val item = id.item.value
                    ToolbarButton(
                        Modifier.toolbarItem(id),
                        id.onClick,
                        item.enabled,
                        active,
                    ) {
                        // Disabled items always use the theme content colour; enabled ones use
                        // iconTint when it is set.
                        CouiIcon(
                            Modifier.size(CouiFloatingToolbarDefaults.iconSize),
                            item.icon,
                            item.label,
                            if (item.enabled) {
                                item.iconTint ?: CouiTheme.contentColor
                            } else {
                                CouiTheme.contentColor
                            },
                        )
                    }
                }
                else -> ToolbarOverflowButton(
                    items = overflowItems,
                    active = active,
                    margin = margin,
                    backdrop = backdrop,
                    themeTint = themeTint,
                    onItemClick = onItemClick,
                )
            }
            }
        }
    }
}

/**
 * 三点 overflow 按钮：点击后以 COUI 菜单（[Menu]）列出 [items]。
 */
@Composable
private fun <T : Any> ToolbarOverflowButton(
    items: List<CouiFloatingToolbarItem<T>>,
    active: Boolean,
    margin: Int,
    backdrop: CouiBackdrop,
    themeTint: Color,
    onItemClick: (T) -> Unit,
) {
    // The expanded state lives with this button, so it resets if the overflow entry leaves the
    // composition.
    val expanded = remember { mutableStateOf(false) }
    // 只保留最后一份非空的项目快照，项目被移走时菜单仍有内容可显示。
    val itemsState = remember { mutableStateOf(items) }
    // The snapshot is updated on every composition that has items; an empty list leaves the last
    // non-empty one in place.
    if (items.isNotEmpty()) itemsState.value = items
    val more = stringResource(R.string.coui_toolbar_more)
    // A click only sets expanded; the Menu below reads it together with active.
    ToolbarButton(
        Modifier.toolbarItem(OverflowKey),
        remember { { expanded.value = true } },
        true,
        active,
    ) {
        val color = CouiTheme.contentColor
        Canvas(
            Modifier
                .size(CouiFloatingToolbarDefaults.iconSize)
                .semantics { contentDescription = more },
        ) {
            // 按 24 单位的画布绘制三个横排圆点。
            val unit = size.width / 24f
            // For a 24dp icon, unit is 1, which gives dots centred at x = 4.875, 12 and 19.125 on
            // y = 12, each with radius 1.75.
            repeat(3) { index ->
                drawCircle(
                    color = color,
                    radius = unit * 1.75f,
                    center = Offset((index * 7.125f + 4.875f) * unit, 12f * unit),
                )
            }
        }
        val view = LocalView.current
        // The anchor is rebuilt only when the view or the margin changes.
        val anchor = remember(view, margin) { CouiMenuAnchor(view, margin) }
        // The window backdrop is preferred, and the page backdrop is used only when none is
        // available.
        ProvideCouiMenuBackdrop(rememberCouiWindowBackdrop() ?: backdrop) {
            // Gating on active keeps the menu hidden at once, before the hide effect below clears
            // expanded.
            Menu(
                expanded = expanded.value && active,
                style = CouiMenuDefaults.style(LocalCouiFloatingToolbarStyle.current.dark),
                items = itemsState.value.map { item ->
                    CouiMenuItem(
                        value = item.value,
                        text = item.label,
                        icon = item.icon,
                        enabled = item.enabled,
                        iconTint = item.iconTint,
                    )
                },
                onDismissRequest = remember { { expanded.value = false } },
                onItemClick = remember(onItemClick) {
                    { item: CouiMenuItem<T> ->
                        expanded.value = false
                        // The menu is closed before the caller's callback runs.
                        onItemClick(item.value)
                    }
                },
                anchor = anchor,
                themeTint = themeTint,
            )
        }
    }
    // 按钮不再处于活动状态时收起已展开的菜单。
    if (!active && expanded.value) {
        // The reset is deferred to SideEffect so that state is not written during composition.
        val hide = remember { { expanded.value = false } }
        SideEffect(hide)
    }
}

/**
 * 计算可直接显示的项目数；未显示全部项目时，剩余宽度还需容纳一个 overflow 按钮。
 */
fun toolbarDirectCount(count: Int, available: Int, itemWidth: Int, gap: Int): Int {
    // Example: count 10, available 500, item 48 and gap 8 leave 452, 396, 340, 284, 228 and 172px
    // after each fit, and index 6 then returns 6 buttons plus overflow.
    var remaining = available
    for (index in 0 until count) {
        // The first item needs no leading gap.
        val needed = (if (index == 0) 0 else gap) + itemWidth
        if (index == count - 1) {
            // Only the last item skips the overflow reservation; count 1 with 40px available
            // returns 0, so the single item goes to overflow.
            return if (needed <= remaining) count else index
        }
        // 未全部放下时最多直接显示 6 个，其余进入 overflow。
        if (index >= 6 || needed + gap + itemWidth > remaining) {
            // Example: count 3 and available 150 with 48/8 leave 102 after the first item, and 56
            // + 8 + 48 = 112 > 102 returns 1.
            return index
        }
        remaining -= needed
    }
    // This is reached only when count is 0 or less, and it returns count unchanged.
    return count
}

/** 按窗口尺寸（dp）选择操作栏的水平边距（dp）。 */
fun toolbarMarginDp(width: Float, height: Float): Int {
    // Any window narrower than 600dp, such as 411x891, gets 16.
    if (width < 600f) {
        return 16
    }
    // Examples: 700x1000 gives 24, and so does 1200x400 because its height is under 480.
    if (width < 840f || height < 480f) {
        return 24
    }
    // A tall portrait window such as 900x1000 stays at 24; a 1280x800 window falls through to 40.
    if (height >= 900f && height > width && width < 960f) {
        return 24
    }
    return 40
}
