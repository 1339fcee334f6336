/*
 * Lays out a main content area with a side pane that slides in from the start edge, driven by the
 * progress and open flag of a SidePaneState. The composable passes four slots (content, mask,
 * pane, toggle button) to one multi-content Layout, whose measure policy reads state.progress on
 * every pass to shift the pane and mask and, unless cover style is on, the content. Taps on the
 * mask and clicks on the toggle launch the state's suspend open/close calls in a remembered
 * coroutine scope. When SidePaneLayoutDefaults.isSplitMode reports split mode, the content is
 * narrowed instead of covered.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.sidebar
import io.github.dortalor.coui.kmp.theme.COUITheme

import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 创建并记住一个具备状态保存能力的 [SidePaneState]。
 *
 * Create and remember a saveable [SidePaneState].
 */
@Composable
fun rememberSidePaneState(initialOpen: Boolean = true): SidePaneState {
    // The saver lets the state be restored after recreation; initialOpen is used only when nothing
    // was saved.
    return rememberSaveable(saver = SidePaneState.saver) {
        SidePaneState(initialOpen)
    }
}

/**
 * Side Pane (侧边栏) 布局组件。
 *
 * 根据 [SidePaneState] 的进度展开或收起侧边面板。
 * 非分屏模式下侧边栏以浮层覆盖在内容上方，支持随进度变化的遮罩和自定义宽度。
 *
 * @param pane 被展开/收起的侧边面板 (Slot)。
 * @param modifier 作用于该布局的修饰符。
 * @param state 控制开合和进度的状态。
 * @param coverStyle 是否始终以浮层方式覆盖在内容上方，而不挤压内容区域；开启时显示遮罩。
 * @param alwaysShowMask 面板展开时是否始终显示遮罩并拦截内容区域的点击，此时点击遮罩不会收起面板。
 * @param touchContentEnabled 当 [coverStyle] 开启时，点击遮罩是否收起侧边栏。
 * @param showToggleIcon 是否显示切换侧边栏的按钮。
 * @param paneWidth 侧边栏宽度，不会超过布局宽度。
 * @param maskColor 遮罩颜色。
 * @param toggleIconColor 切换按钮图标的颜色。
 * @param content 主体区域的内容 (Slot)。
 */
@Composable
fun SidePaneLayout(
    pane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    state: SidePaneState = rememberSidePaneState(false),
    coverStyle: Boolean = false,
    alwaysShowMask: Boolean = false,
    touchContentEnabled: Boolean = true,
    showToggleIcon: Boolean = true,
    paneWidth: Dp = SidePaneLayoutDefaults.paneWidth,
    maskColor: Color = SidePaneLayoutDefaults.maskColor,
    toggleIconColor: Color = COUITheme.colorScheme.labelPrimary,
    content: @Composable () -> Unit
) {
    val sidePaneScope = rememberCoroutineScope()
    val localDensity = LocalDensity.current
    // The window height in dp is used only for the split-mode decision, and it is also a key of
    // the remembered measure policy.
    val windowHeight = with(localDensity) { LocalWindowInfo.current.containerSize.height.toDp() }

    // Because && binds tighter than ||, the tap handler exists only while the pane is open and
    // either alwaysShowMask is set, or coverStyle and touchContentEnabled are both set. With
    // coverStyle on and touchContentEnabled off, the mask box has no pointer input, so taps are
    // not consumed by it.
    val maskModifier = if (state.isOpen && (alwaysShowMask || coverStyle && touchContentEnabled)) {
        Modifier.pointerInput(alwaysShowMask, state) {
            awaitEachGesture {
                // Passing requireUnconsumed = false and then consuming the down means the mask
                // takes the press even if another handler already consumed it.
                awaitFirstDown(requireUnconsumed = false).consume()
                // When alwaysShowMask is set, the press is swallowed but the pane stays open.
                if (!alwaysShowMask) {
                    sidePaneScope.launch { state.close() }
                }
            }
        }
    } else {
        Modifier
    }
    val showMask = coverStyle || alwaysShowMask

    Layout(
        contents = listOf(
            content,
            {
                // 遮罩层
                Box(
                    Modifier
                        .then(maskModifier)
                        .drawBehind {
                            // Progress is read in the draw phase, so the mask fades as it changes.
                            // For example, a mask alpha of 0.4 at progress 0.5 draws at 0.2, and
                            // nothing is drawn at progress 0.
                            val progress = state.progress
                            if (showMask && progress > 0f) {
                                drawRect(
                                    color = maskColor.copy(
                                        alpha = maskColor.alpha * progress
                                    )
                                )
                            }
                        }
                )
            },
            pane,
            {
                if (showToggleIcon) {
                    IconButton(
                        onClick = {
                            sidePaneScope.launch {
                                // close() runs only when open() returns false.
                                if (!state.open())
                                    state.close()
                            }
                        },
                        showBackground = false,
                        cornerRadius = SidePaneLayoutDefaults.toggleIconSize / 2,
                        minWidth = SidePaneLayoutDefaults.toggleIconSize,
                        minHeight = SidePaneLayoutDefaults.toggleIconSize
                    ) {
                        Icon(
                            COUIIcons.Basic.sidebar,
                            contentDescription = "Shrink and expand button",
                            modifier = Modifier.size(SidePaneLayoutDefaults.toggleIconGlyphSize),
                            tint = toggleIconColor
                        )
                    }
                }
            }
        ),
        modifier = modifier.clipToBounds(),
        measurePolicy = remember(state, paneWidth, windowHeight, coverStyle) {
            // maskColor and the other slot parameters are not keys here because the policy never
            // reads them. Progress is read inside measure, so the policy is not rebuilt when
            // progress changes.
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints
                ): MeasureResult {
                    // The four lists follow the order of the contents list above.
                    val (contentM, maskM, paneM, toggleM) = measurables
                    // An unbounded width falls back to minWidth.
                    val containerWidth =
                        if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                    val progress = state.progress
                    // The pane is never wider than the container.
                    val paneWidthPx = paneWidth.roundToPx()
                        .coerceAtMost(containerWidth)
                    val splitMode = SidePaneLayoutDefaults.isSplitMode(containerWidth.toDp(), windowHeight)
                    val resolveHeight = { measuredHeight: Int ->
                        if (constraints.hasBoundedHeight) constraints.maxHeight else measuredHeight
                    }
                    // With a bounded height, every child is forced to exactly the full height.
                    // Otherwise children measure without limits and the tallest of content and
                    // pane sets the height.
                    val childConstraints = if (constraints.hasBoundedHeight) {
                        Constraints(minHeight = constraints.maxHeight, maxHeight = constraints.maxHeight)
                    } else {
                        Constraints()
                    }
                    // This is the pane's visible width. For example, 300 px at progress 0.5 gives
                    // 150.
                    val maskOffsetX = (paneWidthPx * progress).roundToInt()
                    // 分屏模式下内容区域让出侧边栏所占宽度
                    val contentWidth =
                        if (!coverStyle && splitMode) containerWidth - maskOffsetX else containerWidth
                    // In cover style the content stays put and the pane overlays it.
                    val contentOffsetX = if (coverStyle) 0 else maskOffsetX

                    val contentPlaceables = contentM.map {
                        it.measure(childConstraints.copy(minWidth = contentWidth, maxWidth = contentWidth))
                    }
                    val panePlaceables = paneM.map {
                        it.measure(childConstraints.copy(minWidth = paneWidthPx, maxWidth = paneWidthPx))
                    }
                    val height = resolveHeight(
                        max(
                            contentPlaceables.maxOfOrNull { it.height } ?: 0,
                            panePlaceables.maxOfOrNull { it.height } ?: 0
                        )
                    )
                    val maskPlaceables = maskM.map {
                        // The mask fills only the area to the end side of the pane's edge, so it
                        // never sits under the pane.
                        it.measure(Constraints.fixed(containerWidth - maskOffsetX, height))
                    }
                    val togglePlaceables = toggleM.map {
                        it.measure(Constraints())
                    }

                    return layout(
                        width = containerWidth,
                        height = height
                    ) {
                        // Placement order sets the drawing and hit order: content at the bottom,
                        // then mask, then pane, then toggle on top.
                        contentPlaceables.forEach { it.placeRelative(contentOffsetX, 0) }
                        maskPlaceables.forEach { it.placeRelative(maskOffsetX, 0) }
                        // The pane's end edge sits at maskOffsetX. At progress 0 it lies entirely
                        // at negative x and is hidden by clipToBounds.
                        panePlaceables.forEach { it.placeRelative(maskOffsetX - paneWidthPx, 0) }
                        // The toggle keeps a fixed position at its margins, whatever the progress.
                        togglePlaceables.forEach {
                            it.placeRelative(
                                SidePaneLayoutDefaults.toggleIconMarginStart.roundToPx(),
                                SidePaneLayoutDefaults.toggleIconMarginTop.roundToPx()
                            )
                        }
                    }
                }
            }
        }
    )
}
