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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.NavigationBar as CouiNavigationBar
import io.github.dortalor.coui.kmp.basic.NavigationBarDefaults as CouiNavigationDefaults
import io.github.dortalor.coui.kmp.basic.NavigationBarItem as CouiNavigationBarItem
import io.github.dortalor.coui.kmp.theme.CouiTheme
import java.util.function.IntConsumer
import top.yukonga.miuix.kmp.basic.NavigationBar as MiuixNavigationBar
import top.yukonga.miuix.kmp.basic.NavigationBarDefaults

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
    private val account = if (accessoryMode) shortcut("账号与评论资料", 3, dark) { choose.accept(3) } else null
    private val find = if (accessoryMode) shortcut("搜索文章", 7, dark) { search.run() } else null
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
            setImageDrawable(object : MiuixUi.Icon(icon, if (dark || icon == 7) 0xFFFFFFFF.toInt() else 0xFF000000.toInt(), false) {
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
        account?.isSelected = index == 3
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

/**
 * Chooses Material 3 for style 1, COUI for style 2 and Miuix otherwise. A click only reports its
 * index through choose; the highlight follows the selected argument, which changes when select
 * updates the state.
 */
@Composable
private fun FixedNavigation(style: Int, selected: Int, background: Int, palette: IntArray, choose: IntConsumer) {
    when (style) {
        1 -> NavigationBar(containerColor = Color(background)) { items(style, palette).forEachIndexed { index, item ->
            NavigationBarItem(selected == index, { choose.accept(index) }, { NavIcon(index, item.second, false) }, label = { Text(item.first) }
                , colors = NavigationBarItemDefaults.colors(indicatorColor = Color(palette[2]), selectedIconColor = Color(palette[3]), unselectedIconColor = Color(palette[4]), selectedTextColor = Color(palette[3]), unselectedTextColor = Color(palette[4])))
        } }
        // The COUI bar takes its colour from the theme instead of background and applies
        // window-inset padding itself.
        2 -> CouiNavigationBar(containerColor = CouiTheme.colors.background, modifier = Modifier.fillMaxWidth().windowInsetsPadding(CouiNavigationDefaults.windowInsets)) { items(style, palette).forEachIndexed { index, item ->
            CouiNavigationBarItem(selected == index, { choose.accept(index) }, { NavIcon(index, item.second, false) }, label = { Text(item.first) })
        } }
        else -> MiuixNavigationBar(color = Color(background)) { items(style, palette).forEachIndexed { index, item ->
            NavigationBarItem(selected == index, { choose.accept(index) }, icon = { NavIcon(index, item.second, false) }, label = { Text(item.first) })
        } }
    }
}
