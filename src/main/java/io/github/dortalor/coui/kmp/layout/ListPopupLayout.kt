/*
 * The body of a list popup, shown through the popup host the caller hands in. Where it is called
 * is its anchor: the layout it is placed in (or, with a PreciseClickState, the last press inside
 * it). In the host, a screen-wide layer (dimmed with enableWindowDim) takes outside taps as a
 * dismiss request, and the card opens where the position provider puts it against the anchor,
 * at least minWidth wide and at most maxHeight tall, scrolling inside. The card fades in when show
 * turns true and out when it turns false; onDismissFinished follows the exit. materialBlur blurs
 * the popup backdrop a screen provides through LocalPopupMaterialBlur; materialEffect switches the
 * material effects of the content.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.roundToIntRect
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState

/**
 * Shared by the drop shadow, the clip and the material backdrop, so all three follow the same 16
 * dp outline.
 */
internal val ListPopupShape = RoundedCornerShape(16.dp)
/**
 * A soft shadow that sits 4 dp below the card.
 */
internal val ListPopupShadow = Shadow(radius = 24.dp, offset = DpOffset(0.dp, 4.dp), alpha = 0.15f)
/**
 * Blur radius handed to the backdrop spec; it is used only when materialBlur is on.
 */
private const val ListPopupBlurRadius = 30f

@Composable
fun ListPopupLayout(
    show: Boolean,
    popupContent: @Composable (visible: Boolean, hostContent: @Composable () -> Unit) -> Unit,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.Start,
    enableWindowDim: Boolean = false,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = false,
    materialEffect: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Window coordinates of the anchor, zero until the first layout pass, so a popup opened before
    // that is placed against the window's top-left corner.
    var anchorBounds by remember { mutableStateOf(IntRect.Zero) }
    // A point-sized layout that reads the bounds of the layout the popup is declared in.
    Layout(Modifier.onGloballyPositioned { anchorBounds = (it.parentLayoutCoordinates ?: it).boundsInWindow().roundToIntRect() }) { _, _ ->
        layout(0, 0) {}
    }

    // Starts false so that showing the popup always runs its enter animation.
    val visibleState = remember { MutableTransitionState(false) }
    visibleState.targetState = show
    // Stays true until the fade-out ends, which keeps the host open while the card is still
    // leaving.
    val hostShown = show || visibleState.currentState
    // Guards the callback so that the initial false value of hostShown does not count as a
    // finished dismissal.
    var opened by remember { mutableStateOf(false) }
    val latestOnDismissFinished = rememberUpdatedState(onDismissFinished)
    // Relaunched on each change of hostShown; the close callback is read through
    // rememberUpdatedState, so a newly passed lambda is the one that runs.
    LaunchedEffect(hostShown) {
        if (hostShown) {
            opened = true
        } else if (opened) {
            opened = false
            latestOnDismissFinished.value?.invoke()
        }
    }

    // Falls back to a plain background when materialBlur is off or no backdrop is provided; the
    // tint colour is still applied through the spec when blurring.
    val backdrop = if (materialBlur) LocalPopupMaterialBlur.current else null
    val surface = backdrop?.materialBackdrop(MaterialBackdropSpec(blurRadius = ListPopupBlurRadius, tintColor = backgroundColor), ListPopupShape)
        ?: Modifier.background(backgroundColor)
    // The host gets hostShown, so it stays open while the exit animation runs.
    popupContent(hostShown) {
        // Window position of the host layer, used to turn the anchor's window coordinates into
        // host-local ones; zero until this layer is placed.
        var hostOrigin by remember { mutableStateOf(Offset.Zero) }
        // The dim layer, unlike the card, is not animated: it appears and vanishes together with
        // the host.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { hostOrigin = it.positionInWindow() }
                .then(if (enableWindowDim) Modifier.background(COUITheme.colorScheme.mask) else Modifier)
                .pointerInput(onDismissRequest) { detectTapGestures { onDismissRequest?.invoke() } },
        ) {
            // The card fades and scales in from 90 % but only fades out.
            AnimatedVisibility(visibleState, enter = fadeIn() + scaleIn(initialScale = 0.9f), exit = fadeOut()) {
                // The card is measured with minWidth clamped to the available width (a 200 dp
                // minimum in a 160 dp host becomes 160 dp), no minimum height, and maxHeight
                // clamped to the host height or, when null, the whole host height.
                Layout(
                    content = {
                        Box(
                            popupModifier
                                // Taps on the popup stay on it rather than dismissing.
                                .pointerInput(Unit) { detectTapGestures { } }
                                .dropShadow(ListPopupShape, ListPopupShadow)
                                .clip(ListPopupShape)
                                .then(surface)
                                .then(backgroundModifier)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            // Items inside the card can read the dismiss callback and the
                            // material-effect switch from these locals.
                            CompositionLocalProvider(
                                LocalDismissState provides onDismissRequest,
                                LocalCOUIMaterialEffectEnabled provides materialEffect,
                                content = content,
                            )
                        }
                    },
                ) { measurables, constraints ->
                    val card = measurables.first().measure(
                        Constraints(
                            minWidth = minWidth.roundToPx().coerceAtMost(constraints.maxWidth),
                            maxWidth = constraints.maxWidth,
                            maxHeight = maxHeight?.roundToPx()?.coerceAtMost(constraints.maxHeight) ?: constraints.maxHeight,
                        ),
                    )
                    // A precise click state may replace the anchor bounds. Subtracting the host
                    // origin converts them to host coordinates: an anchor at x = 300 in the
                    // window, in a host whose origin is at x = 100, ends up at x = 200.
                    val anchor = (preciseClickState?.anchorBounds(anchorBounds) ?: anchorBounds).translate(-hostOrigin.round())
                    // The whole host area serves as the window bounds, so the provider keeps the
                    // card inside the host.
                    val position = popupPositionProvider.calculatePosition(
                        anchor,
                        IntRect(0, 0, constraints.maxWidth, constraints.maxHeight),
                        layoutDirection,
                        IntSize(card.width, card.height),
                        alignment,
                    )
                    // The layout claims the full host size, so the card's position is relative to
                    // the host origin.
                    layout(constraints.maxWidth, constraints.maxHeight) { card.place(position) }
                }
            }
        }
    }
}
