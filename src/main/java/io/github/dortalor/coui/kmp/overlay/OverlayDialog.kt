/*
 * A dialog drawn over the screen: DialogContentLayout, with the popup host as its host and the
 * footer as its bottom bar.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import io.github.dortalor.coui.kmp.layout.DialogContentLayout
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * Passes its arguments straight to DialogContentLayout; footer becomes its bottomBar.
 */
@Composable
fun OverlayDialog(
    show: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    summary: String? = null,
    outsideMargin: DpSize = DialogDefaults.outsideMargin,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // PopupLayout takes a State rather than a Boolean, so the host keeps one remembered
    // MutableState and writes visible into it on each composition. The popup adds no transition
    // and no dim of its own, and fillAllScreen is left at its default.
    DialogContentLayout(
        show = show,
        popupHost = { visible, popupContent ->
            val state = remember { mutableStateOf(false) }
            state.value = visible
            COUIPopupUtils.PopupLayout(
                show = state,
                enter = EnterTransition.None,
                exit = ExitTransition.None,
                dimAmount = false,
                renderInRootScaffold = renderInRootScaffold,
                content = popupContent,
            )
        },
        modifier = modifier,
        title = title,
        summary = summary,
        outsideMargin = outsideMargin,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        bottomBar = footer,
        content = content,
    )
}
