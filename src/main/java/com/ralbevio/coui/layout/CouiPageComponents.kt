/*
 * Builds settings-style page layouts in Compose: a palette taken from the theme, grouped card
 * sections with an optional heading and footer, thin dividers, and rows that can be clicked. Group
 * wraps its content in a clipped, card-coloured column, so Item and Divider are meant to sit
 * inside it, and it passes its summary colour to both the heading and Footer. Item builds its row
 * modifier first, adding press feedback and click handling only when onClick is given. It then
 * lays out the icon, the text column and the trailing slot in order.
 */
package com.ralbevio.coui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.couiButtonFeedback
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import com.ralbevio.coui.theme.CouiColorScheme
import com.ralbevio.coui.theme.CouiTheme

/**
 * Maps the theme scheme onto page roles; disabled is onSurface at 30% alpha, so it follows light
 * and dark schemes alike.
 */
internal fun CouiColorScheme.pageColors(): CouiPageColors = CouiPageColors(
    background = background,
    card = card,
    title = onSurface,
    summary = onSurfaceVariant,
    disabled = onSurface.copy(alpha = 0.3f),
    accent = accent,
    divider = outlineVariant,
)

@Composable
fun Group(
    modifier: Modifier = Modifier,
    title: String? = null,
    footer: String? = null,
    headerActions: @Composable RowScope.() -> Unit = {},
    colors: CouiPageColors = CouiPageDefaults.themeColors(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null or empty title counts as no title, so such groups get the smaller groupSpacing
    // instead of categoryTopSpacing above them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (title.isNullOrEmpty()) CouiPageDefaults.groupSpacing else CouiPageDefaults.categoryTopSpacing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!title.isNullOrEmpty()) {
            // The heading row uses the same 32dp horizontal and 8dp vertical inset as Footer, so
            // heading and footer text line up.
            Row(
                modifier = Modifier
                    .padding(horizontal = 32.dp, vertical = 8.dp)
                    .heightIn(min = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take the free width and pushes headerActions to the
                // end; the heading semantics mark it as a heading for accessibility services.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    kind = CouiTextKind.GroupTitle,
                    color = colors.summary,
                    textAlign = TextAlign.Start,
                )
                headerActions()
            }
        }
        // Padding comes before clip and background, so the margin stays outside the card and the
        // card colour is drawn only inside the rounded shape. Children are stacked as given; no
        // dividers are inserted between them.
        Column(
            modifier = Modifier
                .padding(horizontal = CouiPageDefaults.horizontalMargin)
                .fillMaxWidth()
                .clip(CouiPageDefaults.shape)
                .background(colors.card),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        if (!footer.isNullOrEmpty()) {
            Footer(text = footer, color = colors.summary)
        }
    }
}

@Composable
fun Divider(
    modifier: Modifier = Modifier,
    startIndent: Dp = CouiPageDefaults.rowPadding,
    endIndent: Dp = CouiPageDefaults.rowPadding,
    color: Color = CouiTheme.colorScheme.outlineVariant,
) {
    val density = LocalDensity.current
    // At least one physical pixel, whatever the screen density.
    val thickness = with(density) {
        // For example, a height that rounds to 0 px is raised to 1 px, and at density 2.0 that
        // single pixel converts back to 0.5.dp.
        CouiPageDefaults.dividerHeight.roundToPx().coerceAtLeast(1).toDp()
    }
    // The indents are applied before the background, so the line is drawn only between them and
    // the ends stay uncoloured.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = startIndent, end = endIndent)
            .height(thickness)
            .background(color),
    )
}

@Composable
fun Footer(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = CouiTheme.colorScheme.onSurfaceVariant,
) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 8.dp),
        kind = CouiTextKind.GroupFooter,
        color = color,
        textAlign = TextAlign.Start,
    )
}

@Suppress("LongParameterList", "LambdaParameterInRestartableEffect")
@Composable
fun Item(
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    iconSize: Dp = CouiPageDefaults.iconSize,
    summary: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    dark: Boolean = CouiTheme.isDark,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = CouiPageDefaults.rowPadding,
        vertical = CouiPageDefaults.contentPadding,
    ),
    title: @Composable () -> Unit,
) {
    // Padding is applied last, so the feedback and click area covers the whole row, including its
    // content padding.
    val rowModifier = modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = CouiPageDefaults.rowMinHeight)
        .then(
            if (onClick != null) {
                // One remembered source is shared by couiButtonFeedback and clickable, so the
                // press state reaches the custom feedback. indication is null, so no default
                // indication is drawn as well.
                val interactionSource = remember { MutableInteractionSource() }
                Modifier
                    .couiButtonFeedback(
                        dark = dark,
                        interactionSource = interactionSource,
                        enabled = enabled,
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
            } else {
                // Without onClick the row has no click handling, and enabled has no effect on it
                // here.
                Modifier
            },
        )
        .padding(contentPadding)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon sits in a box of fixed size iconSize, centred, with iconSpacing after it,
            // so icons of different sizes keep the text aligned.
            Box(
                modifier = Modifier
                    .padding(end = CouiPageDefaults.iconSpacing)
                    .size(iconSize),
                contentAlignment = Alignment.Center,
            ) {
                icon()
            }
        }
        // weight(1f) keeps trailing at the row's end; spacedBy adds a gap only between children,
        // so a null summary leaves no extra space.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CouiPageDefaults.summarySpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            title()
            summary?.invoke()
        }
        trailing()
    }
}
