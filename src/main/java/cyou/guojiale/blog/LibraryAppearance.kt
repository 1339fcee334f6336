/*
 * The appearance page's body and the theme wrapper for the design library the user picked
 * (STYLE_NAMES: 0 Miuix, 1 Material 3, 2 COUI 17). create returns a ComposeView with four rows in
 * one card: interface style and theme colour, which run their callbacks on a tap, and the
 * floating-dock and liquid-glass switches, which hand the new value to theirs. Every callback
 * rebuilds the activity, so the rows hold no state of their own. LibraryTheme gives the content
 * the palette as a Material 3 colour scheme, and for style 2 the COUI theme the kmp bar reads.
 */
package cyou.guojiale.blog

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.darkColorScheme as couiDarkColorScheme
import io.github.dortalor.coui.kmp.theme.lightColorScheme as couiLightColorScheme
import java.util.function.Consumer

object LibraryAppearance {
    /**
     * Texts come from the caller; enabled = false greys a switch out and ignores taps on it.
     */
    @JvmStatic
    fun create(
        context: Context,
        style: Int,
        dark: Boolean,
        palette: IntArray,
        styleName: String,
        colorName: String,
        floatingChecked: Boolean,
        floatingEnabled: Boolean,
        glassChecked: Boolean,
        glassEnabled: Boolean,
        floatingSubtitle: String,
        glassSubtitle: String,
        onStyle: Runnable,
        onColor: Runnable,
        onFloating: Consumer<Boolean>,
        onGlass: Consumer<Boolean>,
    ): View = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        // As in BlogDock, the COUI theme takes its accent slot from the unselected colour.
        val themePalette = if (style == 2) palette.clone().apply { this[2] = this[4] } else palette
        setContent {
            LibraryTheme(style, dark, themePalette) {
                val ink = Color(palette[2])
                val muted = Color(palette[3])
                val radius = when (style) { 1 -> 24; 2 -> 20; else -> 16 }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(radius.dp)).background(Color(palette[1]))) {
                    ValueRow("界面风格", styleName, ink, muted, onStyle)
                    ValueRow("主题颜色", colorName, ink, muted, onColor)
                    SwitchRow("悬浮底栏", floatingSubtitle, floatingChecked, floatingEnabled, ink, muted, onFloating)
                    SwitchRow("液态玻璃", glassSubtitle, glassChecked, glassEnabled, ink, muted, onGlass)
                }
            }
        }
    }

    /**
     * Material 3 colours from the palette (0 surface, 1 card, 2 ink, 3 muted, 4 accent, 5 tint,
     * 6 edge) for every style, which is also the Miuix look; style 2 reads its accent from slot 2
     * and adds COUITheme, whose own schemes carry the same default accents (0xFF0080FF, 0xFF1A8CFF).
     */
    @Composable
    fun LibraryTheme(style: Int, dark: Boolean, palette: IntArray, content: @Composable () -> Unit) {
        val accent = Color(palette[if (style == 2) 2 else 4])
        val base = if (dark) darkColorScheme() else lightColorScheme()
        val scheme = base.copy(
            primary = accent, onPrimary = Color(palette[1]), secondaryContainer = Color(palette[5]),
            background = Color(palette[0]), surface = Color(palette[1]), surfaceContainer = Color(palette[1]),
            onBackground = Color(palette[2]), onSurface = Color(palette[2]), onSurfaceVariant = Color(palette[3]),
            outline = Color(palette[6]),
        )
        MaterialTheme(colorScheme = scheme) {
            if (style == 2) COUITheme(if (dark) couiDarkColorScheme() else couiLightColorScheme(), content = content)
            else content()
        }
    }

    @Composable
    private fun ValueRow(title: String, value: String, ink: Color, muted: Color, click: Runnable) {
        Row(Modifier.fillMaxWidth().clickable { click.run() }.heightIn(min = 57.dp).padding(16.dp, 13.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = ink, fontSize = 17.sp)
            Text(value, color = muted, fontSize = 14.sp)
            Text("  ›", color = muted, fontSize = 22.sp)
        }
    }

    @Composable
    private fun SwitchRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean, ink: Color, muted: Color,
                          change: Consumer<Boolean>) {
        Row(Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch) { change.accept(it) }
            .heightIn(min = 57.dp).padding(16.dp, 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = if (enabled) ink else muted, fontSize = 17.sp)
                Text(subtitle, color = muted, fontSize = 13.sp)
            }
            Switch(checked, onCheckedChange = null, enabled = enabled)
        }
    }
}
