/*
 * Builds a bottom sheet's header row from three optional parts, each placed by alignment inside
 * one box instead of in a flowing row. The title stays centered on the full width whatever the
 * actions' widths are.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

// The title-and-actions row used by the bottom sheet. It lays out an optional start action,
// an optional centered title and an optional end action inside a single padded box.
@Composable
private fun TitleAndActionsRow(
    title: String?,
    startAction: @Composable (() -> Unit)?,
    endAction: @Composable (() -> Unit)?
) {
    // The outer box fills the width and enforces a minimum height. Its children are positioned
    // independently by align, so none reserves space for the others.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TitleRowMinHeight)
            .padding(start = TitleRowPaddingStart, end = TitleRowPaddingEnd)
    ) {
        // This wrapper is emitted even when startAction is null, in which case it stays empty.
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            startAction?.invoke()
        }

        // A null title emits no text node, leaving only the action slots.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = COUITheme.colorScheme.labelPrimary,
                fontSize = COUITheme.textStyles.headlineS.fontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // Declared after the title, so where the two overlap the end action draws on top.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            endAction?.invoke()
        }
    }
}
