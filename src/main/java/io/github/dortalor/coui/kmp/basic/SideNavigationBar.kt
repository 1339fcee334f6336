/*
 * Lays out a main page, a scrim, a drawer panel and a divider as four slots of one custom layout,
 * and slides the drawer in from the start edge by the state's progress. The layout size decides a
 * drawer mode: a size-change callback stores that mode, and an effect passes it to the state along
 * with the current edit flag. Measurement works out the mode again from the constraints. In docked
 * mode the page is narrowed and pushed aside by the drawer offset; otherwise the drawer lies over
 * it. The scrim slot tints the area the drawer leaves uncovered and, depending on mode, either
 * blocks touches or closes an open drawer.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The saver lets the open or closed value survive recreation, so initialOpen only applies when
 * nothing was saved.
 */
@Composable
fun rememberSideNavigationBarState(initialOpen: Boolean = false): SideNavigationBarState =
    rememberSaveable(
        saver = SideNavigationBarState.saver
    ) {
        SideNavigationBarState(initialValue = initialOpen)
    }

/**
 * A layout companion for wide-screen navigation: keeps the main content and a custom drawer in one tree.
 * In docked mode the main content shifts aside to make room for the drawer.
 *
 * [parentChildHierarchy] is taken into account when choosing the drawer mode, so drill-in flows can keep
 * their parent / child context.
 *
 * While docked and in [editMode], a mask (if [editModeMask] is set) covers the main content and touches
 * on it are consumed.
 *
 * @param drawerContent The drawer panel.
 * @param content The main page.
 */
@Composable
fun SideNavigationBar(
    drawerContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    state: SideNavigationBarState = rememberSideNavigationBarState(),
    parentChildHierarchy: Boolean = false,
    editMode: Boolean = false,
    editModeMask: Boolean = true,
    drawerColor: Color = COUITheme.colorScheme.backgroundWithCard,
    maskColor: Color = SideNavigationBarDefaults.maskColor,
    dividerColor: Color = DividerDefaults.dividerColor,
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val containerSize = LocalWindowInfo.current.containerSize
    // Held as updated state so the effect below always reads the latest flag without restarting
    // each time edit mode toggles.
    val editModeState = rememberUpdatedState(editMode)
    // Stays null until the first size callback, so no mode is applied before the layout has a
    // size.
    val layoutMode = remember { mutableStateOf<SideNavigationBarMode?>(null) }
    // Runs again only when the computed mode or the state object changes.
    LaunchedEffect(layoutMode.value, state) {
        val currentMode = layoutMode.value ?: return@LaunchedEffect
        state.applyMode(
            mode = currentMode,
            editMode = editModeState.value,
        )
    }
    val isDocked = state.mode == SideNavigationBarMode.Docked
    // Animates over 300 ms toward 1 only while docked with both edit mode and mask on, and toward
    // 0 in every other case.
    val maskAlpha by animateFloatAsState(
        targetValue = if (editMode && editModeMask) {
            if (isDocked) 1f else 0f
        } else {
            0f
        },
        animationSpec = tween(
            durationMillis = 300, easing = FastOutSlowInEasing
        ),
        label = "SideNavigationBarEditMask"
    )
    // When docked, touches are blocked only in edit mode; when not docked, they are caught
    // whenever the drawer is open.
    val maskInteractionModifier = if (
        if (isDocked) editMode else state.isOpen()
    ) {
        // The keys restart the gesture loop when docking or edit mode changes, so the flags
        // captured inside stay current.
        Modifier.pointerInput(isDocked, editMode, state) {
            awaitEachGesture {
                // requireUnconsumed = false also catches presses a child already consumed, and
                // consuming this one stops the page underneath from reacting.
                awaitFirstDown(requireUnconsumed = false).consume()
                // A tap on the scrim of an open overlay drawer closes it outside edit mode; docked
                // layouts only block the tap.
                if (!isDocked && !editMode) {
                    scope.launch {
                        state.close()
                    }
                }
            }
        }
    } else {
        Modifier
    }
    // The policy is rebuilt only when these keys change, while progress is read fresh in every
    // measure pass.
    val measurePolicy = remember(containerSize, parentChildHierarchy, state) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints
            ): MeasureResult {
                // The indices follow the order of the contents list given to Layout below.
                val contentMeasurablesList = measurables[0]
                val scrimMeasurablesList = measurables[1]
                val drawerMeasurablesList = measurables[2]
                val dividerMeasurablesList = measurables[3]
                // An unbounded width falls back to the minimum width, and an unbounded height
                // falls back to the window container height.
                val maxWidth = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    constraints.minWidth
                }
                val maxHeight = if (constraints.hasBoundedHeight) {
                    constraints.maxHeight
                } else {
                    containerSize.height
                }
                val widthDp = maxWidth.toDp()
                val heightDp = maxHeight.toDp()
                val drawerMode = SideNavigationBarDefaults.drawerMode(
                    width = widthDp,
                    height = heightDp,
                    isParentAndChildHierarchy = parentChildHierarchy,
                )
                val drawerWidth = SideNavigationBarDefaults.drawerWidth(
                    width = widthDp,
                    height = heightDp,
                    mode = drawerMode,
                )
                // Capped so the drawer is never wider than the layout.
                val drawerWidthPx = drawerWidth.roundToPx().coerceAtMost(maxWidth)
                // Progress scales the drawer width: for example, a 300 px drawer at progress 0.4
                // gives an offset of 120 px.
                val drawerOffset = (drawerWidthPx * state.progress).roundToInt()
                // Only docked mode pushes the page aside; in overlay mode the page keeps its full
                // width under the drawer.
                val contentOffset = if (drawerMode == SideNavigationBarMode.Docked) {
                    drawerOffset
                } else {
                    0
                }
                val availableContentWidth = maxWidth - contentOffset

                val contentPlaceables = contentMeasurablesList.map {
                    it.measure(
                        Constraints.fixed(availableContentWidth, maxHeight)
                    )
                }
                // The scrim covers only the part the drawer does not, for example 1000 - 120 = 880
                // px with the numbers above.
                val scrimPlaceables = scrimMeasurablesList.map {
                    it.measure(
                        Constraints.fixed(maxWidth - drawerOffset, maxHeight)
                    )
                }
                val drawerPlaceables = drawerMeasurablesList.map {
                    it.measure(Constraints.fixed(drawerWidthPx, maxHeight))
                }
                // Never thinner than 1 px, so the divider stays visible when its dp thickness
                // rounds down to zero.
                val dividerWidthPx = maxOf(1, SideNavigationBarDefaults.dividerThickness.roundToPx())
                val dividerPlaceables = dividerMeasurablesList.map {
                    it.measure(Constraints.fixed(dividerWidthPx, maxHeight))
                }
                return layout(maxWidth, maxHeight) {
                    contentPlaceables.forEach { it.placeRelative(x = contentOffset, y = 0) }
                    scrimPlaceables.forEach { it.placeRelative(x = drawerOffset, y = 0) }
                    // The drawer starts fully past the start edge (x = -drawerWidthPx at offset 0)
                    // and reaches x = 0 when the offset equals its width; placeRelative mirrors
                    // this in right-to-left layouts.
                    drawerPlaceables.forEach {
                        it.placeRelative(x = drawerOffset - drawerWidthPx, y = 0)
                    }
                    // The divider sits at the drawer's trailing edge and is placed only while part
                    // of the drawer is showing.
                    if (drawerOffset > 0) {
                        dividerPlaceables.forEach {
                            it.placeRelative(x = drawerOffset, y = 0)
                        }
                    }
                }
            }
        }
    }
    Layout(
        contents = listOf(
            // 0
            content,
            // 1
            {
                Box(
                    modifier = Modifier
                        .then(maskInteractionModifier)
                        .drawBehind {
                            // Docked mode uses the animated edit mask, while overlay mode fades
                            // the scrim in step with the drawer's progress.
                            val alpha = if (state.mode == SideNavigationBarMode.Docked) {
                                maskAlpha
                            } else {
                                state.progress
                            }
                            if (alpha > 0f) {
                                // Multiplying by the color's own alpha keeps its base transparency
                                // as the upper limit.
                                drawRect(
                                    color = maskColor.copy(alpha = maskColor.alpha * alpha)
                                )
                            }
                        }
                )
            },
            // 2
            {
                Box(
                    modifier = Modifier.background(
                        color = drawerColor
                    )
                ) {
                    drawerContent()
                }
            },
            // 3
            {
                Box(
                    modifier = Modifier.background(
                        color = dividerColor
                    )
                )
            },
        ),
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size ->
                layoutMode.value = with(density) {
                    // Applies the same mode rule as measurement, but to the final layout size, and
                    // the result feeds the effect above.
                    SideNavigationBarDefaults.drawerMode(
                        width = size.width.toDp(),
                        height = size.height.toDp(),
                        isParentAndChildHierarchy = parentChildHierarchy,
                    )
                }
            },
        measurePolicy = measurePolicy,
    )
}
