/*
 * Draws a bottom tab bar in one of three design-system styles, with one item per entry in
 * BlogNavigation.TABS, and builds the tab icons from SVG path strings. The bar holds no selection
 * state. The caller passes the selected index, and a tap only calls choose with the tapped index,
 * so the caller must pass that index back as selected for the highlight to move. TabGlyphs is
 * indexed in step with TABS.
 */
package cyou.guojiale.blog

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import java.util.function.IntConsumer
import top.yukonga.miuix.kmp.basic.NavigationBarDefaults

/**
 * The color is an ARGB int. p must hold at least six entries, because style 1 reads p[2], p[3] and
 * p[5], and the other styles read p[2] and p[3].
 */
@Composable
fun FixedNavigation(style: Int, selected: Int, color: Int, p: IntArray, choose: IntConsumer) {
    val l = Color(color)
    // style 1: Material 3, style 2: COUI, anything else: MIUIX
    when (style) {
        // Zero insets stop the bar from adding system-bar padding. Zero tonal elevation keeps the
        // container exactly the given color.
        1 -> NavigationBar(containerColor = l, tonalElevation = 0.dp, windowInsets = WindowInsets(0, 0, 0, 0)) {
            BlogNavigation.TABS.forEachIndexed { index, s -> val z = index == selected
                // Going by the Material 3 parameter order, p[2] colors the selected icon and
                // label, p[5] the indicator, and p[3] the unselected icon and label.
                NavigationBarItem(z, { choose.accept(index) }, { Icon(TabGlyphs[index], null) }, label = { Text(s) }, colors = NavigationBarItemDefaults.colors(Color(p[2]), Color(p[2]), Color(p[5]), Color(p[3]), Color(p[3])))
            } }
        2 -> io.github.dortalor.coui.kmp.basic.NavigationBar(color = l, showDivider = false) {
            BlogNavigation.TABS.forEachIndexed { index, s -> val z = index == selected
                    // The selected tab springs to full size and the others rest at 90%. A damping
                    // ratio of 0.51 lets the scale overshoot before settling.
                    val f = if (z) 1f else .9f
                    val state = animateFloatAsState(f, spring(.51f, 400f), label = "coui-tab")
                    io.github.dortalor.coui.kmp.basic.NavigationBarItem(z, { choose.accept(index) }, TabGlyphs[index], s, Modifier.graphicsLayer { scaleX = state.value; scaleY = state.value })
            } }
        else -> top.yukonga.miuix.kmp.basic.NavigationBar(Modifier, l, false, false) {
            BlogNavigation.TABS.forEachIndexed { index, s -> val z = index == selected
                    // A negative translationY lifts the selected item 1.5 dp. The dp value is
                    // turned into pixels inside graphicsLayer because translationY is in pixels.
                    val f = if (z) -1.5f else 0f
                    val state = animateFloatAsState(f, spring(.85f, 1500f), label = "miuix-tab")
                    top.yukonga.miuix.kmp.basic.NavigationBarItem(z, { choose.accept(index) }, TabGlyphs[index], s, Modifier.graphicsLayer { this.translationY = state.value.dp.toPx() }, colors = NavigationBarDefaults.navigationBarItemColors(Color(p[3]), selectedIconColor = Color(p[2])))
            } }
    }
}

/**
 * Each path is drawn in a 24 by 24 viewport and must keep the same order as TABS.
 */
private val glyphPaths =
    listOf(
        "M12,3L2,12H5V21H10V15H14V21H19V12H22Z",
        "M6,3H18C19.1,3 20,3.9 20,5V19C20,20.1 19.1,21 18,21H6C4.9,21 4,20.1 4,19V5C4,3.9 4.9,3 6,3ZM7,8V10H17V8ZM7,12V14H17V12ZM7,16V18H14V16Z",
        "M3,5H10L12,7H21C22,7 23,8 23,9V18C23,19 22,20 21,20H3C2,20 1,19 1,18V7C1,6 2,5 3,5Z",
        "M12,11C14.21,11 16,9.21 16,7C16,4.79 14.21,3 12,3C9.79,3 8,4.79 8,7C8,9.21 9.79,11 12,11ZM12,13C7.58,13 4,15.24 4,18V21H20V18C20,15.24 16.42,13 12,13Z",
    )

/**
 * Each vector is named after TABS[index], so TABS needs at least four entries. The EvenOdd fill
 * leaves the inner subpaths, such as the bars in the second glyph, as holes.
 */
val TabGlyphs: List<ImageVector> =
    glyphPaths.mapIndexed { index, path ->
        ImageVector.Builder(BlogNavigation.TABS[index], 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(path), PathFillType.EvenOdd, fill = SolidColor(Color.Black))
            .build()
    }
