/*
 * Pieces of the preference rows: a category header (its title, in the small or the regular style
 * by title type, then a trailing slot) and the padded slot of a row's start action.
 */
package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.PreferenceCategoryTitleType
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * titleType defaults to Small here; a caller who passes null gets the regular headlineXS title.
 */
@Composable
internal fun PreferenceCategoryRow(
    title: String,
    titleColor: Color,
    insideMargin: PaddingValues,
    modifier: Modifier = Modifier,
    titleType: PreferenceCategoryTitleType? = PreferenceCategoryTitleType.Small,
    trailing: @Composable RowScope.() -> Unit,
) {
    // fillMaxWidth comes before padding, so insideMargin is taken from inside the full width.
    Row(modifier.fillMaxWidth().padding(insideMargin), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title the width left after trailing is measured, so the trailing
        // slot keeps its size at the end. The heading semantics mark the title as a heading for
        // accessibility services.
        Text(
            text = title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = titleColor,
            style = if (titleType == PreferenceCategoryTitleType.Small) COUITheme.textStyles.bodyS else COUITheme.textStyles.headlineXS,
            fontWeight = FontWeight.Medium,
        )
        // It runs in RowScope, so the trailing content can use weight or align itself.
        trailing()
    }
}

@Composable
internal fun StartActionSlot(
    modifier: Modifier = Modifier,
    rightPadding: Dp,
    content: @Composable () -> Unit,
) {
    // Pads only the end side; the content sits at the start and is centred vertically.
    Box(modifier.padding(end = rightPadding), contentAlignment = Alignment.CenterStart) { content() }
}
