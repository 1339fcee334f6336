/*
 * Builds the modal layer of a bottom sheet: an optional scrim, a full-screen box that can turn
 * outside taps into a dismiss request, and the sheet itself, which is either centered (scaled and
 * faded) or anchored at the bottom (slid up). A predictive back gesture fades the scrim through
 * scrimAlphaFactor and feeds drag offsets into dragChannel. When the gesture completes, the sheet
 * either slides away and then requests dismissal, or settles back. The shared state
 * (sheetHeightPx, scrimAlphaFactor, sheetTranslationY, openProgress) is read inside draw and
 * graphicsLayer lambdas, so animation changes redraw those layers without recomposing.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

@Composable
internal fun BottomSheetContentLayout(
    backEnabled: Boolean,
    scope: CoroutineScope,
    settleSheet: suspend () -> Unit,
    dismissEnabled: Boolean,
    sheetVisible: State<Boolean>,
    sheetTranslationY: Animatable<Float, AnimationVector1D>,
    dragChannel: Channel<Float>,
    onBackSettled: () -> Unit,
    showScrim: Boolean,
    isCenterMode: Boolean,
    centerAlpha: Animatable<Float, AnimationVector1D>,
    openProgress: Animatable<Float, AnimationVector1D>,
    dismissOnOutsideTap: Boolean,
    topInset: Dp,
    onDismissRequest: () -> Unit,
    sheetHeightPx: MutableIntState,
    scrimAlphaFactor: MutableFloatState,
    modifier: Modifier,
    geometry: SheetGeometry,
    title: String?,
    backgroundColor: Color,
    cornerRadius: Dp,
    dragHandleWidth: Dp,
    dragHandleColor: Color,
    titleColor: Color,
    drawMaskAboveBar: Boolean,
    dividerColor: Color,
    showDragHandle: Boolean,
    isModeSwitching: Boolean,
    isDraggable: Boolean,
    specialRoundness: Boolean,
    needReachTopWhenExpand: Boolean,
    isHalfExpandedEnabled: Boolean,
    isFullExpandedEnabled: Boolean,
    extraBottomPadding: MutableIntState,
    contentModifier: Modifier,
    scrollEnabled: Boolean,
    titleBar: (@Composable () -> Unit)?,
    bottomAction: (@Composable () -> Unit)?,
    content: @Composable () -> Unit
) {
    val backEventState = rememberNavigationEventState(NavigationEventInfo.None)

    // A cancelled back gesture only resettles the sheet; settleSheet runs in the caller's scope
    // because this callback is not suspending.
    val onBackCancelled: () -> Unit = remember(scope, settleSheet) { { scope.launch { settleSheet() } } }
    // sheetHeightPx is read when the callback runs, not when it is remembered. For a height of 800
    // the sheet animates its translation to 800, below its resting place, and only then is
    // onDismissRequest called.
    val onBackCompleted: () -> Unit = remember(dismissEnabled, sheetVisible, scope, sheetTranslationY, settleSheet) {
        {
            if (dismissEnabled && sheetVisible.value) {
                scope.launch {
                    sheetTranslationY.animateTo(sheetHeightPx.intValue.toFloat())
                    onDismissRequest()
                }
            } else {
                // The gesture may have faded the scrim partway, so it is restored to full strength
                // before the sheet resettles.
                scrimAlphaFactor.floatValue = 1.0f
                scope.launch { settleSheet() }
            }
        }
    }

    NavigationBackHandler(
        state = backEventState,
        isBackEnabled = backEnabled,
        onBackCancelled = onBackCancelled,
        onBackCompleted = onBackCompleted
    )

    // Keyed on dismissEnabled, so a change restarts the collector and clears inProgress.
    LaunchedEffect(dismissEnabled) {
        var inProgress = false
        // snapshotFlow emits each time the back handler's transition state changes.
        snapshotFlow { backEventState.transitionState }.collect { transition ->
            if (!dismissEnabled || !sheetVisible.value) return@collect
            if (transition is NavigationEventTransitionState.InProgress) {
                inProgress = true
                // With progress 0.25 and a sheet height of 800, the scrim factor becomes 0.75 and
                // 200 px is sent as a drag offset; trySend never suspends the collector.
                val progress = transition.latestEvent.progress
                scrimAlphaFactor.floatValue = 1.0f - progress
                dragChannel.trySend(progress * sheetHeightPx.intValue)
            } else if (inProgress) {
                inProgress = false
                scrimAlphaFactor.floatValue = 1.0f
                onBackSettled()
            }
        }
    }

    // Scrim behind the sheet, faded by the open (or center-mode alpha) progress
    if (showScrim) {
        val maskColor = COUITheme.colorScheme.mask
        // Only the lambda is remembered; the animated values and scrimAlphaFactor are read at draw
        // time.
        val scrimDrawBehind = remember(isCenterMode, centerAlpha, openProgress, maskColor) {
            { it: DrawScope ->
                val progress = if (isCenterMode) centerAlpha.value else openProgress.value
                // Mask alpha 0.5, factor 0.75 and progress 1 give a drawn alpha of 0.375.
                it.drawRect(color = maskColor.copy(alpha = maskColor.alpha * scrimAlphaFactor.floatValue * progress))
            }
        }
        Box(modifier = Modifier.fillMaxSize().drawBehind(scrimDrawBehind))
    }

    // The full-screen box always exists, but taps and the accessibility click dismiss only when
    // both flags are true; pointerInput is keyed on this, so the detector restarts when it flips.
    val scrimActive = dismissEnabled && dismissOnOutsideTap
    Box(
        modifier = Modifier.fillMaxSize().pointerInput(scrimActive) { if (scrimActive) detectTapGestures(onTap = { onDismissRequest() }) }
            .semantics { if (scrimActive) onClick("Dismiss") { onDismissRequest(); true } }
            .then(if (isCenterMode) Modifier.padding(top = topInset, bottom = BottomSheetDefaults.largeScreenMarginBottom) else Modifier),
        contentAlignment = if (isCenterMode) Alignment.Center else Alignment.BottomCenter
    ) {
        // Center mode scales and fades in; otherwise the sheet slides up from its own height
        val sheetModifier = modifier.graphicsLayer {
            // sheetTranslationY holds the extra offset from drags and back gestures, added on top
            // of the opening motion.
            val anim = sheetTranslationY.value
            if (isCenterMode) {
                // The scale runs linearly from CenterScaleStart at progress 0 to 1 at progress 1.
                val scale = CenterScaleStart + (1.0f - CenterScaleStart) * openProgress.value
                scaleX = scale
                scaleY = scale
                alpha = centerAlpha.value
                translationY = anim
            } else {
                // Before the sheet has been measured its height is 0, so the window height is used
                // and the sheet still starts fully off-screen.
                val open: Float = sheetHeightPx.intValue.toFloat().takeIf { v -> v > 0f } ?: geometry.windowHeightPx
                // Height 600, progress 0.5 and no drag offset give a translation of 300.
                translationY = open * (1.0f - openProgress.value) + anim
            }
        }
        // Mode switching forces the handle to show and dragging to work, whatever the caller's
        // flags.
        val dragHandleVisible = showDragHandle || isModeSwitching
        val dragEnabled = isDraggable || isModeSwitching
        // Dismiss requests from inside the sheet are dropped while dismissEnabled is false.
        val onSheetDismiss = { if (dismissEnabled) onDismissRequest() }
        // The bar sees the dismiss callback as LocalDismissState, with backdrop, blur and
        // card-list position cleared; a null bar stays null.
        val sheetTitleBar = titleBar?.let { bar ->
            @Composable {
                CompositionLocalProvider(
                    LocalDismissState provides onDismissRequest,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    bar()
                }
            }
        }
        // Same wrapping as the title bar, for the bottom action.
        val sheetBottomAction = bottomAction?.let { action ->
            @Composable {
                CompositionLocalProvider(
                    LocalDismissState provides onDismissRequest,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    action()
                }
            }
        }
        // Arguments are positional, so their order must match BottomSheetContent's parameter list
        // exactly.
        BottomSheetContent(
            title, backgroundColor, cornerRadius, dragHandleWidth, dragHandleColor, titleColor, drawMaskAboveBar,
            dividerColor, geometry, topInset, dragHandleVisible, dragEnabled, specialRoundness, dismissEnabled,
            needReachTopWhenExpand, isHalfExpandedEnabled, isFullExpandedEnabled, sheetHeightPx, extraBottomPadding,
            sheetTranslationY, scrimAlphaFactor, dragChannel, onSheetDismiss, sheetModifier, contentModifier,
            scrollEnabled, sheetTitleBar, sheetBottomAction
        ) {
            // Content gets the same locals as the bar and the action, so nested components can
            // dismiss the sheet without a backdrop leaking in.
            CompositionLocalProvider(
                LocalDismissState provides onDismissRequest,
                LocalMaterialBackdrop provides null,
                LocalPopupMaterialBlur provides null,
                LocalCardListPosition provides CardListPosition.None
            ) {
                content()
            }
        }
    }
}
