/*
 * Rows of popup lists. popupListItem makes a row selectable or clickable (long press too) with the
 * COUI press and hover feedback; forceHovered keeps the feedback on, suppressHover keeps it off
 * while a press is handed over. A gesture host, when a popup provides one, tracks the cells of a
 * horizontal row through their handles: their bounds, mask shape, enabled state and click.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIIndication

/** One cell of a horizontal popup row as the gesture host sees it. */
class PopupListItemHandle {
    var isHorizontal = false
    var isEnabled = true
    var onClick: () -> Unit = {}
    var left = 0
    var right = 0
    var localTop = 0f
    var localBottom = 0f
    var maskRadius = 0f
    var maskHeightCap = 0f
}

/** Follows a drag across the cells of a popup and clicks the one it ends on. */
interface PopupListGestureHost {
    fun register(handle: PopupListItemHandle)
    fun unregister(handle: PopupListItemHandle)
}

val LocalPopupListGestureHost = staticCompositionLocalOf<PopupListGestureHost?> { null }

/** Lets the gesture host find a horizontal row's cell handles among the popup's children. */
class PopupHorizontalRowParentData(val handles: () -> List<PopupListItemHandle>) : ParentDataModifier {
    override fun Density.modifyParentData(parentData: Any?): Any = this@PopupHorizontalRowParentData
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun Modifier.popupListItem(
    isSelected: Boolean,
    enabled: Boolean,
    role: Role,
    hasIcon: Boolean,
    singleLine: Boolean = true,
    hasSubmenu: Boolean = false,
    forceHovered: Boolean = false,
    suppressHover: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    val source = remember { MutableInteractionSource() }
    HoldDownObserver(holdDown = forceHovered, interactionSource = source)
    val indication = if (suppressHover) null else COUIIndication(COUITheme.colorScheme.surface)
    return semantics { selected = isSelected }.combinedClickable(
        interactionSource = source,
        indication = indication,
        enabled = enabled,
        role = role,
        onLongClick = onLongClick,
        onClick = onClick,
    )
}
