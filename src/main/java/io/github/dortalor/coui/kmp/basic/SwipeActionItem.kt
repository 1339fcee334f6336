/*
 * Slides a row's content sideways to reveal a menu of action slots behind it, with an optional
 * trailing delete action and an optional fast-delete swipe. SwipeActionItem measures the content
 * first and then measures the slots at the content's height. It writes each slot's width and the
 * total menu width into shared arrays and state, then places the slots with slotStart; drawBehind
 * paints the slot backgrounds from the same widths and slotStart offsets, so painted areas line up
 * with placed slots. detectSwipeGestures claims only horizontal drags and feeds sign-adjusted
 * deltas into the state. The drag ends in settle, which either requests a delete or animates the
 * reveal open or closed. All geometry is computed left-to-right and mirrored for RTL through
 * dirSign, placeRelative and the mirrored draw helpers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.addLegacySquircleRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

private const val COLLAPSE_DELAY_MILLIS = 10L
private const val COLLAPSE_DURATION_MILLIS = 400
/**
 * Release-speed threshold used by settle, in pixels per second as reported by VelocityTracker,
 * after the sign flip that makes positive mean opening.
 */
private const val FLING_VELOCITY = 1000f
private const val OVER_SLIDE_DAMPING = 0.4f
/**
 * A gesture is claimed only when horizontal travel is more than twice the vertical travel, e.g. dx
 * 20 with dy 9 qualifies (10 > 9), while dy 11 does not.
 */
private const val PICKUP_RATIO = 0.5f
private const val SHRINK_MAX_DURATION_MILLIS = 200
private const val SLIDE_OUT_DURATION_MILLIS = 330

internal val DeleteEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
internal val SlideEase = CubicBezierEasing(0.133f, 0f, 0.3f, 1f)
/**
 * A damping ratio of 1 is critical damping, so the settle animation reaches its target without
 * overshooting.
 */
internal val SettleSpring: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 200f)

@Composable
fun rememberSwipeActionItemState(): SwipeActionItemState =
    remember { SwipeActionItemState() }

@Composable
fun SwipeActionItem(
    actions: List<SwipeAction>,
    onActionClick: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    state: SwipeActionItemState = rememberSwipeActionItemState(),
    enabled: Boolean = true,
    onDelete: (() -> Unit)? = null,
    fastDeleteEnabled: Boolean = false,
    deleteContentDescription: String? = null,
    menuStyle: SwipeActionMenuStyle = SwipeActionMenuStyle.Rect,
    actionMinWidth: Dp = SwipeActionItemDefaults.ActionMinWidth,
    colors: SwipeActionItemColors = SwipeActionItemDefaults.swipeActionItemColors(),
    textStyle: TextStyle = SwipeActionItemDefaults.textStyle(),
    content: @Composable () -> Unit
) {
    // Scope tied to this composition; gesture callbacks, slot clicks, the collapse overlay and
    // settle all launch state animations in it.
    val scope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current
    val isRtl = layoutDirection == LayoutDirection.Rtl
    // Read through updated state so the long-lived pointerInput block and click lambdas always
    // call the latest callbacks without restarting the detector.
    val currentOnActionClick by rememberUpdatedState(onActionClick)
    val currentOnDelete by rememberUpdatedState(onDelete)
    val hasDelete = onDelete != null

    // The delete action is appended last, so its index is always count - 1, which the slot click
    // handler relies on.
    val finalActions = if (hasDelete) {
        actions + SwipeAction(icon = SlideDeleteIcon, contentDescription = deleteContentDescription)
    } else actions

    val count = finalActions.size
    // Each slot's fill falls back to the container color when its own color is Unspecified;
    // anyCustomColor switches the classic style to painting per-slot rectangles.
    val actionColors = finalActions.map { if (it.color != Color.Unspecified) it.color else colors.containerColor }
    val anyCustomColor = finalActions.any { it.color != Color.Unspecified }

    // 各菜单项宽度在测量阶段写入，供摆放与绘制读取
    val actionWidths = remember(count) { FloatArray(count) }

    val isRoundRect = menuStyle == SwipeActionMenuStyle.RoundRect
    // One Path is shared by every rounded-rect draw; drawRoundRectMirrored resets it before each
    // use.
    val roundPath = remember { Path() }
    val canFastDelete = fastDeleteEnabled && hasDelete

    // 删除请求：删除进行中不重复触发
    val requestDelete: (Boolean) -> Unit = { isFinal: Boolean ->
        if (!state.isDeleting) scope.launch { state.startDelete(isFinal, currentOnDelete) }
    }

    // Without enabling or without any actions, no gesture handling is attached at all.
    val dragModifier = if (enabled && count > 0) {
        // These keys restart the detector whenever the captured direction sign or fast-delete
        // ability changes.
        Modifier.pointerInput(state, isRtl, canFastDelete) {
            // Converts raw pointer dx into reveal units: in LTR, dragging left (negative dx)
            // opens, so the sign is -1; in RTL, dragging right opens.
            val dirSign = if (isRtl) 1f else -1f
            // A drag may start only when not deleting, and either the menu is already partly open
            // (either direction is allowed) or the first movement is toward opening; e.g. a closed
            // LTR row rejects dx = +15.
            detectSwipeGestures(
                canStart = { dx ->
                    !state.isDeleting && (state.revealOffset > 0f || dx * dirSign > 0f)
                },
                onDragStart = {
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        // UNDISPATCHED runs this immediately up to its first suspension, so
                        // stopping the collapse begins before the first onDrag delta is applied.
                        state.stopCollapseAnimation()
                    }
                },
                onDrag = { delta ->
                    state.dragBy(delta * dirSign)
                },
                onDragEnd = { velocity ->
                    settle(
                        state = state,
                        velocity = velocity * dirSign,
                        density = density,
                        canFastDelete = canFastDelete,
                        scope = scope,
                        onDelete = requestDelete
                    )
                },
                onDragCancel = {
                    settle(
                        state = state,
                        velocity = 0f,
                        density = density,
                        canFastDelete = canFastDelete,
                        scope = scope,
                        onDelete = requestDelete
                    )
                }
            )
        }
    } else {
        Modifier
    }

    Layout(
        content = {
            finalActions.forEachIndexed { index, action ->
                val isDeleteAction = hasDelete && index == count - 1
                // Slot clicks are ignored while a delete is running; the delete slot requests a
                // non-final delete, and every other slot reports its own index.
                SwipeActionSlot(
                    action = action,
                    minWidth = actionMinWidth,
                    contentColor = colors.contentColor,
                    textStyle = textStyle,
                    onClick = {
                        if (!state.isDeleting) {
                            if (isDeleteAction) requestDelete(false) else currentOnActionClick(index)
                        }
                    }
                )
            }
            // 主内容
            Box(propagateMinConstraints = true) {
                // propagateMinConstraints passes the parent's minimum size straight to the
                // content.
                content()
            }
            // 展开时覆盖一层点击区域，点击即收起
            if (state.isOpen && !state.isDeleting) {
                val indicatorSource = remember { MutableInteractionSource() }
                // The overlay covers the content and collapses the menu on any tap, with no
                // ripple, so taps do not reach the content while the menu is open.
                Box(
                    Modifier.clickable(
                        interactionSource = indicatorSource,
                        indication = null
                    ) { scope.launch { state.collapse() } }
                )
            } else {
                // An empty placeholder keeps the child count at count + 2, so the measure block
                // can always index measurables[count + 1].
                Box(Modifier)
            }
        },
        modifier = modifier
            .clipToBounds()
            .then(dragModifier)
            .drawBehind {
                val reveal = state.revealOffset
                // Nothing is painted while closed or when there are no slots.
                if (reveal <= 0f || count == 0) return@drawBehind
                val itemWidth = size.width
                val menuWidth = state.menuWidth

                if (isRoundRect) {
                    // Margins are converted to pixels exactly as in the measure block, so the
                    // painted rects match the placed slots.
                    val start = SwipeActionItemDefaults.RoundRectStartMargin.roundToPx()
                    val gap = SwipeActionItemDefaults.RoundRectActionGap.roundToPx()
                    // The radius is capped at half the height, so short rows get fully rounded
                    // ends.
                    val radius = (size.height / 2f).coerceAtMost(
                        SwipeActionItemDefaults.RoundRectCornerRadius.roundToPx().toFloat()
                    )
                    if (state.isDeleting && !anyCustomColor) {
                        // 删除中且无自定义颜色：整条菜单以容器色绘制为一个圆角块
                        val end = SwipeActionItemDefaults.RoundRectEndMargin.roundToPx()
                        // The block spans from the revealed edge plus the start margin to the item
                        // edge minus the end margin, e.g. width 400, reveal 150 and margins 8 give
                        // 258 to 392.
                        val leftEdge = itemWidth - reveal + start
                        val rightEdge = itemWidth - end
                        drawRoundRectMirrored(
                            path = roundPath,
                            color = colors.containerColor,
                            left = leftEdge,
                            right = rightEdge,
                            radius = radius,
                            isRtl = isRtl
                        )
                    } else {
                        // Each slot gets its own rounded rect at the x used for placement (start +
                        // i * gap + slotStart without filter gaps), with the slot's measured
                        // width.
                        repeat(count) { i ->
                            val left = start + i * gap + slotStart(
                                index = i,
                                count = count,
                                actionWidths = actionWidths,
                                reveal = reveal,
                                itemWidth = itemWidth,
                                menuWidth = menuWidth,
                                state = state,
                                withFilterGaps = false
                            )
                            drawRoundRectMirrored(
                                path = roundPath,
                                color = actionColors[i],
                                left = left,
                                right = left + actionWidths[i],
                                radius = radius,
                                isRtl = isRtl
                            )
                        }
                    }
                } else {
                    // 经典样式：贯通的矩形填充
                    drawRectMirrored(colors.containerColor, itemWidth - reveal, itemWidth, isRtl)
                    // Per-slot colors are painted over the continuous container fill only when at
                    // least one action has its own color.
                    if (anyCustomColor) {
                        // 删除中不展示过度滑动产生的间隙
                        val gapTotal = if (state.isDeleting) 0f
                        else (reveal - menuWidth).coerceAtLeast(0f)
                        // One share of the over-slide gap, rounded to whole pixels, e.g. reveal
                        // 300, menuWidth 240 and count 2 give gapTotal 60 and f 20.
                        val f = (gapTotal / (count + 1f)).roundToInt().toFloat()
                        repeat(count) { i ->
                            val s = slotStart(
                                index = i, count = count, actionWidths = actionWidths,
                                reveal = reveal, itemWidth = itemWidth, menuWidth = menuWidth,
                                state = state, withFilterGaps = true
                            )
                            val e = s + actionWidths[i]
                            // Painted edges widen each slot into the gaps so the fills meet
                            // without seams. Continuing the example with width 400 and widths 120
                            // and 120: slot 0 paints 100 to 250 (100 is the revealed edge), and
                            // slot 1 paints 250 to 400.
                            val paintLeft = if (i == 0) s - f else s - f / 2f
                            val paintRight = if (i == count - 1) itemWidth else e + f / 2f
                            drawRectMirrored(actionColors[i], paintLeft, paintRight, isRtl)
                        }
                    }
                }
            }
    ) { measurables, constraints ->
        // 先测量主内容，菜单项按其高度测量
        val content = measurables[count].measure(constraints.copy(minHeight = 0))
        val contentWidth = content.width
        val itemHeight = content.height
        // Tight height with open width, so each slot sizes its own width (at least actionMinWidth)
        // at the content's height.
        val tight = Constraints(minHeight = itemHeight, maxHeight = itemHeight)

        val actionPlaceables = Array(count) { i -> measurables[i].measure(tight) }

        // 菜单宽 = 全部项宽之和；圆角样式再加上菜单左右留白与项间距
        var menuWidth = 0f
        // Widths written here are read in the same frame by placement and drawBehind.
        actionPlaceables.forEachIndexed { i, placeable ->
            actionWidths[i] = placeable.width.toFloat()
            menuWidth += placeable.width
        }
        val start = if (isRoundRect) SwipeActionItemDefaults.RoundRectStartMargin.roundToPx() else 0
        val gap = if (isRoundRect) SwipeActionItemDefaults.RoundRectActionGap.roundToPx() else 0
        if (isRoundRect && count > 0) {
            // E.g. three slots of 80 with start 8, gap 4 and end 8 give 240 + 8 + 2 * 4 + 8 = 264.
            menuWidth += start + (count - 1) * gap +
                    SwipeActionItemDefaults.RoundRectEndMargin.roundToPx()
        }
        // Stored in state so settle, drawing and the reveal logic see the current menu size.
        state.menuWidth = menuWidth
        state.itemWidth = contentWidth

        // 点击收起层与主内容同尺寸
        val overlayPlaceable = measurables[count + 1].measure(Constraints.fixed(contentWidth, itemHeight))

        // heightFraction scales the laid-out height (0.5 of 120 gives 60), constrained by the
        // parent; clipToBounds hides whatever overflows.
        val height = constraints.constrainHeight(
            (itemHeight * state.heightFraction).roundToInt()
        )
        layout(contentWidth, height) {
            val reveal = state.revealOffset
            actionPlaceables.forEachIndexed { i, placeable ->
                val x = start + i * gap + slotStart(
                    index = i, count = count, actionWidths = actionWidths,
                    reveal = reveal, itemWidth = contentWidth.toFloat(), menuWidth = menuWidth,
                    state = state, withFilterGaps = !isRoundRect
                )
                // placeRelative mirrors x in RTL, matching the mirrored painting.
                placeable.placeRelative(x.roundToInt(), 0)
            }
            // Content and overlay shift by the reveal, exposing the slots on the trailing side.
            content.placeRelative(-reveal.roundToInt(), 0)
            overlayPlaceable.placeRelative(-reveal.roundToInt(), 0)
        }
    }
}

@Composable
private fun SwipeActionSlot(
    action: SwipeAction,
    minWidth: Dp,
    contentColor: Color,
    textStyle: TextStyle,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = minWidth)
            .clickable(
                interactionSource = null,
                indication = null,
                role = Role.Button,
                onClickLabel = action.contentDescription,
                onClick = onClick
            )
            .padding(horizontal = SwipeActionItemDefaults.ActionTextPadding),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (action.icon != null) {
                Icon(
                    imageVector = action.icon,
                    contentDescription = action.contentDescription,
                    tint = contentColor
                )
            }
            if (action.label != null) {
                Text(
                    text = action.label,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    color = contentColor,
                    style = textStyle
                )
            }
        }
    }
}

/**
 * 计算第 [index] 个菜单项的左边缘位置。
 * [withFilterGaps] 为 true 时，把超出菜单宽的过度滑动距离均分为各项之间的间隙。
 */
private fun slotStart(
    index: Int,
    count: Int,
    actionWidths: FloatArray,
    reveal: Float,
    itemWidth: Float,
    menuWidth: Float,
    state: SwipeActionItemState,
    withFilterGaps: Boolean
): Float {
    // Sum of the widths of all earlier slots, added to the slot's base at the end.
    var before = 0f
    for (i in 0 until index) {
        before += actionWidths[i]
    }
    // Slot k has k shares of gap before it, so with count + 1 shares one share is always left
    // after the last slot.
    val slot = index + 1
    val upOffset = state.fastDeleteUpOffset
    // Fast-delete phase. With width 400, upOffset 300, menuWidth 240 and count 2, slot 1 gets rest
    // 100 and shift 20; its base is 120 at reveal 300 and grows to 140 at reveal 400.
    // coerceAtLeast keeps the divisor at least 1.
    val base = if (state.isDeleting && upOffset >= 0f) {
        val shift = slot * (upOffset - menuWidth) / (count + 1f)
        val rest = itemWidth - upOffset
        rest + shift + shift * (reveal - upOffset) / rest.coerceAtLeast(1f)
    } else if (state.isDeleting) {
        // Other deletes pin the slots once the reveal passes the menu width, so they stop moving
        // as the content continues away.
        itemWidth - min(reveal, menuWidth)
    } else if (!withFilterGaps) {
        // Packed flush against the content's trailing edge, as used by the rounded style.
        itemWidth - reveal
    } else {
        // Extra reveal beyond the menu width is spread evenly, e.g. reveal 300, menu 240 and count
        // 2 move slot 1 by 20 and slot 2 by 40.
        itemWidth - reveal + slot * (reveal - menuWidth).coerceAtLeast(0f) / (count + 1f)
    }
    return base + before
}

private fun DrawScope.drawRectMirrored(color: Color, left: Float, right: Float, isRtl: Boolean) {
    // Input edges are in LTR terms; in RTL they are reflected about the width, so left and right
    // swap roles.
    val l = if (isRtl) size.width - right else left
    val r = if (isRtl) size.width - left else right
    // Empty or inverted ranges draw nothing, e.g. when a slot lies entirely past the item edge.
    if (r <= l) return
    drawRect(color, Offset(l, 0f), Size(r - l, size.height))
}

private fun DrawScope.drawRoundRectMirrored(
    path: Path,
    color: Color,
    left: Float,
    right: Float,
    radius: Float,
    isRtl: Boolean
) {
    val l = if (isRtl) size.width - right else left
    val r = if (isRtl) size.width - left else right
    if (r <= l) return
    // The shared path is cleared and rebuilt for this mirrored range before filling.
    path.reset()
    path.addLegacySquircleRect(r - l, size.height, radius, l)
    drawPath(path, color)
}

// ===== 自定义手势识别：只占领水平拖动 =====

/**
 * 水平位移过 touch slop 且占主导时才占领手势；垂直位移先过 slop、松手或事件已被消费则放弃。
 * 占领后先回报超出 slop 的位移，再跟随水平拖动。
 */
private suspend fun PointerInputScope.detectSwipeGestures(
    canStart: (dx: Float) -> Boolean,
    onDragStart: () -> Unit,
    onDrag: (dx: Float) -> Unit,
    onDragEnd: (velocityX: Float) -> Unit,
    onDragCancel: () -> Unit
) {
    awaitEachGesture {
        // requireUnconsumed is false so the row still watches a press that a child already
        // consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        val touchSlop = viewConfiguration.touchSlop
        var total = Offset.Zero
        var dragChange: PointerInputChange? = null

        while (dragChange == null) {
            val event = awaitPointerEvent()
            // The original pointer's disappearance from the event abandons the gesture.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            if (!change.pressed || change.isConsumed) return@awaitEachGesture
            // Movement accumulates across events so slop is measured from the down position.
            total += change.positionChange()
            val absX = abs(total.x)
            val absY = abs(total.y)
            if (absX > touchSlop && PICKUP_RATIO * absX > absY) {
                // Once horizontal slop is passed, the direction check decides; a refused direction
                // drops the whole gesture rather than waiting.
                if (!canStart(total.x)) return@awaitEachGesture
                dragChange = change
            } else {
                if (absY > touchSlop) return@awaitEachGesture
                // 等 Final 遍历，确认其他处理者是否已消费
                awaitPointerEvent(PointerEventPass.Final)
                if (change.isConsumed) return@awaitEachGesture
            }
        }

        val tracker = VelocityTracker()
        tracker.addPointerInputChange(dragChange)
        dragChange.consume()
        onDragStart()
        // Only the movement beyond slop is reported, e.g. total.x -30 with slop 8 gives -22, so
        // the content does not jump by the slop.
        onDrag(total.x - sign(total.x) * touchSlop)
        // horizontalDrag returns true when the pointer lifts and false when the drag is cancelled
        // or consumed elsewhere.
        val completed = horizontalDrag(dragChange.id) { change ->
            tracker.addPointerInputChange(change)
            onDrag(change.positionChange().x)
            change.consume()
        }
        if (completed) {
            onDragEnd(tracker.calculateVelocity().x)
        } else {
            onDragCancel()
        }
    }
}

// ===== 松手收敛 =====

private fun settle(
    state: SwipeActionItemState,
    velocity: Float,
    density: Float,
    canFastDelete: Boolean,
    scope: CoroutineScope,
    onDelete: (isFinal: Boolean) -> Unit
) {
    // A running delete owns the reveal, so releases during it are ignored.
    if (state.isDeleting) return
    val reveal = state.revealOffset
    val menuWidth = state.menuWidth

    if (canFastDelete) {
        // Dp values become pixels by multiplying by density, which is pixels per dp.
        val overSlide = SwipeActionItemDefaults.FastDeleteOverSlide.value * density
        val quickSlideSlop = SwipeActionItemDefaults.FastDeleteQuickSlop.value * density
        // 快速甩出并越过菜单一段距离，或拖过足够远，直接删除
        if (velocity > FLING_VELOCITY &&
            reveal > quickSlideSlop + menuWidth || reveal > overSlide + menuWidth) {
            onDelete(true)
            return
        }
    }

    // 无快速删除时按甩动方向开合，否则按展开是否过半
    val target = when {
        // Flings open or close only without fast delete; with it, only the halfway rule applies,
        // so menu 240 opens at reveal 130 and closes at 110.
        !canFastDelete && velocity > FLING_VELOCITY -> menuWidth
        !canFastDelete && velocity < -FLING_VELOCITY -> 0f
        reveal - 0.5f * menuWidth > 0f -> menuWidth
        else -> 0f
    }
    // The release velocity seeds the spring so motion continues smoothly from the finger.
    scope.launch { state.animateRevealTo(target, SettleSpring, velocity) }
}

// 内置删除图标
private val SlideDeleteIcon: ImageVector by lazy {
    val builder = ImageVector.Builder(
        name = "SlideDelete",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true
    )
    // Each path is added with even-odd fill in white; Icon applies contentColor as the tint, and
    // autoMirror flips the icon in RTL.
    listOf(
        "M9,18.45a0.69,0.69 0,0 0,0.67 -0.72L9.45,10a0.7,0.7 0,1 0,-1.4 0l0.25,7.75A0.71,0.71 0,0 0,9 18.45Z",
        "M15,18.45a0.7,0.7 0,0 0,0.72 -0.68L16,10a0.69,0.69 0,0 0,-0.67 -0.72,0.71 0.71,0 0,0 -0.73,0.68l-0.25,7.75A0.7,0.7 0,0 0,15 18.45Z",
        "M12,18.45a0.7,0.7 0,0 0,0.7 -0.7V10a0.7,0.7 0,0 0,-1.4 0v7.75A0.7,0.7 0,0 0,12 18.45Z",
        "M20.25,4.3L15.51,4.3L15,2.67A2,2 0,0 0,13.07 1.3L10.94,1.3A2,2 0,0 0,9 2.67L8.5,4.3L3.75,4.3a0.7,0.7 0,0 0,0 1.4h0.59l0.89,15.12a2,2 0,0 0,2 1.88h9.55a2,2 0,0 0,2 -1.88L19.66,5.7h0.59a0.7,0.7 0,0 0,0 -1.4ZM10.37,3.11a0.6,0.6 0,0 1,0.57 -0.41h2.13a0.6,0.6 0,0 1,0.56 0.41L14,4.3L10,4.3ZM17.37,20.74a0.61,0.61 0,0 1,-0.6 0.56L7.23,21.3a0.6,0.6 0,0 1,-0.6 -0.56l-0.88,-15L18.26,5.74Z"
    ).forEach { pathData ->
        builder.addPath(
            pathData = addPathNodes(pathData),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.White)
        )
    }
    builder.build()
}

/** One action behind a swipeable row: an icon and/or a label, a description for accessibility, and its own fill (Unspecified uses the container colour). */
@Immutable
data class SwipeAction(
    val icon: ImageVector? = null,
    val label: String? = null,
    val contentDescription: String? = null,
    val color: Color = Color.Unspecified,
)

/** Rect: one continuous fill behind the row; RoundRect: a rounded block per action. */
enum class SwipeActionMenuStyle { Rect, RoundRect }

@Immutable
class SwipeActionItemColors(val containerColor: Color, val contentColor: Color)

/**
 * How far a swipeable row is open: revealOffset is how far its content has moved aside (0 when
 * closed). Dragging past the menu width is damped. A delete slides the content out, folds the row's
 * height away and then calls back; every animation of the reveal runs one at a time, so a new drag
 * stops a running one.
 */
@Stable
class SwipeActionItemState {
    var revealOffset by mutableFloatStateOf(0f)
        private set
    var heightFraction by mutableFloatStateOf(1f)
        private set
    var isDeleting by mutableStateOf(false)
        private set
    /** The reveal at which a fast delete began, or -1 for other deletes. */
    var fastDeleteUpOffset by mutableFloatStateOf(-1f)
        private set
    var menuWidth = 0f
        internal set
    var itemWidth = 0
        internal set

    val isOpen: Boolean get() = revealOffset > 0f

    private val mutex = MutatorMutex()

    internal fun dragBy(delta: Float) {
        val next = revealOffset + delta
        revealOffset = when {
            next <= 0f -> 0f
            next <= menuWidth || delta < 0f -> next
            // Past the menu each pixel of finger moves the content by OVER_SLIDE_DAMPING.
            else -> maxOf(revealOffset, menuWidth) + (next - maxOf(revealOffset, menuWidth)) * OVER_SLIDE_DAMPING
        }
    }

    /** Stops a running open, close or collapse animation where it is. */
    internal suspend fun stopCollapseAnimation() = mutex.mutate(MutatePriority.UserInput) {}

    suspend fun animateRevealTo(target: Float, spec: AnimationSpec<Float> = SettleSpring, velocity: Float = 0f) = mutex.mutate {
        animate(revealOffset, target, velocity, spec) { value, _ -> revealOffset = value }
    }

    /** Closes the menu, as a tap on the open row does. */
    suspend fun collapse() {
        delay(COLLAPSE_DELAY_MILLIS)
        animateRevealTo(0f, tween(COLLAPSE_DURATION_MILLIS, easing = SlideEase))
    }

    /** Slides the row out and folds it away, then calls [onDelete]; [isFinal] marks a fast-delete swipe. */
    internal suspend fun startDelete(isFinal: Boolean, onDelete: (() -> Unit)?) {
        isDeleting = true
        fastDeleteUpOffset = if (isFinal) revealOffset else -1f
        try {
            animateRevealTo(itemWidth.toFloat(), tween(SLIDE_OUT_DURATION_MILLIS, easing = DeleteEase))
            animate(1f, 0f, 0f, tween(SHRINK_MAX_DURATION_MILLIS, easing = DeleteEase)) { value, _ -> heightFraction = value }
            onDelete?.invoke()
        } finally {
            // A row that stays (its caller kept the item) comes back closed.
            revealOffset = 0f
            heightFraction = 1f
            fastDeleteUpOffset = -1f
            isDeleting = false
        }
    }
}
