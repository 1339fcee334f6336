/*
 * Builds the bottom sheet panel as a Column whose width is capped by the smallest of three limits
 * and whose height is capped by the screen height minus the top inset. Drag callbacks are passed
 * through updated-state holders, so the draggable state survives recomposition. The caller owns
 * `dragOffsetY` and `sheetHeightPx`: this code reads the offset at draw time and writes the
 * measured panel height back. Header, title row and content are stacked in order, and the content
 * takes the leftover height only in max-height mode.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner

/*
 * Lays out the sheet panel with its drag handling, its nested scroll and its
 * header and content slots.
 */
@Composable
private fun BottomSheetColumn(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    centered: Boolean,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enableNestedScroll: Boolean,
    sheetHeightPx: MutableIntState,
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    nestedScrollConnection: NestedScrollConnection,
    onDrag: (Float) -> Unit,
    onDragStarted: () -> Unit,
    onDragStopped: (Float) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    materialStroke: Boolean = false,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val screenSize = LocalWindowInfo.current.containerDpSize
    // Recomputed only when the screen size or `sheetMaxWidth` changes. The smallest of the three
    // limits wins, so a 400dp `sheetMaxWidth` is used whenever the other two limits are both
    // larger.
    val effectiveMaxWidth = remember(screenSize, sheetMaxWidth) {
        minOf(sheetMaxWidth, couiPanelMaxWidth(screenSize), BottomSheetDefaults.panelMaxWidth)
    }
    // When not centered the cap is plain subtraction: an 800dp-tall window with a 24dp `topInset`
    // gives a 776dp maximum height.
    val largeScreenMaxHeight = if (centered) {
        largeScreenPanelMaxHeight(screenSize, topInset)
    } else {
        screenSize.height - topInset
    }
    // Only a centered panel rounds its bottom corners; an edge-anchored sheet keeps them square.
    val panelCorner = if (centered) cornerRadius else 0.dp

    // `rememberDraggableState` keeps the first lambda it receives, so these holders let it always
    // call the latest callbacks without rebuilding the drag state.
    val onDragState = rememberUpdatedState(onDrag)
    val onDragStartedState = rememberUpdatedState(onDragStarted)
    val onDragStoppedState = rememberUpdatedState(onDragStopped)

    Column(
        modifier = modifier
            .pointerInput(Unit) {}
            .then(
                if (enableNestedScroll) {
                    Modifier.nestedScroll(nestedScrollConnection)
                } else {
                    Modifier
                }
            )
            .draggable(
                orientation = Orientation.Vertical,
                enabled = draggable,
                state = rememberDraggableState { onDragState.value(it) },
                onDragStarted = { onDragStartedState.value() },
                onDragStopped = { onDragStoppedState.value(it) }
            )
            .widthIn(max = effectiveMaxWidth)
            .fillMaxWidth()
            .then(
                if (showInMaxHeight) {
                    // Max-height mode fixes the height at the cap; the other mode wraps the
                    // content and stops at the same cap.
                    Modifier.height(largeScreenMaxHeight)
                } else {
                    Modifier
                        .wrapContentHeight()
                        .heightIn(max = largeScreenMaxHeight)
                }
            )
            .onGloballyPositioned { coordinates ->
                if (ime.getBottom(density) == 0) {
                    sheetHeightPx.intValue = coordinates.size.height
                }
            }
            .then(if (defaultWindowInsetsPadding) Modifier.imePadding() else Modifier)
            .padding(horizontal = outsideMargin.width)
            .drawBehind {
                // A negative offset becomes a positive fill height. The offset is read in the draw
                // phase, so a change only redraws the panel.
                val draggedDownPx = -dragOffsetY.value
                // At rest, or with a positive offset, nothing extra is painted.
                if (draggedDownPx <= 0f) return@drawBehind
                if (centered) {
                    // With height h=500, r=16 and fill d=40, this rect covers y 484..524 and the
                    // round rect covers 508..540. Together they extend the panel to h+d with its
                    // rounded bottom moved down.
                    val r = panelCorner.toPx()
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - r),
                        size = Size(size.width, draggedDownPx)
                    )
                    drawRoundRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height + draggedDownPx - 2f * r),
                        size = Size(size.width, 2f * r),
                        cornerRadius = CornerRadius(r, r)
                    )
                } else {
                    // The fill starts one pixel inside the bottom edge and is one pixel taller, so
                    // it overlaps the panel and leaves no seam. With h=500 and d=40 it spans
                    // 499..540.
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - 1f),
                        size = Size(size.width, draggedDownPx + 1f)
                    )
                }
            }
            .squircleSurface(
                backgroundColor = backgroundColor,
                topStart = cornerRadius,
                topEnd = cornerRadius,
                bottomStart = panelCorner,
                bottomEnd = panelCorner,
                smoothing = COUIRoundCorner.Large.weight
            )
            .then(backgroundModifier)
            .materialStroke(
                MaterialStrokePresets.sheetLight,
                MaterialStrokePresets.sheetDark,
                cornerRadius,
                panelCorner,
                materialStroke
            )
            .padding(horizontal = insideMargin.width)
            .padding(bottom = insideMargin.height)
    ) {
        // With a header shown, the top of the panel holds either the handle or an empty spacer of
        // the hidden-handle height.
        if (showHeader) {
            if (showDragHandle) {
                DragHandleArea(dragHandleColor)
            } else {
                Spacer(Modifier.height(BottomSheetDefaults.dragHandleHiddenHeight))
            }
        }
        // The row is added when any one of title, start action or end action is present, and it is
        // skipped entirely when all three are null.
        if (title != null || startAction != null || endAction != null) {
            TitleAndActionsRow(
                title = title,
                startAction = startAction,
                endAction = endAction
            )
        }
        // Under the fixed max height, `weight(1f)` gives the content all the height left after the
        // header and row. Otherwise the content is laid out at its own size.
        if (showInMaxHeight) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                content()
            }
        } else {
            content()
        }
    }
}
