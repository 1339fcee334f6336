/*
 * Connects a SpringChainState to a LazyList or LazyGrid so that rows follow scrolling with a
 * spring delay. The remember functions build the state once for each list or grid state and
 * coroutine scope. Each gives it an anonymous SpringChainTarget that reads orientation, reverse
 * layout, last row index and viewport length from the current layoutInfo. Modifier.springChain
 * goes on the container and feeds press transitions and nested scroll into the state.
 * springChainItem goes on each item and turns that row's translation into a layer offset, so both
 * modifiers must get the same state.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * 为 [lazyListState] 创建并记住一个 [SpringChainState]。
 *
 * [remember] 以 [lazyListState] 和协程 scope 为 key;参数在每次重组后通过 [SideEffect] 同步到 state。
 */
@Composable
fun rememberSpringChainState(
    lazyListState: LazyListState,
    mainTension: Float = SpringChainDefaults.mainTension,
    mainFriction: Float = SpringChainDefaults.mainFriction,
    attachmentTension: Float = SpringChainDefaults.attachmentTension,
    attachmentFriction: Float = SpringChainDefaults.attachmentFriction,
    maxRows: Int = SpringChainDefaults.maxRows,
    transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator,
    accumulate: Boolean = true,
): SpringChainState {
    val scope = rememberCoroutineScope()
    val direction = LocalLayoutDirection.current
    // The key holds only the list state and scope, so changing tension or friction keeps the
    // running chain and reaches it through configure instead of building a new state.
    val state = remember(lazyListState, scope) {
        SpringChainState(
            lazyListState,
            scope,
            object : SpringChainTarget {
                override fun isVertical() = lazyListState.layoutInfo.orientation == Orientation.Vertical
                override fun isReverseLayout() = lazyListState.layoutInfo.reverseLayout
                // In a list every item is its own row, so the last row is the item count minus
                // one, and an empty list gives -1.
                override fun lastRowIndex() = lazyListState.layoutInfo.totalItemsCount - 1
                // Gives the length along the scroll axis: height when vertical, width when
                // horizontal.
                override fun viewportLength(): Int {
                    val info = lazyListState.layoutInfo
                    return if (isVertical()) info.viewportSize.height
                    else info.viewportSize.width
                }
            },
        )
    }
    // 每次重组后把当前参数同步到 state
    SideEffect {
        // This runs after each successful composition, so new parameters and the layout direction
        // read from the composition local reach the state only once that frame is committed.
        state.configure(
            mainTension = mainTension,
            mainFriction = mainFriction,
            attachmentTension = attachmentTension,
            attachmentFriction = attachmentFriction,
            maxRows = maxRows,
            transCalculator = transCalculator,
            accumulate = accumulate,
            layoutDirection = direction,
        )
    }
    return state
}

/**
 * 给一个 LazyGrid 装 SpringChain。等价于 [rememberSpringChainState] + 配置。
 */
@Composable
fun rememberSpringChainState(
    lazyGridState: LazyGridState,
    mainTension: Float = SpringChainDefaults.mainTension,
    mainFriction: Float = SpringChainDefaults.mainFriction,
    attachmentTension: Float = SpringChainDefaults.attachmentTension,
    attachmentFriction: Float = SpringChainDefaults.attachmentFriction,
    maxRows: Int = SpringChainDefaults.maxRows,
    transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator,
    accumulate: Boolean = true,
): SpringChainState {
    val scope = rememberCoroutineScope()
    val direction = LocalLayoutDirection.current
    val state = remember(lazyGridState, scope) {
        SpringChainState(
            lazyGridState,
            scope,
            object : SpringChainTarget {
                override fun isVertical() = lazyGridState.layoutInfo.orientation == Orientation.Vertical
                override fun isReverseLayout() = lazyGridState.layoutInfo.reverseLayout
                // A grid has no row count in its layout info, so this uses the last visible item
                // instead. For a vertical grid whose last visible cell is in row 7, it returns 7
                // even if more rows exist below. It returns -1 when nothing is visible.
                override fun lastRowIndex(): Int {
                    // 兼容 Vertical/Horizontal:用 visibleItemsInfo 最后一个的 row/column
                    val info = lazyGridState.layoutInfo
                    val last = info.visibleItemsInfo.lastOrNull() ?: return -1
                    return if (info.orientation == Orientation.Vertical) last.row else last.column
                }
                override fun viewportLength(): Int {
                    val info = lazyGridState.layoutInfo
                    return if (isVertical()) info.viewportSize.height
                    else info.viewportSize.width
                }
            },
        )
    }
    // This does the same per-composition parameter sync as the list variant.
    SideEffect {
        state.configure(
            mainTension = mainTension,
            mainFriction = mainFriction,
            attachmentTension = attachmentTension,
            attachmentFriction = attachmentFriction,
            maxRows = maxRows,
            transCalculator = transCalculator,
            accumulate = accumulate,
            layoutDirection = direction,
        )
    }
    return state
}

/**
 * 加到 LazyColumn / LazyRow / LazyGrid 上,处理触摸 + fling。
 */
fun Modifier.springChain(state: SpringChainState): Modifier = this
    .pointerInput(state) {
        awaitPointerEventScope {
            // This counts pressed pointers between events so that only changes in that count are
            // reported. The Initial pass sees each event before the children do, and nothing is
            // consumed here.
            var previousPressed = 0
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val currentPressed = event.changes.count { it.pressed }
                when {
                    previousPressed == 0 && currentPressed > 0 -> state.onTouchDown()
                    previousPressed > 0 && currentPressed == 0 -> state.onTouchUp()
                    currentPressed != previousPressed -> state.onPointerCountChanged()
                }
                previousPressed = currentPressed
            }
        }
    }
    .nestedScroll(state.nestedScrollConnection)

/**
 * 加到**每个 Item 的 composable**上,通过 graphicsLayer 按该行的位移平移。
 */
fun Modifier.springChainItem(state: SpringChainState, row: Int): Modifier = this.graphicsLayer {
    // This reads the row's current offset while building the layer. It moves only what is drawn,
    // along Y when vertical and X otherwise, so item layout and hit positions from measurement are
    // not changed.
    val trans = state.translationOf(row)
    if (state.isVertical) translationY = trans else translationX = trans
}
