/*
 * Stand-in for Miuix's bottom navigation bar (top.yukonga.miuix.kmp, which no registry serves),
 * written from the app's own calls only (BlogDock.kt: FixedNavigation and heightDp): a row of
 * items, each drawing its icon and label in the colours it is given and calling onClick on a tap.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The bar: an optional hairline on top, then the items in one row of ItemHeight. */
@Composable
fun NavigationBar(
    modifier: Modifier,
    color: Color,
    showDivider: Boolean,
    defaultWindowInsetsPadding: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().background(color)
        .then(if (defaultWindowInsetsPadding) Modifier.navigationBarsPadding() else Modifier)) {
        if (showDivider) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x1F808080)))
        Row(Modifier.fillMaxWidth().height(NavigationBarDefaults.ItemHeight),
            verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/** One tab: icon over label, tinted by selection, sharing the row's width with its siblings. */
@Composable
fun RowScope.NavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    colors: NavigationBarItemColors,
) {
    val tint = if (selected) colors.selectedIconColor else colors.unselectedIconColor
    Column(Modifier.weight(1f).fillMaxHeight().then(modifier)
        .selectable(selected = selected, role = Role.Tab, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Image(icon, null, Modifier.size(26.dp), colorFilter = ColorFilter.tint(tint))
        BasicText(label, style = TextStyle(color = tint, fontSize = 12.sp))
    }
}

class NavigationBarItemColors(val selectedIconColor: Color, val unselectedIconColor: Color)

object NavigationBarDefaults {
    val ItemHeight = 64.dp

    fun navigationBarItemColors(unselectedIconColor: Color, selectedIconColor: Color) =
        NavigationBarItemColors(selectedIconColor, unselectedIconColor)
}
