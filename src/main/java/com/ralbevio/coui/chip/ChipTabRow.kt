/*
 * Renders a horizontally scrollable row of selectable chip tabs, with an optional leading action
 * that animates in and out. ChipTabRow checks its inputs and keeps a saveable ChipRowScroll. That
 * scroll object is fed by keyboard focus, chip clicks, accessibility scrollBy and raw pointer
 * drags, and its position drives both chip placement in ChipTabRowMeasurePolicy and the edge fades in
 * chipMask. The chips' Layout only records itself into viewportLayer. chipMask, on the outer Row,
 * then clips and fades that layer and draws the rest of the row on top inside one offscreen layer.
 */
package com.ralbevio.coui.chip

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.ViewConfiguration
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.horizontalScrollAxisRange
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.topappbar.TopAppBarActionVisibility

/**
 * Shared by the padding animation and the leading action's show/hide, so the chips shift in step
 * with the action appearing.
 */
private const val ChipActionVisibilityDuration = 280
/**
 * Width of the band over which chips fade out at each end of the viewport.
 */
internal val ChipMaskFade = 12.dp
/**
 * Extra height added above and below the offscreen layer so content drawn past the row's bounds is
 * not cut off.
 */
internal val ChipShadowExpansion = 100.dp

/**
 * 可横向滚动的分类栏，前置操作可随动画显示或隐藏。
 */
@Composable
fun ChipTabRow(
    modifier: Modifier = Modifier,
    items: List<CouiChipTabItem>,
    selectedKey: Any?,
    onSelectedKeyChange: (Any?) -> Unit,
    backdrop: CouiBackdrop = checkNotNull(LocalCouiBackdrop.current) {
        "ChipTabRow 需要显式 backdrop 或容器提供的背景源"
    },
    dark: Boolean = CouiTheme.isDark,
    enabled: Boolean = true,
    leadingAction: (@Composable () -> Unit)? = null,
    leadingActionVisible: Boolean = true,
    itemSpacing: Dp = 8.dp,
    animationLevel: Int = 1,
    contentColor: Color = CouiChipTabDefaults.contentColor(dark, enabled),
    disabledContentColor: Color = CouiChipTabDefaults.contentColor(dark, enabled = false),
    textStyle: TextStyle = CouiChipTabDefaults.themeTextStyle(),
    contourGlowEnabled: Boolean = LocalCouiContourGlowEnabled.current,
    renderers: List<CouiFloatingRenderer> = remember(items.map(CouiChipTabItem::key)) {
        // One standalone renderer per item, remembered per list of keys: any change to the keys or
        // their order builds a fresh list, which satisfies the distinct check below.
        items.map { CouiFloatingRenderer.standalone() }
    },
    selectedColor: Color? = null,
    selectedContentColor: Color = contentColor,
    themeTint: Color = CouiTheme.materialTintFor(dark),
) {
    val currentKeys = items.map(CouiChipTabItem::key)
    // Keys drive selection, the key() blocks and renderer identity, so duplicate keys are rejected
    // outright.
    require(currentKeys.distinct().size == items.size) { "分类项的 key 必须唯一" }
    val selectedIndex = items.indexOfFirst { it.key == selectedKey }
    // indexOfFirst returns -1 when nothing matches. An empty list is allowed only with a null
    // selection; a non-empty list needs a selectedKey that is present.
    require(if (items.isEmpty()) selectedKey == null else selectedIndex >= 0) { "选中分类必须属于当前列表" }
    // isFinite rejects both NaN and infinite Dp values before the comparison with zero.
    require(itemSpacing.value.isFinite() && itemSpacing >= 0.dp) { "分类间距必须为有限非负值" }
    require(animationLevel in 1..4) { "动画等级必须在 1 到 4 之间" }
    // Renderers are compared with equals, so passing the same renderer for two items fails here.
    require(renderers.size == items.size && renderers.distinct().size == renderers.size) { "每个分类项必须使用独立渲染器" }

    // Only the Int position is saved. Because animationLevel is a key, changing it discards the
    // saved position and builds a new ChipRowScroll.
    val scroll = rememberSaveable(
        animationLevel,
        saver = Saver<ChipRowScroll, Int>(
            save = { it.position },
            restore = { ChipRowScroll(animationLevel, it, true) },
        ),
    ) { ChipRowScroll(animationLevel) }
    DisposableEffect(scroll) {
        // Runs when the composable leaves and also when a new scroll replaces the old one after an
        // animationLevel change.
        ChipTabRowScrollDisposable(scroll)
    }
    val context = LocalContext.current
    val viewConfiguration = remember(context) { ViewConfiguration.get(context) }
    // Raw screen width in pixels, handed to every gesture and scroll call that takes
    // screenWidthPx.
    val screenWidth = context.resources.displayMetrics.widthPixels
    val view = LocalView.current
    // View.display is null while the view is not attached to a window, and this throws in that
    // case.
    val display = checkNotNull(view.display) { "无法读取分类栏所在显示器" }
    // Written on every recomposition, so the scroll sees the current display's rate.
    scroll.setRefreshRate(display.refreshRate)
    val rightToLeft = LocalLayoutDirection.current == LayoutDirection.Rtl
    val currentOnSelectedKeyChange by rememberUpdatedState(onSelectedKeyChange)
    val leadingVisible = leadingAction != null && leadingActionVisible
    // The start and end padding animate between 16dp and 8dp. ChipTabRowMeasurePolicy uses this value at both
    // ends, and chipMask uses it to place the fade bands.
    val leadingContentPaddingState = animateDpAsState(
        targetValue = if (leadingVisible) 8.dp else 16.dp,
        animationSpec = tween(durationMillis = ChipActionVisibilityDuration, easing = FastOutSlowInEasing),
        label = "chipTabContentPadding",
    )
    // 分类视口内容录制层，由 chipMask 裁切并淡出两端后绘制。
    val viewportLayer = rememberGraphicsLayer()
    // 整行内容录制层，绘制在遮罩后的视口之上。
    val actionLayer = rememberGraphicsLayer()
    // Viewport position and size within the Row, updated on placement and read by chipMask.
    var viewportBounds by remember { mutableStateOf(Rect.Zero) }
    // A single remembered lambda, so chipMask reads the latest bounds at draw time instead of
    // capturing one value.
    val viewportWindowBounds = remember { { viewportBounds } }

    Row(
        modifier = modifier
            .chipMask(scroll, leadingContentPaddingState.value, viewportLayer, actionLayer, viewportWindowBounds),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same duration and easing as the padding animation above.
        TopAppBarActionVisibility(
            visible = leadingVisible,
            durationMillis = ChipActionVisibilityDuration,
            easing = FastOutSlowInEasing,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                leadingAction?.invoke()
            }
        }
        Layout(
            content = {
                items.forEachIndexed { index, item ->
                    key(item.key) {
                        // Wrapping each chip in key(item.key) keeps its composition state attached
                        // to its key when items are reordered.
                        ChipTab(
                            Modifier
                                .onFocusChanged {
                                    // 获得键盘焦点的分类项滚动到可见区域。
                                    if (it.isFocused) {
                                        scroll.reveal(index)
                                    }
                                },
                            selectedKey == item.key,
                            {
                                // Clicking the already selected chip does not call back, but it
                                // still scrolls that chip into view.
                                if (selectedKey != item.key) {
                                    currentOnSelectedKeyChange(item.key)
                                }
                                scroll.reveal(index)
                            },
                            item.label,
                            backdrop,
                            dark,
                            enabled && item.enabled,
                            item.icon,
                            if (enabled && item.enabled) contentColor else disabledContentColor,
                            textStyle,
                            contourGlowEnabled,
                            renderers[index],
                            selectedColor,
                            if (enabled && item.enabled) {
                                // A disabled chip uses the disabled color even when it is
                                // selected.
                                selectedContentColor
                            } else {
                                disabledContentColor
                            },
                            themeTint,
                        )
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .onPlaced { coordinates ->
                    val position = coordinates.positionInParent()
                    // Position is relative to the Row, which matches the coordinates chipMask
                    // translates by.
                    viewportBounds = Rect(
                        position,
                        Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()),
                    )
                }
                .clip(ChipViewportShape)
                // 视口内容只录制到图层，由 chipMask 统一绘制。
                .drawWithContent {
                    // The content is only recorded here and not drawn; chipMask draws it through
                    // the clip and fades.
                    viewportLayer.record {
                        this@drawWithContent.drawContent()
                    }
                }
                .selectableGroup()
                .semantics {
                    // In right-to-left layouts reverseScrolling is set, so accessibility services
                    // read the position in the mirrored direction.
                    horizontalScrollAxisRange = ScrollAxisRange(
                        value = { scroll.position.toFloat() },
                        maxValue = { scroll.maximum.toFloat() },
                        reverseScrolling = rightToLeft,
                    )
                    if (enabled) {
                        // Accessibility scrolling is offered only while enabled. In right-to-left
                        // layouts x is negated to match the mirrored placement.
                        scrollBy { x, _ ->
                            scroll.scrollBy(if (rightToLeft) -x else x)
                            true
                        }
                    }
                }
                .pointerInput(scroll, enabled, screenWidth, viewConfiguration) {
                    // When disabled no gesture is handled. The pointerInput keys restart this
                    // block when enabled, the scroll or the screen width change.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        awaitChipRowDrag(scroll, screenWidth, viewConfiguration)
                    }
                },
            measurePolicy = remember(itemSpacing, scroll, rightToLeft, selectedKey, selectedIndex, leadingContentPaddingState) {
                ChipTabRowMeasurePolicy(itemSpacing, scroll, rightToLeft, selectedKey, selectedIndex, leadingContentPaddingState)
            },
        )
    }
}

// 视口内容按滚动位置在两端淡出，整行内容再绘制在遮罩后的视口之上。
private fun Modifier.chipMask(
    scroll: ChipRowScroll,
    padding: Dp,
    viewportLayer: GraphicsLayer,
    actionLayer: GraphicsLayer,
    viewportBounds: () -> Rect,
): Modifier = drawWithCache {
    // The bounds are read inside the cache block, so the cached paints are rebuilt when the
    // viewport moves or resizes.
    val bounds = viewportBounds()
    // Rounded the same way as in ChipTabRowMeasurePolicy, so the fades line up with where the first and last
    // chips start.
    val paddingPx = padding.roundToPx().toFloat()
    val fadePx = ChipMaskFade.toPx()
    val viewportWidth = bounds.right - bounds.left
    val viewportHeight = bounds.bottom - bounds.top
    // DST_OUT erases the destination by the paint's alpha. With 32px padding and a 24px fade, the
    // band runs from x=8 (fully erased) to x=32 (untouched).
    val startFadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        shader = LinearGradient(
            paddingPx - fadePx, 0f, paddingPx, 0f,
            android.graphics.Color.WHITE, android.graphics.Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
    }
    // Mirror of the start fade. With a 300px viewport and the same numbers, the band runs from 268
    // (untouched) to 292 (fully erased).
    val endFadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        shader = LinearGradient(
            viewportWidth - paddingPx, 0f, viewportWidth - paddingPx + fadePx, 0f,
            android.graphics.Color.TRANSPARENT, android.graphics.Color.WHITE,
            Shader.TileMode.CLAMP,
        )
    }
    val shadowPadding = ChipShadowExpansion.toPx()
    onDrawWithContent {
        // Recording the row's content also re-records viewportLayer through the Layout's
        // drawWithContent, so this must run before drawLayer(viewportLayer). Because the chips
        // only record themselves, this layer holds the leading action and not the chips.
        actionLayer.record {
            this@onDrawWithContent.drawContent()
        }
        // saveLayer isolates the row, so the DST_OUT bands erase only what is drawn into this
        // layer and not what lies behind the row.
        val canvas = drawContext.canvas.nativeCanvas
        // 离屏层上下留出阴影扩展空间。
        val layerCount = canvas.saveLayer(0f, -shadowPadding, size.width, size.height + shadowPadding, null)
        val saveCount = canvas.save()
        // Moves to viewport coordinates, which the gradients and clip rectangles are expressed in.
        canvas.translate(bounds.left, bounds.top)
        val clipCount = canvas.save()
        // At position 0 there is no start fade and the start edge is left open. At the maximum the
        // end edge is left open the same way.
        val fadeStart = scroll.position > 0
        val fadeEnd = scroll.position < scroll.maximum
        // 未淡出的一端向外多留 100px，避免裁掉溢出视口的内容。
        canvas.clipRect(
            if (fadeStart) paddingPx - fadePx else -100f,
            -100f,
            if (fadeEnd) viewportWidth - paddingPx + fadePx else viewportWidth + 100f,
            viewportHeight + 100f,
        )
        drawLayer(viewportLayer)
        canvas.restoreToCount(clipCount)
        // Erases the already drawn viewport across the start band.
        if (fadeStart) {
            canvas.drawRect(paddingPx - fadePx, -100f, paddingPx, viewportHeight + 100f, startFadePaint)
        }
        if (fadeEnd) {
            canvas.drawRect(
                viewportWidth - paddingPx, -100f,
                viewportWidth - paddingPx + fadePx, viewportHeight + 100f,
                endFadePaint,
            )
        }
        // Drops the translation so actionLayer is drawn in Row coordinates.
        canvas.restoreToCount(saveCount)
        drawLayer(actionLayer)
        // Composites the faded viewport together with the row content back onto the real canvas.
        canvas.restoreToCount(layerCount)
    }
}
