/*
 * Builds a bottom navigation dock as a FrameLayout in one of three modes fixed at construction.
 * The modes are an OriginalCouiDock view for floating style 2 on API 34+, a floating SwitchableNav
 * capsule (which gets two round shortcut buttons at its ends for style 2), or a fixed Compose
 * navigation bar picked by style. The public select, backdrop, glass and refresh methods are
 * passed to whichever child exists and do nothing for the others. In the shortcut layout,
 * onMeasure sizes the children from DockGeometry and onLayout places them. dispatchDraw then
 * paints a shared surface behind all three before the children draw.
 */
package cyou.guojiale.blog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.NavigationBarDefaults as CouiNavigationDefaults
import io.github.dortalor.coui.kmp.basic.NavigationBarItem as CouiNavigationBarItem
import java.util.function.IntConsumer
import top.yukonga.miuix.kmp.basic.NavigationBarDefaults
import top.yukonga.miuix.kmp.basic.NavigationBarItem as MiuixNavigationBarItem

class BlogDock(
    context: Context,
    dark: Boolean,
    private val style: Int,
    private val floating: Boolean,
    glass: Boolean,
    palette: IntArray,
    choose: IntConsumer,
    search: Runnable,
) : FrameLayout(context) {
    /**
     * Compose int state read only by FixedNavigation; writing it in select recomposes the fixed
     * bar.
     */
    private val selected = mutableIntStateOf(0)
    // Floating COUI dock on newer platforms uses the original COUI dock view instead of the capsule.
    private val kitMode = useOriginalCoui(style, floating)
    /**
     * Non-null only for floating docks not using the kit view; when present it fills the whole
     * dock.
     */
    private val capsule = if (floating && !kitMode) {
        SwitchableNav(context, dark, style, true, glass, palette, choose)
    } else null
    /**
     * True only when the capsule exists, which the non-null assertions in init, onMeasure and
     * onLayout rely on.
     */
    private val accessoryMode = floating && style == 2 && !kitMode
    private val surface = if (accessoryMode) CouiDockSurface(resources.displayMetrics.density) else null
    /**
     * Reused on every draw so dispatchDraw allocates no rectangles per frame.
     */
    private val leftShape = RectF()
    private val menuShape = RectF()
    private val rightShape = RectF()
    /**
     * Reports index 3 through choose, the same value a tab click passes, and select marks this
     * button selected when index 3 is active.
     */
    private val account = if (accessoryMode) shortcut("账号与评论资料", MiuixUi.Icon.PROFILE, dark) { choose.accept(BlogNavigation.PROFILE_TAB) } else null
    private val find = if (accessoryMode) shortcut("搜索文章", MiuixUi.Icon.SEARCH, dark) { search.run() } else null
    private var kitDock: OriginalCouiDock? = null
    /**
     * Last bottom padding applied, so repeated equal insets skip setPadding and its relayout.
     */
    private var bottomInset = 0

    init {
        // Exactly one branch runs; the two floating branches turn off clipping so children may
        // draw outside their own bounds.
        if (kitMode) {
            clipChildren = false
            clipToPadding = false
            val dock = OriginalCouiDock(context, dark, palette[0], choose, search)
            addView(dock.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            kitDock = dock
        } else if (capsule != null) {
            clipChildren = false
            clipToPadding = false
            addView(capsule, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            if (accessoryMode) {
                addView(account!!, LayoutParams(dp(56), dp(56)))
                addView(find!!, LayoutParams(dp(56), dp(56)))
            }
        } else {
            setBackgroundColor(baseColor(style, dark, palette))
            val compose = ComposeView(context).apply {
                // Disposes the composition on detach; a re-attached view composes again, reading
                // the current selected value.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                setContent {
                    // The COUI theme takes its accent slot from the unselected colour.
                    val composePalette = if (style == 2) palette.clone().apply { this[2] = this[4] } else palette
                    LibraryAppearance.LibraryTheme(style, dark, composePalette) {
                        Box(
                            Modifier.fillMaxWidth().height(heightDp(style, false).dp),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            FixedNavigation(style, selected.intValue, baseColor(style, dark, palette), palette, choose)
                        }
                    }
                }
            }
            // Height comes from heightDp(style, false); for style 1 that is 80dp, or 210px at
            // density 2.625.
            addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, dp(heightDp(style, false)), Gravity.TOP))
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 56dp at density 2.75 gives 154px.
     */
    fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)

    /**
     * Builds a round button whose click runs action; the ripple has no content layer, so only the
     * ripple shows, clipped by the oval mask.
     */
    private fun shortcut(label: String, icon: Int, dark: Boolean, action: () -> Unit) =
        ElasticShortcut(context).apply {
            contentDescription = label
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = RippleDrawable(ColorStateList.valueOf(if (dark) 0x28FFFFFF else 0x14000000), null,
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFFFFF.toInt()) })
            elevation = 0f
            setImageDrawable(object : MiuixUi.Icon(icon, if (dark || icon == MiuixUi.Icon.SEARCH) 0xFFFFFFFF.toInt() else 0xFF000000.toInt(), false) {
                // Fixed 24dp intrinsic size, which CENTER_INSIDE centres inside the 8dp padding.
                override fun getIntrinsicWidth() = dp(24)
                override fun getIntrinsicHeight() = dp(24)
            })
            isFocusable = true
            setOnClickListener { action() }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Non-shortcut modes keep ordinary FrameLayout measuring.
        if (!accessoryMode) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val gap = DockGeometry.couiGap(width, dp(14), dp(12), dp(378))
        // The side is capped at half the width so the two shortcuts together never exceed the
        // dock.
        val side = DockGeometry.couiSide(width, dp(56), dp(40), dp(184), gap).coerceAtMost(width / 2)
        val exact = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
        account!!.measure(exact, exact)
        find!!.measure(exact, exact)
        // The capsule gets what is left after both shortcuts and both gaps, floored at zero; width
        // 1080, side 154, gap 39 gives 1080 - 308 - 78 = 694.
        capsule!!.measure(MeasureSpec.makeMeasureSpec((width - side*2 - gap*2).coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // Uses the spec sizes as given, so this mode expects a definite width and height from its
        // parent.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!accessoryMode) return super.onLayout(changed, l, t, r, b)
        val accountView = checkNotNull(account)
        val findView = checkNotNull(find)
        val centerCapsule = checkNotNull(capsule)
        val side = accountView.measuredWidth
        // Shortcuts are centred vertically; the capsule is centred horizontally at full height,
        // leaving equal gaps on both sides.
        val top = (height - side) / 2; val centerLeft = (width - centerCapsule.measuredWidth) / 2
        // Shortcuts sit at both ends and swap sides in right-to-left layouts.
        val leftPanel = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) findView else accountView
        val rightPanel = if (leftPanel === accountView) findView else accountView
        leftPanel.layout(0, top, side, top + side)
        rightPanel.layout(width - side, top, width, top + side)
        centerCapsule.layout(centerLeft, 0, centerLeft + centerCapsule.measuredWidth, height)
    }

    /**
     * Floating docks ignore the inset; fixed docks pad their bottom by it, with negative values
     * treated as zero.
     */
    fun systemInset(value: Int) {
        if (floating) return
        val clean = value.coerceAtLeast(0)
        if (bottomInset != clean) {
            bottomInset = clean
            setPadding(0, 0, 0, clean)
        }
    }

    /**
     * Updates the Compose state and every child that exists, so the change shows in whichever mode
     * is active.
     */
    fun select(index: Int) {
        selected.intValue = index
        capsule?.select(index)
        kitDock?.select(index)
        account?.isSelected = index == BlogNavigation.PROFILE_TAB
    }

    fun scrollTarget(view: View?) {
        capsule?.scrollTarget(view)
    }

    fun backdrop(view: View?) {
        capsule?.backdrop(view)
        kitDock?.backdrop(view)
    }

    fun setGlassAllowed(allowed: Boolean) {
        capsule?.setGlassAllowed(allowed)
        kitDock?.allowBackdrop(allowed)
    }

    fun refreshBackdrop() {
        capsule?.refreshBackdrop()
        kitDock?.refresh()
    }

    /**
     * Drops the surface's cached state only when the backdrop changed, but always schedules a
     * redraw on the next animation frame.
     */
    fun refreshShortcutSurfaces(backdropChanged: Boolean) {
        if (backdropChanged) surface?.clear()
        postInvalidateOnAnimation()
    }

    /**
     * Runs before super.dispatchDraw so the surface lies beneath the children. Bounds are
     * collected in on-screen left-to-right order, matching the RTL swap in onLayout.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val couiSurface = surface
        val couiCapsule = capsule
        val couiAccount = account
        val couiFind = find
        if (couiSurface != null && couiCapsule != null && couiAccount != null && couiFind != null) {
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            (if (rtl) couiFind else couiAccount).visualBounds(leftShape)
            couiCapsule.visualBounds(menuShape)
            (if (rtl) couiAccount else couiFind).visualBounds(rightShape)
            couiCapsule.drawCouiSurface(couiSurface, canvas, this, leftShape, menuShape, rightShape, rtl)
        }
        super.dispatchDraw(canvas)
    }

    /**
     * Clears the surface before detaching; in non-shortcut modes surface is null and this only
     * detaches.
     */
    override fun onDetachedFromWindow() { surface?.clear(); super.onDetachedFromWindow() }

    companion object {
        /**
         * The kit view is used only for floating style 2 on API 34 or higher.
         */
        @JvmStatic fun useOriginalCoui(style: Int, floating: Boolean) =
            style == 2 && floating && Build.VERSION.SDK_INT >= 34

        /**
         * Docks that DockGeometry does not treat as floating use their library's fixed bar height,
         * 80dp for style 1. Floating docks use 96dp for the kit view, 56dp for the style 2 capsule
         * and 64dp otherwise.
         */
        @JvmStatic fun heightDp(style: Int, floating: Boolean) = when {
            !DockGeometry.floatingEnabled(style, floating) -> when (style) { 1 -> 80; 2 -> CouiNavigationDefaults.ItemHeight.value.toInt(); else -> NavigationBarDefaults.ItemHeight.value.toInt() }
            useOriginalCoui(style, floating) -> 96
            style == 2 -> 56
            else -> 64
        }

        /**
         * Style 1 uses palette slot 1, style 2 a fixed near-black or near-white, and all other
         * styles palette slot 0.
         */
        @JvmStatic fun baseColor(style: Int, dark: Boolean, palette: IntArray) = when (style) {
            1 -> palette[1]
            2 -> if (dark) 0xFF1E1E1E.toInt() else 0xFFFAFAFA.toInt()
            else -> palette[0]
        }
    }
}

/*
 * Draws a bottom tab bar in one of three design-system styles, with one item per entry in
 * BlogNavigation.TABS, and builds the tab icons from SVG path strings. The bar holds no selection
 * state. The caller passes the selected index, and a tap only calls choose with the tapped index,
 * so the caller must pass that index back as selected for the highlight to move. TabGlyphs is
 * indexed in step with TABS.
 */

/**
 * The color is an ARGB int. palette must hold at least six entries, because style 1 reads
 * palette[2], palette[3] and palette[5], and the other styles read palette[2] and palette[3].
 */
@Composable
fun FixedNavigation(style: Int, selected: Int, color: Int, palette: IntArray, choose: IntConsumer) {
    val barColor = Color(color)
    // style 1: Material 3, style 2: COUI, anything else: MIUIX
    when (style) {
        // Zero insets stop the bar from adding system-bar padding. Zero tonal elevation keeps the
        // container exactly the given color.
        1 -> NavigationBar(containerColor = barColor, tonalElevation = 0.dp, windowInsets = WindowInsets(0, 0, 0, 0)) {
            BlogNavigation.TABS.forEachIndexed { index, label -> val isSelected = index == selected
                // Going by the Material 3 parameter order, palette[2] colors the selected icon and
                // label, palette[5] the indicator, and palette[3] the unselected icon and label.
                NavigationBarItem(isSelected, { choose.accept(index) }, { Icon(TabGlyphs[index], null) }, label = { Text(label) }, colors = NavigationBarItemDefaults.colors(Color(palette[2]), Color(palette[2]), Color(palette[5]), Color(palette[3]), Color(palette[3])))
            } }
        2 -> io.github.dortalor.coui.kmp.basic.NavigationBar(color = barColor, showDivider = false) {
            BlogNavigation.TABS.forEachIndexed { index, label -> val isSelected = index == selected
                    // The selected tab springs to full size and the others rest at 90%. A damping
                    // ratio of 0.51 lets the scale overshoot before settling.
                    val targetScale = if (isSelected) 1f else .9f
                    val state = animateFloatAsState(targetScale, spring(.51f, 400f), label = "coui-tab")
                    CouiNavigationBarItem(isSelected, { choose.accept(index) }, TabGlyphs[index], label, Modifier.graphicsLayer { scaleX = state.value; scaleY = state.value })
            } }
        else -> top.yukonga.miuix.kmp.basic.NavigationBar(Modifier, barColor, false, false) {
            BlogNavigation.TABS.forEachIndexed { index, label -> val isSelected = index == selected
                    // A negative translationY lifts the selected item 1.5 dp. The dp value is
                    // turned into pixels inside graphicsLayer because translationY is in pixels.
                    val targetLift = if (isSelected) -1.5f else 0f
                    val state = animateFloatAsState(targetLift, spring(.85f, 1500f), label = "miuix-tab")
                    MiuixNavigationBarItem(isSelected, { choose.accept(index) }, TabGlyphs[index], label, Modifier.graphicsLayer { this.translationY = state.value.dp.toPx() }, colors = NavigationBarDefaults.navigationBarItemColors(Color(palette[3]), selectedIconColor = Color(palette[2])))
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
