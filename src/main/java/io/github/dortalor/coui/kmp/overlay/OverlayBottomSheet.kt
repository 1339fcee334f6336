/*
 * A bottom sheet drawn over the screen: BottomSheetContentLayout in the popup host, with the sheet's
 * state held here. When show turns true the sheet slides up from below over a fading scrim; when it
 * turns false it slides back down and, once gone, onDismissCancel is called. A drag down past half
 * its height (or a fling), Back, a tap on the scrim or a dismiss request from its content slides it
 * away and then asks the caller to dismiss through onDismissRequest; the caller hides it by passing
 * show = false.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.layout.BottomSheetContentLayout
import io.github.dortalor.coui.kmp.layout.PanelState
import io.github.dortalor.coui.kmp.layout.SettleResponse
import io.github.dortalor.coui.kmp.layout.animateShowProgress
import io.github.dortalor.coui.kmp.layout.bottomSheetHideAnimation
import io.github.dortalor.coui.kmp.layout.dismissOrSettleBack
import io.github.dortalor.coui.kmp.layout.panelSpring
import io.github.dortalor.coui.kmp.layout.rememberSheetGeometry
import io.github.dortalor.coui.kmp.layout.systemTopInset
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import kotlinx.coroutines.channels.Channel

/**
 * Corner radius handed to BottomSheetContentLayout as cornerRadius.
 */
private val SheetCornerRadius = 28.dp
/**
 * Default insideMargin: 24 dp in both width and height of the DpSize.
 */
private val SheetInsideMargin = DpSize(24.dp, 24.dp)

/**
 * Every layout option not listed in the parameters is fixed in the BottomSheetContentLayout call
 * below.
 */
@Composable
fun OverlayBottomSheet(
    show: Boolean,
    title: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    onDismissCancel: (() -> Unit)? = null,
    insideMargin: DpSize = SheetInsideMargin,
    renderInRootScaffold: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Scope that outlives recompositions; dismiss launches its work here and the layout gets it
    // too.
    val scope = rememberCoroutineScope()
    // A State that always reads the newest show, so the layout sees the current value without
    // being handed a new lambda.
    val sheetVisible = rememberUpdatedState(show)
    // Drives the popup host apart from show: it turns true at once on show, but false only after
    // the hide animation, so the popup stays composed while the sheet slides out.
    val hostShown = remember { mutableStateOf(false) }
    val openProgress = remember { Animatable(0f) }
    val centerAlpha = remember { Animatable(0f) }
    val dragOffsetY = remember { Animatable(0f) }
    // One mutable height in px shared by the layout and dismissOrSettleBack; it starts at 0.
    val sheetHeightPx = remember { mutableIntStateOf(0) }
    // Scrim alpha factor; reset to 1 on each show.
    val dimAlpha = remember { mutableFloatStateOf(1f) }
    val restState = remember { mutableIntStateOf(PanelState.expanded) }
    // Conflated, so only the newest offset waits: if drags send faster than snapTo runs, the sheet
    // jumps to the latest offset instead of replaying a queue.
    val dragChannel = remember { Channel<Float>(Channel.CONFLATED) }
    // The remembered dismiss lambda and the long-running effect read these, so they call the
    // caller's current callbacks.
    val latestOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val latestOnDismissCancel = rememberUpdatedState(onDismissCancel)

    // Drags and back gestures send the sheet's offset here; it follows each one at once.
    LaunchedEffect(dragChannel) {
        // dragChannel is remembered, so this loop starts once and runs until the sheet leaves
        // composition.
        for (offset in dragChannel) dragOffsetY.snapTo(offset)
    }
    // Keyed on show, so each change cancels the branch still running and starts the other one.
    LaunchedEffect(show) {
        if (show) {
            // Clear what a drag, a dismiss or a change of rest state left behind, so a reopened
            // sheet starts fully expanded with a full scrim.
            dragOffsetY.snapTo(0f)
            dimAlpha.floatValue = 1f
            restState.intValue = PanelState.expanded
            // The host opens before the animation so the sheet is composed while it animates in.
            hostShown.value = true
            animateShowProgress(openProgress, centerAlpha)
        } else if (hostShown.value) {
            bottomSheetHideAnimation(this, openProgress, centerAlpha)
            // Only after the hide animation returns does the host close and onDismissCancel run.
            hostShown.value = false
            latestOnDismissCancel.value?.invoke()
        }
    }

    // No enter, exit or dim of its own: the sheet and its scrim (showScrim = true) do all the
    // motion.
    COUIPopupUtils.PopupLayout(
        show = hostShown,
        enter = EnterTransition.None,
        exit = ExitTransition.None,
        dimAmount = false,
        fillAllScreen = false,
        renderInRootScaffold = renderInRootScaffold,
    ) {
        val topInset = systemTopInset()
        // Wrapped in a State so the remembered dismiss lambda reads the current geometry.
        val geometryState = rememberUpdatedState(rememberSheetGeometry(centered = false, handlePanel = false, topInset = topInset))
        // Remembered once; it only touches the remembered dragOffsetY, so nothing it captures goes
        // stale.
        val settle: suspend () -> Unit = remember { { dragOffsetY.animateTo(0f, panelSpring(SettleResponse)) } }
        val dismiss: () -> Unit = remember {
            {
                // The first argument is true here. The callback goes through
                // latestOnDismissRequest, so a new onDismissRequest is used without rebuilding the
                // lambda.
                dismissOrSettleBack(
                    true, { latestOnDismissRequest.value?.invoke() }, scope, geometryState,
                    dragOffsetY, sheetHeightPx, dimAlpha, settle,
                )
            }
        }
        // backEnabled follows show, not hostShown, so Back handling stops as soon as the caller
        // hides the sheet, while it is still sliding out.
        BottomSheetContentLayout(
            backEnabled = show,
            scope = scope,
            settleSheet = settle,
            dismissEnabled = true,
            sheetVisible = sheetVisible,
            sheetTranslationY = dragOffsetY,
            dragChannel = dragChannel,
            onBackSettled = {},
            showScrim = true,
            isCenterMode = false,
            centerAlpha = centerAlpha,
            openProgress = openProgress,
            dismissOnOutsideTap = true,
            topInset = topInset,
            onDismissRequest = dismiss,
            sheetHeightPx = sheetHeightPx,
            scrimAlphaFactor = dimAlpha,
            modifier = Modifier,
            geometry = geometryState.value,
            title = title,
            backgroundColor = COUITheme.colorScheme.surface,
            cornerRadius = SheetCornerRadius,
            sheetMaxWidth = Dp.Infinity,
            outsideMargin = DpSize.Zero,
            insideMargin = insideMargin,
            defaultWindowInsetsPadding = true,
            dragHandleColor = COUITheme.colorScheme.dragHandle,
            showDragHandle = true,
            isModeSwitching = false,
            showInMaxHeight = false,
            showHeader = true,
            draggable = true,
            enablePullUp = true,
            enableNestedScroll = true,
            restState = restState,
            backgroundModifier = Modifier,
            materialStroke = false,
            startAction = null,
            endAction = null,
            content = content,
        )
    }
}
