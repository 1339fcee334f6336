/*
 * Lays out a full-screen page from a content area, a top bar, a bottom bar and an optional
 * floating action button, using one SubcomposeLayout. The bars are measured first, and their
 * heights, or the remaining top and bottom insets when a bar is empty, become the padding that the
 * content and the FAB box receive. Horizontal insets are padded on the layout itself, and those
 * side strips are painted in the container color. One backdrop object is attached to the content
 * background and provided to the bars and the FAB.
 */
package com.ralbevio.coui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.MutableWindowInsets
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.ProvideCouiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.theme.CouiTheme

/**
 * Container color provided to the top bar; Unspecified when the scaffold's container color is not opaque.
 */
public val LocalScaffoldTopBarContainerColor: ProvidableCompositionLocal<Color> =
    compositionLocalOf { Color.Unspecified }

/**
 * 页面根容器，负责把内容区、顶部栏、底部栏以及 insets 组织到同一套布局里。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
public fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = CouiTheme.colorScheme.background,
    windowInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    floatingActionButton: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    val backdrop = rememberCouiBackdrop()
    // Keyed on windowInsets so that a new insets argument starts from a fresh value, which the
    // consumed-insets callback then narrows.
    val insets = remember(windowInsets) { MutableWindowInsets(windowInsets) }
    // The same object is read by the content and the FAB box, and its value is reassigned on every
    // measure pass.
    val padding = remember { ScaffoldPadding() }

    val backgroundContent = @Composable {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .couiBackdrop(backdrop)
                .background(containerColor),
            contentAlignment = Alignment.TopStart,
        ) {
            content(padding)
        }
    }

    SubcomposeLayout(
        modifier = modifier
            .onConsumedWindowInsetsChanged {
                // Subtracts the insets that ancestors have already consumed, so that later reads
                // only see what is still unhandled.
                insets.insets = windowInsets.exclude(it)
            }
            .drawBehind {
                // Clamped so that the two strips never exceed the width: with width 100, left 30
                // and right 90, the right strip becomes min(90, 70) = 70.
                val leftInset = minOf(
                    insets.getLeft(this, layoutDirection).toFloat(),
                    size.width,
                )
                val rightInset = minOf(
                    insets.getRight(this, layoutDirection).toFloat(),
                    size.width - leftInset,
                )
                drawRect(
                    color = containerColor,
                    topLeft = Offset.Zero,
                    size = Size(leftInset, size.height),
                )
                drawRect(
                    color = containerColor,
                    topLeft = Offset(size.width - rightInset, 0f),
                    size = Size(rightInset, size.height),
                )
            }
            .windowInsetsPadding(windowInsets.only(WindowInsetsSides.Horizontal)),
    ) { constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Full-size placement and the bottom-bar offset both need finite maxWidth and maxHeight.
        require(constraints.hasBoundedWidth && constraints.hasBoundedHeight) {
            "Scaffold 需要有界的宽度和高度"
        }

        // Children may be smaller than the scaffold, but they never exceed its bounds.
        val looseConstraints = constraints.copy(
            minWidth = 0,
            minHeight = 0,
        )

        val topBarPlaceables = subcompose(ScaffoldSlot.TopBar) {
            // Only a fully opaque color is passed down; an alpha of 0.5 gives Unspecified.
            val topBarColor = containerColor.takeIf { it.alpha == 1f } ?: Color.Unspecified
            CompositionLocalProvider(
                LocalScaffoldTopBarContainerColor provides topBarColor,
            ) {
                ProvideCouiBackdrop(backdrop) {
                    topBar()
                }
            }
        }.map {
            it.measure(looseConstraints)
        }

        val bottomBarPlaceables = subcompose(ScaffoldSlot.BottomBar) {
            ProvideCouiBackdrop(backdrop) {
                bottomBar()
            }
        }.map {
            it.measure(looseConstraints)
        }

        // An empty slot has no placeables, so its height falls back to 0.
        val topBarHeight = topBarPlaceables.maxOfOrNull { it.height } ?: 0
        val bottomBarHeight = bottomBarPlaceables.maxOfOrNull { it.height } ?: 0

        // The padding must be set before the content is subcomposed, because the content reads it
        // during that composition. For example, if the top bar is empty and the top inset is 48px,
        // the top padding becomes 48px converted to dp.
        padding.value = PaddingValues(
            top = (if (topBarHeight > 0) topBarHeight else insets.getTop(this)).toDp(),
            bottom = (if (bottomBarHeight > 0) bottomBarHeight else insets.getBottom(this)).toDp(),
        )

        val contentPlaceables = subcompose(ScaffoldSlot.Content, backgroundContent).map {
            it.measure(looseConstraints)
        }

        val fabPlaceables = subcompose(ScaffoldSlot.FloatingAction) {
            // When there is no FAB, the slot composes nothing and produces no placeables.
            val fab = floatingActionButton ?: return@subcompose
            ProvideCouiBackdrop(backdrop) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .consumeWindowInsets(padding),
                    contentAlignment = Alignment.TopStart,
                    content = fab,
                )
            }
        }.map {
            it.measure(looseConstraints)
        }

        // Placement order sets the stacking: the content is at the bottom, the bars sit above it
        // and the FAB is on top.
        layout(width, height) {
            contentPlaceables.forEach {
                it.placeRelative(0, 0)
            }
            topBarPlaceables.forEach {
                it.placeRelative(0, 0)
            }
            bottomBarPlaceables.forEach {
                // Every bottom-bar placeable shares the y position of the tallest one, so shorter
                // placeables sit above the bottom edge.
                it.placeRelative(0, height - bottomBarHeight)
            }
            fabPlaceables.forEach {
                it.placeRelative(0, 0)
            }
        }
    }
}
