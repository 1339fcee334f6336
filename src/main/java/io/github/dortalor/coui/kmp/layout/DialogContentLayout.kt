/*
 * The body of a dialog, shown through the popup host the caller hands in: a dimmed screen (with
 * enableWindowDim) and, in the middle, a rounded panel with the title, the summary (scrolling past
 * summaryMaxHeight), the content, contentBottomPadding, then the bottom bar. The panel scales and
 * fades in when show turns true and out when it turns false; the host stays open until the exit
 * has run out, and onDismissFinished follows. A tap outside the panel or Back asks to dismiss.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The scale the panel grows from as it enters and shrinks back to as it leaves, so at 0.9 it opens
 * from 90 % of its measured size.
 */
private const val DialogScaleStart = 0.9f

/**
 * The show Boolean drives the transition and Back handling; popupHost receives hostShown instead,
 * and it must keep the popup content composed for as long as that value is true so the exit
 * animation can play.
 */
@Composable
fun DialogContentLayout(
    show: Boolean,
    popupHost: @Composable (show: Boolean, popupContent: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    backgroundColor: Color = Color.Unspecified,
    outsideMargin: DpSize = DialogDefaults.outsideMargin,
    insideMargin: DpSize = DialogDefaults.insideMargin,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    contentBottomPadding: Dp = DialogDefaults.CustomContentPaddingBottom,
    summaryMaxHeight: Dp = Dp.Unspecified,
    materialStroke: Boolean = false,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Starting from false means a first composition with show already true still runs the enter
    // animation rather than popping in at full size.
    val visibleState = remember { MutableTransitionState(false) }
    // The target is reassigned on every composition; currentState reaches false only once the exit
    // animation has finished.
    visibleState.targetState = show
    // The host stays open through the exit: when show turns false, currentState is still true
    // until fadeOut and scaleOut end, so hostShown goes false only then; on opening, show alone
    // makes it true at once.
    val hostShown = show || visibleState.currentState
    // Set once the host has really been shown, so the first composition, where hostShown starts
    // false, does not report a finished dismissal.
    var opened by remember { mutableStateOf(false) }
    // The effect restarts only when hostShown changes, so it reads the latest callback through
    // this state rather than the lambda captured at launch.
    val latestOnDismissFinished = rememberUpdatedState(onDismissFinished)
    // Each change of hostShown relaunches this effect.
    LaunchedEffect(hostShown) {
        if (hostShown) {
            opened = true
        } else if (opened) {
            opened = false
            // Runs once per close, after the exit animation has ended and the host has been told
            // to hide.
            latestOnDismissFinished.value?.invoke()
        }
    }
    // Back is intercepted only while show is true and a dismiss callback exists, so it is not
    // caught during the exit animation; a Back gesture only asks to dismiss, and the caller has to
    // set show to false itself.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = show && onDismissRequest != null,
        onBackCompleted = { onDismissRequest?.invoke() },
    )

    // Unspecified colours fall back to the dialog defaults, resolved here outside the popup host.
    val titleColorResolved = titleColor.takeOrElse { DialogDefaults.titleColor() }
    val summaryColorResolved = summaryColor.takeOrElse { DialogDefaults.summaryColor() }
    val panelColor = backgroundColor.takeOrElse { DialogDefaults.backgroundColor() }
    val titleMaxHeight = DialogDefaults.titleMaxHeight()
    // The host gets hostShown, not show, so it stays open while the exit animation runs.
    popupHost(hostShown) {
        // Tap detection sits before the top padding, so taps in the inset area also count as
        // outside taps; keying on onDismissRequest restarts detection whenever a new callback is
        // passed.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(onDismissRequest) { detectTapGestures { onDismissRequest?.invoke() } }
                .padding(top = topInset ?: 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The dim layer shares the panel's transition state, so it fades in and out in step
            // with the panel.
            if (enableWindowDim) {
                AnimatedVisibility(visibleState, enter = fadeIn(), exit = fadeOut()) {
                    Box(Modifier.fillMaxSize().background(COUITheme.colorScheme.mask))
                }
            }
            // Enter and exit mirror each other: a fade combined with a scale between
            // DialogScaleStart and full size.
            AnimatedVisibility(
                visibleState,
                enter = fadeIn() + scaleIn(initialScale = DialogScaleStart),
                exit = fadeOut() + scaleOut(targetScale = DialogScaleStart),
            ) {
                // The outside margin is applied before the size caps and the tap catcher, so
                // MaxWidth and MaxHeight limit the panel itself, and taps in the margin still
                // reach the outer layer and dismiss.
                Column(
                    modifier
                        .padding(horizontal = outsideMargin.width, vertical = outsideMargin.height)
                        .widthIn(max = DialogDefaults.MaxWidth)
                        .heightIn(max = DialogDefaults.MaxHeight)
                        // Taps on the panel stay on it rather than dismissing.
                        .pointerInput(Unit) { detectTapGestures { } }
                        .squircleSurface(panelColor, DialogDefaults.CornerRadius, smoothing = COUIRoundCorner.Large.weight)
                        .then(backgroundModifier)
                        .materialStroke(MaterialStrokePresets.sheetLight, MaterialStrokePresets.sheetDark, DialogDefaults.CornerRadius, DialogDefaults.CornerRadius, materialStroke),
                ) {
                    // The top inside margin is a spacer, not padding, so the sections below can
                    // scroll right up to it.
                    Spacer(Modifier.height(insideMargin.height))
                    if (title != null) {
                        // A title taller than titleMaxHeight scrolls on its own; the horizontal
                        // padding comes after verticalScroll, so it sits inside the scrolling
                        // content.
                        Text(
                            text = title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = titleMaxHeight)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = insideMargin.width),
                            color = titleColorResolved,
                            style = COUITheme.textStyles.headlineS,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                    if (summary != null) {
                        // With the default Dp.Unspecified the height cap sets no limit, so the
                        // summary scrolls only when a real summaryMaxHeight is given.
                        Text(
                            text = summary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = summaryMaxHeight)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = insideMargin.width, vertical = 8.dp),
                            color = summaryColorResolved,
                            style = COUITheme.textStyles.bodyM,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Column measures weighted children last, so the content gets only the height
                    // left after the title, summary, padding and bottom bar; fill = false lets it
                    // stay smaller, and the bottom bar stays visible under the MaxHeight cap.
                    Box(Modifier.weight(1f, fill = false)) { content() }
                    Spacer(Modifier.height(contentBottomPadding))
                    // The bar comes last and is measured before the weighted content, so it is
                    // never pushed out of the panel.
                    bottomBar?.invoke()
                }
            }
        }
    }
}
