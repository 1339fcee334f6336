/*
 * Builds a preference row by passing everything to BasicComponent. It fills that component's end
 * slot with two things: a container for the caller's endActions, then a fixed-size right-arrow
 * image. The enabled flag goes both to BasicComponent and to the arrow, so the arrow's tint
 * follows the row's state. ArrowPreferenceDefaults supplies the arrow colors from the theme.
 * cardListPosition defaults to LocalCardListPosition, so a surrounding card list can set it
 * without an explicit argument.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight

/**
 * A preference item with an arrow icon at the end, indicating navigation or expansion.
 *
 * @param title Text displayed as title.
 * @param modifier Modifier to be applied to the preference layout.
 * @param titleColor Color properties of title.
 * @param summary Text displayed as summary below title.
 * @param summaryColor Color properties of summary.
 * @param startAction Composable displayed at the start of the preference.
 * @param endActions Composable displayed at the end of the preference, before the arrow.
 * @param bottomAction Composable displayed below the preference.
 * @param insideMargin Margin around inside content.
 * @param cardListPosition The position of this preference within a card list.
 * @param onClick Callback invoked when clicking on the preference.
 * @param holdDownState Whether the preference is in a hold-down state.
 * @param enabled Whether the preference is enabled.
 */
@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = {},
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
) {
    // The endAction lambda runs in a RowScope, which is why align and weight can be used on its
    // children. The same scope is passed on to the arrow.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            // Actions Container
            Row(
                modifier = Modifier
                    .padding(end = 4.dp)
                    .align(Alignment.CenterVertically)
                    .weight(1f, false),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The caller's actions sit inside a Row weighted with fill = false. Compose
                // measures unweighted siblings first, so the arrow keeps its 12 by 24 dp. The
                // actions get at most the remaining width, and they don't grow to fill it when
                // they are narrower. Long actions shrink rather than push the arrow out of view.
                endActions()
            }
            // Arrow
            ArrowPreferenceEndAction(
                scope = this,
                enabled = enabled
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        holdDownState = holdDownState,
        enabled = enabled
    )
}

/**
 * Takes the RowScope as a plain parameter instead of being an extension, and then enters it with
 * `with` so the image can use align. The scope has to come from the Row that calls it.
 */
@Composable
private fun ArrowPreferenceEndAction(
    scope: RowScope,
    enabled: Boolean
) {
    // Colors are read on each recomposition, and they come back as a remembered instance keyed on
    // the theme colors.
    val defaultColors = ArrowPreferenceDefaults.endActionColors()

    // The tint is rebuilt only when the color set or the enabled flag changes. It uses whatever
    // color EndActionColors returns for that flag.
    val colorFilter = remember(defaultColors, enabled) { ColorFilter.tint(defaultColors.color(enabled)) }

    with(scope) {
        // contentDescription is null, so accessibility services treat the arrow as decoration and
        // use only the row's own text.
        Image(
            COUIIcons.Basic.ArrowRight,
            modifier = Modifier
                .size(width = 12.dp, height = 24.dp)
                .align(Alignment.CenterVertically),
            contentDescription = null,
            colorFilter = colorFilter
        )
    }
}
