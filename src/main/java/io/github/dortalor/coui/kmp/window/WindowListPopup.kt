/*
 * A list popup in its own window, opened against the composable it is declared in: a rounded card
 * in the theme's surface colour with a soft shadow, lined up with the anchor's start or end edge.
 * A tap outside or Back asks to dismiss it; its content gets that request as LocalDismissState.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.foundation.background
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.layout.ListPopupShadow
import io.github.dortalor.coui.kmp.layout.ListPopupShape
import io.github.dortalor.coui.kmp.theme.LocalDismissState

@Composable
fun WindowListPopup(
    show: Boolean,
    modifier: Modifier = Modifier,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.Start,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    if (!show) return
    val positionProvider = remember(popupPositionProvider, alignment) {
        object : androidx.compose.ui.window.PopupPositionProvider {
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset =
                popupPositionProvider.calculatePosition(anchorBounds, IntRect(IntOffset.Zero, windowSize), layoutDirection, popupContentSize, alignment)
        }
    }
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
    ) {
        CompositionLocalProvider(LocalDismissState provides onDismissRequest) {
            Box(
                modifier
                    .dropShadow(ListPopupShape, ListPopupShadow)
                    .clip(ListPopupShape)
                    .background(ListPopupDefaults.backgroundColor())
                    .widthIn(min = ListPopupDefaults.minWidth)
                    .verticalScroll(rememberScrollState()),
            ) { content() }
        }
    }
}
