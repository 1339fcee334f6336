/*
 * Builds a bottom navigation dock as a ComposeView whose backdrop layer paints a solid base color
 * and then a live copy of another view lying beneath it. Callers drive it through select,
 * allowBackdrop, backdrop and refresh, which write Compose state that the content and the onDraw
 * lambda read, so each change recomposes or redraws the dock. Any scroll change in the attached
 * window's view tree calls refresh through a listener added on attach and removed on detach. Tab
 * taps, the avatar action and the search action are passed out through the choose and search
 * callbacks.
 */
package cyou.guojiale.blog

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.navigation.CouiNavigationBarAction
import com.ralbevio.coui.navigation.CouiNavigationBarDefaults
import com.ralbevio.coui.navigation.CouiNavigationItem
import com.ralbevio.coui.navigation.NavigationBar
import com.ralbevio.coui.theme.CouiTheme
import java.util.function.IntConsumer

class OriginalCouiDock(
    context: Context,
    dark: Boolean,
    base: Int,
    choose: IntConsumer,
    search: Runnable,
) {
    /**
     * Selected tab, 0 to 2, or -1 when no tab should be highlighted.
     */
    private var tab by mutableIntStateOf(0)

    private var page by mutableStateOf<View?>(null)
    private var allowed by mutableStateOf(true)

    // 每次刷新递增；背景绘制时读取它，使背景层随之重绘。
    private var frame by mutableIntStateOf(0)

    /**
     * Scratch buffers for window coordinates, reused on every backdrop draw.
     */
    private val hostXY = IntArray(2)

    private val pageXY = IntArray(2)

    /**
     * Kept in a field so that the same listener instance can later be removed.
     */
    private val redraw = ViewTreeObserver.OnScrollChangedListener { refresh() }

    /**
     * Only the first three glyphs become tabs; glyph 3 is used for the avatar action.
     */
    private val items = (0..2).map { CouiNavigationItem(BlogNavigation.TABS[it], TabGlyphs[it]) }

    // 24 dp 搜索描边。
    private val searchIcon = ImageVector.Builder("搜索", 24.dp, 24.dp, 24f, 24f).addPath(
        addPathNodes("M10.5,4A6.5,6.5 0 1,0 10.5,17A6.5,6.5 0 1,0 10.5,4ZM15.1,15.1L21,21"),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
    ).build()

    val view = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Scroll anywhere in the window bumps frame, so the copied page follows its own
            // scrolling.
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnScrollChangedListener(redraw)
            override fun onViewDetachedFromWindow(v: View) {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // check.
                if (v.viewTreeObserver.isAlive) v.viewTreeObserver.removeOnScrollChangedListener(redraw)
            }
        })
        setContent {
            CouiTheme(dark) {
                val backdrop = rememberCouiBackdrop(drawSource = {
                    val target = page
                    if (frame >= 0) drawRect(Color(base))
                    if (allowed && target != null && target.isLaidOut && target.isAttachedToWindow) {
                        // The page is drawn shifted by its offset from the dock: with the page at
                        // y 200 and the dock at y 1800, the translation is -1600, which lines the
                        // page's pixels up under the dock.
                        this@apply.getLocationInWindow(hostXY)
                        target.getLocationInWindow(pageXY)
                        val canvas = drawContext.canvas.nativeCanvas
                        // The page copy is drawn only on hardware canvases; on any other canvas
                        // just the base color shows.
                        if (canvas.isHardwareAccelerated) {
                            val save = canvas.save()
                            try {
                                canvas.translate((pageXY[0] - hostXY[0]).toFloat(), (pageXY[1] - hostXY[1]).toFloat())
                                target.draw(canvas)
                            } finally {
                                // Restored in finally so that a throwing draw does not leave the
                                // translation on the shared canvas.
                                canvas.restoreToCount(save)
                            }
                        }
                    }
                })
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    val avatar =
                        CouiNavigationBarAction(TabGlyphs[BlogNavigation.PROFILE_TAB], "账号与评论资料", { choose.accept(BlogNavigation.PROFILE_TAB) })
                    val searchStyle = CouiNavigationBarDefaults.coloredActionStyle(dark = dark)
                    val searchAction =
                        CouiNavigationBarAction(searchIcon, "搜索文章", search::run, style = searchStyle)
                    NavigationBar(
                        backdrop = backdrop,
                        items = items,
                        selectedIndex = tab,
                        dark = dark,
                        leftAction = avatar,
                        rightAction = searchAction,
                        onSelection = { choose.accept(it) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }

    fun select(index: Int) {
        // Any index outside 0..2, for example 5, clears the highlight instead of failing.
        tab = if (index < 0 || index >= 3) -1 else index
    }

    fun allowBackdrop(value: Boolean) {
        allowed = value
    }

    fun backdrop(value: View?) {
        page = value
        // Forces a redraw so the new page, or its removal, shows at once.
        refresh()
    }

    fun refresh() {
        // The mask keeps the value non-negative: MAX_VALUE + 1 wraps to MIN_VALUE, and masking
        // that gives 0, so the frame >= 0 read always passes.
        frame = (frame + 1) and Int.MAX_VALUE
    }
}
