/*
 * Renders one row of a pop-up menu from a CouiMenuItem, taking colors, shapes and text style from
 * the current LocalCouiMenuStyle. The row's modifier chain stacks an inset clip, a selection fill,
 * a press-state mask, and a toggle or click handler. One interaction source is shared by the mask
 * and the handler. The content then lays out an optional checkbox, an optional icon, the text
 * taking the remaining width, and a sub-menu arrow from left to right.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.R
import com.ralbevio.coui.checkbox.Checkbox
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiText

// The row is CouiMenuItemHeight (40dp) tall; the state insets and content paddings of Menu.kt are
// all taken out of it, so 1.5dp inset plus 6.5dp padding still leaves the text 8dp from the edge.

// Draws one menu row: state mask, optional checkbox, optional icon, text and a sub-menu arrow.
@Composable
internal fun <T> CouiMenuRow(
    item: CouiMenuItem<T>,
    sharedMaskVisible: Boolean,
    subMenuExpanded: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // This source goes to both the mask and the toggle or click modifier, so presses on the
    // handler drive the mask's visuals; remember keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val menuStyle = LocalCouiMenuStyle.current
    val primary = menuStyle.colors.primary
    val onSurface = menuStyle.colors.onSurface
    // Disabled takes precedence over selected, so a disabled selected item is drawn in onSurface
    // at 38% alpha rather than primary.
    val contentColor =
        when {
            !item.enabled -> onSurface.copy(alpha = CouiMenuDefaults.disabledContentAlpha)
            item.selected -> primary
            else -> onSurface
        }
    val stateFillColor = primary.copy(alpha = 0.12f)
    // Padding comes before clip, so the clipped shape, the fill and the mask sit 8dp in from the
    // sides and 1.5dp in from the top and bottom; the trailing padding places the content inside
    // that shape.
    val rowModifier =
        Modifier
            .fillMaxWidth()
            .height(CouiMenuItemHeight)
            .padding(
                horizontal = CouiMenuItemStateHorizontalInset,
                vertical = CouiMenuItemStateVerticalInset,
            )
            .clip(menuStyle.itemShape)
            .then(
                if (item.selected) {
                    Modifier.background(stateFillColor)
                } else {
                    Modifier
                },
            )
            .then(
                couiMenuItemMask(
                    interactionSource = interactionSource,
                    enabled = item.enabled && onClick != null,
                    sharedMaskVisible = sharedMaskVisible,
                    dark = menuStyle.isDark,
                ),
            ).then(
                when {
                    // A non-null checked value makes the row a checkbox-role toggle, otherwise a
                    // plain click; with no onClick the row gets no handler and the mask is
                    // disabled.
                    item.checked != null -> {
                        // The new boolean from toggleable is ignored and the plain callback runs
                        // instead; keying remember on onClick keeps the lambda stable until the
                        // callback changes.
                        val onCheckedChange = remember(onClick) { { _: Boolean -> if (onClick != null) onClick() } }
                        Modifier.toggleable(
                            value = item.checked,
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = item.enabled && onClick != null,
                            role = Role.Checkbox,
                            onValueChange = onCheckedChange,
                        )
                    }

                    onClick != null -> {
                        // onClick is non-null in this branch, so only item.enabled gates the
                        // click.
                        Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = item.enabled,
                            onClick = onClick,
                        )
                    }

                    else -> {
                        Modifier
                    }
                },
            ).padding(
                horizontal = CouiMenuItemContentHorizontalPadding,
                vertical = CouiMenuItemContentVerticalPadding - CouiMenuItemStateVerticalInset,
            )

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox gets no change callback here, so the row's toggleable above carries the
        // interaction.
        if (item.checked != null) {
            Checkbox(
                checked = item.checked,
                enabled = item.enabled,
                shape = menuStyle.checkboxShape,
                borderShape = menuStyle.checkboxBorderShape,
                colors = menuStyle.checkboxColors,
            )
            Spacer(modifier = Modifier.width(CouiMenuItemIconSpacing))
        }

        // takeIf yields null when the item is disabled, so the elvis falls back to contentColor; a
        // null iconTint falls back the same way.
        item.icon?.let { icon ->
            CouiIcon(
                modifier = Modifier.size(CouiMenuItemIconSize),
                imageVector = icon,
                contentDescription = null,
                tint = item.iconTint.takeIf { item.enabled } ?: contentColor,
            )
            Spacer(modifier = Modifier.width(CouiMenuItemIconSpacing))
        }

        // weight(1f) gives the text all leftover width, which pushes the arrow to the row's end.
        CouiText(
            text = item.text,
            color = contentColor,
            style = menuStyle.itemTextStyle,
            modifier = Modifier.weight(1f),
        )
        // The arrow appears only for items with children; its alpha is 0.38 when disabled, 1 while
        // the sub-menu is expanded, and 0.3 otherwise.
        if (item.children.isNotEmpty()) {
            Spacer(modifier = Modifier.width(CouiMenuItemIconSpacing))
            CouiIcon(
                modifier = Modifier.size(width = 14.dp, height = 24.dp),
                painter = painterResource(R.drawable.coui_pop_up_next),
                contentDescription = null,
                tint = onSurface.copy(
                    alpha = if (!item.enabled) CouiMenuDefaults.disabledContentAlpha
                    else if (subMenuExpanded) 1f else 0.3f,
                ),
            )
        }
    }
}
