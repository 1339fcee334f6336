/*
 * Shows a list popup by handing all layout, positioning, dimming and dismiss handling to
 * ListPopupLayout, and supplying only the popup host it renders into. That host is
 * COUIPopupUtils.PopupLayout with no transitions, no dim, no dismiss callback and no z-index, so
 * these behaviours come only from the parameters passed to ListPopupLayout. Blur is switched off
 * when the host would already sit inside a backdrop.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.ListPopupLayout
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import io.github.dortalor.coui.kmp.utils.popupHostInsideBackdrop

/**
 * materialBlur and materialEffect both default to the same composition local, so both follow one
 * global switch unless the caller sets them separately.
 */
@Composable
fun OverlayListPopup(
    show: Boolean,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.Start,
    enableWindowDim: Boolean = false,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    renderInRootScaffold: Boolean = true,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    content: @Composable () -> Unit
) {
    // PopupLayout takes a state object rather than a Boolean, so the visible flag is copied into a
    // remembered state on every recomposition to keep the host in step with ListPopupLayout.
    ListPopupLayout(
        show = show,
        popupContent = { visible, hostContent ->
            val state = remember { mutableStateOf(false) }
            state.value = visible
            COUIPopupUtils.PopupLayout(
                show = state,
                enter = EnterTransition.None,
                exit = ExitTransition.None,
                dimAmount = false,
                fillAllScreen = false,
                onDismissRequest = null,
                zIndex = null,
                renderInRootScaffold = renderInRootScaffold,
            ) {
                // Renders the body that ListPopupLayout builds.
                hostContent()
            }
        },
        popupModifier = popupModifier,
        backgroundModifier = backgroundModifier,
        popupPositionProvider = popupPositionProvider,
        alignment = alignment,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        maxHeight = maxHeight,
        minWidth = minWidth,
        preciseClickState = preciseClickState,
        backgroundColor = backgroundColor,
        // Blur is dropped when the popup host already sits inside a backdrop
        materialBlur = if (materialBlur && !popupHostInsideBackdrop(renderInRootScaffold)) {
            // This branch is reached only when materialBlur is true, so it always passes true.
            materialBlur
        } else {
            // Also taken when the caller passed false.
            false
        },
        materialEffect = materialEffect,
        content = content,
    )
}
