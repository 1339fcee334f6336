/*
 * A button holding an icon: at least minWidth × minHeight, clickable with the COUI press feedback,
 * on a rounded background of the theme's secondary colour unless showBackground is off.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIIndication

/**
 * Content is centred in a box at least 40 × 40 dp by default. COUIIndication gets backgroundColor
 * even when showBackground is false.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showBackground: Boolean = true,
    backgroundColor: Color = COUITheme.colorScheme.secondary,
    cornerRadius: Dp = 20.dp,
    minWidth: Dp = 40.dp,
    minHeight: Dp = 40.dp,
    content: @Composable () -> Unit,
) {
    // Remembered so that one source survives recomposition; clickable and the indication track
    // presses through it.
    val source = remember { MutableInteractionSource() }
    // The order matters: the minimum size comes first, then the background and the clip, and
    // clickable last, so the press feedback is clipped to the squircle. With enabled false, clicks
    // are ignored but Role.Button stays.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth, minHeight)
            .then(if (showBackground) Modifier.squircleBackground(backgroundColor, cornerRadius) else Modifier)
            .clip(SquircleShape(cornerRadius, COUIRoundCorner.UnspecifiedWeight))
            .clickable(source, COUIIndication(backgroundColor), enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
