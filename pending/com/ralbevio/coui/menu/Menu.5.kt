/*
 * Shows a dropdown menu inside a popup window as a full-screen layer with the menu drawn on top of
 * it. The full-screen container measures where the popup window sits relative to the host window
 * and stores that origin in the position provider. The provider then supplies the menu offset and
 * receives the measured menu size. Taps that land outside the menu go to a catcher that can
 * dismiss it. The menu column combines the open/close animation frame with the touch animation in
 * a single graphics layer.
 */
package com.ralbevio.coui.menu

import android.view.View
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.PopupProperties
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiTouchMotion

/**
 * 菜单内容区上下留白，传给滚动条用于计算其垂直边距。
 */
private val CouiMenuContentVerticalPadding = 8.dp

/**
 * Popup 的内容区——全屏 Box + 内嵌 Menu。
 *
 * @param view 用于换算屏幕坐标与窗口坐标的宿主 View。
 * @param positionProvider 记录 Popup 原点、菜单尺寸并给出菜单位置的 [CouiMenuMotionPositionProvider]。
 * @param onPositioned 全屏容器完成定位、Popup 原点更新后的回调。
 * @param modifier 全屏容器的外层 modifier。
 * @param enabled 菜单是否可交互，同时传给触摸动效与滚动条。
 * @param properties Popup 的 [PopupProperties]。
 * @param onDismissRequest 点击菜单外部时调用的收起回调。
 * @param shadow 菜单阴影的绘制与 Surface 修饰。
 * @param motion 菜单展开/收起动画。
 * @param touchMotion 菜单的触摸动效。
 * @param contentModifier 菜单 Surface 的修饰链。
 * @param isAnimationRunning 为 true 时不挂触摸动效。
 * @param backColor 菜单背景色。
 * @param shape 菜单背景与裁剪形状。
 * @param surfaceModifier 裁剪之后追加的修饰链。
 * @param innerModifier 在 [surfaceModifier] 之后追加的修饰链。
 * @param contentScrollBar 菜单滚动条。
 * @param scrollEnabled 内容是否允许纵向滚动。
 * @param scrollState 内容列的 [ScrollState]。
 * @param boxContent 全屏容器内、菜单之后的额外内容。
 * @param content 菜单项内容。
 */
@Composable
internal fun CouiMenuPopupContent(
    view: View,
    positionProvider: CouiMenuMotionPositionProvider,
    onPositioned: (CouiMenuMotionPositionProvider) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    properties: PopupProperties,
    onDismissRequest: State<() -> Unit>,
    shadow: CouiMenuShadow,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    contentModifier: Modifier,
    isAnimationRunning: Boolean,
    backColor: Color,
    shape: Shape,
    surfaceModifier: Modifier,
    innerModifier: Modifier,
    contentScrollBar: CouiMenuScrollBar,
    scrollEnabled: Boolean,
    scrollState: ScrollState,
    boxContent: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit,
    content: @Composable ColumnScope.(ScrollState) -> Unit,
) {
    // The outer box fills the whole popup window, so where it lands on screen is where the popup
    // window's origin is on screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                val screenLoc = IntArray(2)
                val windowLoc = IntArray(2)
                // Subtracting the host view's window position from its screen position gives where
                // the host window's top-left corner sits on the screen.
                view.getLocationOnScreen(screenLoc)
                view.getLocationInWindow(windowLoc)
                // 由于 coordinates 是全屏，其 screen 位置确定 Popup Window 在屏幕上的位置
                val containerScreenPos = coordinates.positionOnScreen().round()
                // For example, with the host view at screen (0,100) and window (0,24), rawOffset
                // is (0,76). A container at screen (40,200) then gives a popup origin of (40,124)
                // in host-window coordinates.
                val rawOffset = IntOffset(
                    screenLoc[0] - windowLoc[0],
                    screenLoc[1] - windowLoc[1],
                )
                // The origin is stored before onPositioned runs, so the callback always sees a
                // provider that already has the current origin.
                positionProvider.popupOriginInHostWindow = containerScreenPos - rawOffset
                onPositioned(positionProvider)
            }
            .then(modifier),
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        // 铺满容器的 Spacer，接收菜单外部的点击
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(enabled, properties.dismissOnClickOutside) {
                    // The gesture block restarts whenever either key changes. When the menu is
                    // disabled or outside-click dismissal is off, no tap detector is installed and
                    // taps outside the menu do nothing here.
                    if (enabled && properties.dismissOnClickOutside) {
                        // The lambda is read from the State at tap time, so the latest dismiss
                        // callback is called without restarting the gesture detector.
                        detectTapGestures { onDismissRequest.value() }
                    }
                },
        )

        // The offset lambda reads menuPosition during placement, while onSizeChanged writes the
        // measured size back to the provider. The provider can therefore place the menu using the
        // menu's own size.
        Box(
            modifier = Modifier
                .absoluteOffset { positionProvider.menuPosition }
                .onSizeChanged { positionProvider.menuSize = it }
                .then(shadow.drawing),
            contentAlignment = Alignment.TopStart,
        ) {
            // Modifier order matters here. The background is painted with the shape before the
            // clip, and the clip comes before the inner modifiers and content. The scroll bar
            // wraps the scrolling node, so it stays fixed while the items scroll.
            Column(
                modifier = Modifier
                    .graphicsLayer {
                        // Animation scale and touch scale are multiplied, and their translations
                        // are added. For example, a frame scale of 0.9 with a touch scaleX of 1.05
                        // gives 0.945.
                        val frame = motion.frame
                        scaleX = frame.scale * touchMotion.scaleX.value.toFloat()
                        scaleY = frame.scale * touchMotion.scaleY.value.toFloat()
                        translationX = frame.translation.x + touchMotion.translationX.value.toFloat()
                        translationY = frame.translation.y + touchMotion.translationY.value.toFloat()
                        alpha = frame.alpha
                        transformOrigin = TransformOrigin.Center
                        // ModulateAlpha applies the alpha to each drawing operation instead of
                        // fading an offscreen buffer.
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                    }
                    .then(contentModifier)
                    .then(shadow.surface)
                    .then(if (!isAnimationRunning) Modifier.couiTouchMotion(touchMotion, enabled) else Modifier)
                    .then(if (properties.excludeFromSystemGesture) Modifier.systemGestureExclusion() else Modifier)
                    .background(backColor, shape)
                    .clip(shape)
                    .then(surfaceModifier)
                    .then(innerModifier)
                    // 撑开内部，确保用到足够的尺寸
                    .width(IntrinsicSize.Max)
                    .then(
                        couiMenuScrollBar(
                            contentScrollBar,
                            enabled,
                            scrollEnabled,
                            LocalCouiMenuStyle.current.isDark,
                            CouiMenuContentVerticalPadding,
                        ),
                    )
                    .verticalScroll(scrollState, enabled = scrollEnabled)
                    .semantics { isTraversalGroup = true },
                content = {
                    content(scrollState)
                },
            )
        }
        // boxContent is emitted after the menu, so it draws above it and receives the same
        // provider the menu was placed with.
        boxContent(positionProvider)
    }
}
