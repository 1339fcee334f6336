/*
 * Tracks the collapsing top bar's offset in pixels and drives it from nested scrolling. Upward
 * scrolls are taken before the child list and downward leftovers after it, and each one sets a new
 * logical offset that a spring then follows. Separate springs move the bar offset and the content
 * layer, and contentTranslationY, their difference, is added to the top padding. updateRange and
 * updateSearch retune the range and search mode, carrying offsets over as fractions of the range.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity

/**
 * 持有折叠顶栏的偏移状态，并通过 [nestedScrollConnection] 把嵌套滚动的增量应用到顶栏上。
 */
public class CouiCollapsingAppBarState(
    rangePx: Float,
    initialFraction: Float,
    restoreFraction: Float = initialFraction,
    initialSearching: Boolean = false,
) {
    /**
     * When this returns false and a search bar is present, onPostFling expands the bar fully.
     */
    internal var canScroll: () -> Boolean = { true }
    /**
     * Set by updateSearch; while true, scroll deltas are not consumed and flings cause no
     * snapping.
     */
    internal var searchLocked: Boolean = false
    internal var rangePx by mutableFloatStateOf(rangePx)

    /** 当前折叠偏移：0 为完全展开，[rangePx] 为完全折叠。 */
    internal var offsetPx: Float by mutableFloatStateOf(
        (if (initialSearching) 1f else initialFraction)
            .coerceIn(0f, 1f) * rangePx,
    )

    /** 内容层的偏移，可独立于顶栏做弹簧动画。 */
    internal var contentOffsetPx: Float by mutableFloatStateOf(offsetPx)
        private set

    /**
     * Spring target, set at once by animateOffset, while offsetPx lags behind it during the
     * animation. For that reason consume and settle read this value rather than offsetPx.
     */
    private var logicalOffset = offsetPx
    private var searching = initialSearching
    private var hasSearchBar = true
    private var expandedHeight = CouiCollapsingAppBarDefaults.titleOnlyHeight
    private var collapsedHeight = CouiCollapsingAppBarDefaults.collapsedTitleHeight
    /**
     * Offset that the bar returns to when search closes.
     */
    private var restoreOffset = restoreFraction * rangePx
    /**
     * Both springs are created lazily and reused for later targets; dispose cancels them and
     * clears them to null.
     */
    private var snap: SpringAnimation? = null
    private var contentSnap: SpringAnimation? = null

    /** 滚动折叠的嵌套滚动连接。 */
    public val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        // Only upward movement (negative y) is taken here, before the child scrolls, so the bar
        // collapses first.
        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource,
        ): Offset = if (searchLocked || available.y >= 0f) Offset.Zero else Offset(0f, consume(available.y))

        // Only the downward remainder the child could not use expands the bar, so it reopens once
        // the list reaches its top.
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset = if (searchLocked || available.y <= 0f) Offset.Zero else Offset(0f, consume(available.y))

        override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)

        // A bar left between its ends snaps to one of them; no fling velocity is ever claimed.
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            if (!searchLocked) {
                if (hasSearchBar && !canScroll()) {
                    animateOffset(0f, CouiCollapsingAppBarDefaults.snapResponse, true)
                } else if (logicalOffset > 0f && logicalOffset < this@CouiCollapsingAppBarState.rangePx) settle()
            }
            return Velocity.Zero
        }
    }

    /** 折叠进度：0 完全展开，1 完全折叠。 */
    public val collapsedFraction: Float
        get() = (offsetPx / rangePx).coerceIn(0f, 1f)

    /** 内容层相对顶栏偏移的视觉位移。 */
    public val contentTranslationY: Float
        get() = offsetPx - contentOffsetPx

    /** 把内容层的位移叠加到顶部留白上，结果不小于 0。 */
    public fun contentPadding(padding: PaddingValues, density: Density): PaddingValues =
        object : PaddingValues {
            override fun calculateLeftPadding(layoutDirection: LayoutDirection): Dp =
                padding.calculateLeftPadding(layoutDirection)

            // Example: with 100.dp padding, density 2, offsetPx 80 and contentOffsetPx 40, the
            // translation is 40px = 20.dp, giving 120.dp.
            override fun calculateTopPadding(): Dp = (padding.calculateTopPadding() + with(density) {
                contentTranslationY.toDp()
            }).coerceAtLeast(0.dp)

            override fun calculateRightPadding(layoutDirection: LayoutDirection): Dp =
                padding.calculateRightPadding(layoutDirection)

            override fun calculateBottomPadding(): Dp = padding.calculateBottomPadding()
        }

    /**
     * Returns the part of delta actually used. Example: rangePx 300, logicalOffset 250, delta -80:
     * next clamps to 300 and -50 is consumed, leaving -30 to the child. Collapsing uses response
     * 0.20, expanding 0.10.
     */
    private fun consume(delta: Float): Float {
        val old = logicalOffset
        val next = (old - delta).coerceIn(0f, rangePx)
        if (next == old) return 0f
        // 跟手阶段使用较快的弹簧，内容层直接同步到目标位置。
        animateOffset(next, if (delta < 0f) 0.20f else 0.10f, false)
        return old - logicalOffset
    }

    /**
     * Snaps to the nearer end; with rangePx 300, an offset of 149 goes to 0 and 150 goes to 300.
     */
    private fun settle() {
        animateOffset(if (logicalOffset < rangePx * .5f) 0f else rangePx, CouiCollapsingAppBarDefaults.snapResponse, true)
    }

    /**
     * Without animateContent, the content spring is cancelled and the content jumps straight to
     * target.
     */
    private fun animateOffset(target: Float, response: Float, animateContent: Boolean) {
        logicalOffset = target
        val content = if (animateContent) contentSnap ?: SpringAnimation(FloatValueHolder(contentOffsetPx)).apply {
            spring = SpringForce(target).apply { dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY }
            addUpdateListener { _, value, _ ->
                contentOffsetPx = (-(-value).roundToInt()).toFloat().coerceIn(0f, rangePx)
            }
            contentSnap = this
        } else {
            contentSnap?.cancel()
            contentSnap = null
            contentOffsetPx = target
            null
        }
        // Stiffness is (2π/response)²; response 0.25 gives about 631.7.
        content?.spring?.stiffness = (2.0 * PI / response).let { (it * it).toFloat() }
        content?.setStartValue(contentOffsetPx)
        content?.animateToFinalPosition(target)
        val animation = snap ?: SpringAnimation(FloatValueHolder(offsetPx)).apply {
            spring = SpringForce(target).apply { dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY }
            minimumVisibleChange = SpringAnimation.MIN_VISIBLE_CHANGE_PIXELS
            addUpdateListener { _, value, _ ->
                offsetPx = (-(-value).roundToInt()).toFloat().coerceIn(0f, rangePx)
            }
            snap = this
        }
        animation.spring.stiffness = (2.0 * PI / response).let { (it * it).toFloat() }
        // Restarting from the displayed offset keeps motion continuous when a new target arrives
        // mid-animation.
        animation.setStartValue(offsetPx)
        animation.animateToFinalPosition(target)
    }

    /**
     * searchLocked is updated on every call, even when expanded is unchanged.
     */
    internal fun updateSearch(expanded: Boolean, active: Boolean) {
        searchLocked = active
        if (searching == expanded) return
        searching = expanded
        // The bar is restored fully collapsed only if it was fully collapsed when search opened,
        // otherwise fully expanded.
        if (expanded) restoreOffset = if (offsetPx >= rangePx) rangePx else 0f
        animateOffset(if (expanded) rangePx else restoreOffset, CouiCollapsingAppBarDefaults.snapResponse, true)
    }

    internal fun updateRange(
        density: Density,
        hasSearchBar: Boolean = this.hasSearchBar,
        expandedHeight: Dp = this.expandedHeight,
        collapsedHeight: Dp = this.collapsedHeight,
    ) {
        this.hasSearchBar = hasSearchBar
        this.expandedHeight = expandedHeight
        this.collapsedHeight = collapsedHeight
        // Without a search bar the range is the expanded height minus the collapsed height, at
        // least 1 so divisions by rangePx stay defined. Example: 110.dp and 52.dp at density 2
        // give 220 - 104 = 116px.
        val next = if (hasSearchBar) {
            with(density) { CouiCollapsingAppBarDefaults.titleHeight.roundToPx().toFloat() }
        } else {
            with(density) {
                (expandedHeight.roundToPx() - collapsedHeight.roundToPx()).toFloat().coerceAtLeast(1f)
            }
        }
        if (next == rangePx) return
        // Running springs are dropped and offsets are rescaled by fraction without animation; half
        // of 232px becomes 58px of 116.
        val savedFraction = logicalOffset / rangePx
        val savedRestoreFraction = restoreOffset / rangePx
        dispose()
        rangePx = next
        offsetPx = savedFraction * next
        logicalOffset = offsetPx
        contentOffsetPx = offsetPx
        restoreOffset = savedRestoreFraction * next
    }

    /**
     * Order matches the constructor's initialFraction, restoreFraction and initialSearching.
     */
    internal fun saveState(): List<Float> = listOf(
        logicalOffset / rangePx,
        restoreOffset / rangePx,
        if (searching) 1f else 0f,
    )

    /** 释放状态持有的 [SpringAnimation] 资源。 */
    internal fun dispose() {
        snap?.cancel()
        snap = null
        contentSnap?.cancel()
        contentSnap = null
    }
}

/*
 * Creates a CouiCollapsingAppBarState that survives recomposition and saved-state restore,
 * refreshes its range and scroll predicate after every successful composition, and disposes it
 * when it leaves composition. The saved list is read by position: two floats, then a flag stored
 * as a float, where any positive value means true.
 */
/**
 * 记录并销毁 [CouiCollapsingAppBarState]。
 */
@Composable
fun rememberCouiCollapsingAppBarState(canScroll: () -> Boolean = { true }): CouiCollapsingAppBarState {
    val density = LocalDensity.current
    // Rounded to whole pixels before conversion to Float, and passed to both the fresh and the
    // restored constructor.
    val titleHeightPx = with(density) { CouiCollapsingAppBarDefaults.titleHeight.roundToPx() }.toFloat()
    val layoutState = rememberSaveable(
        saver = listSaver(
            save = { it.saveState() },
            restore = {
                CouiCollapsingAppBarState(
                    titleHeightPx,
                    it[0],
                    it[1],
                    it[2] > 0f,
                )
            },
        ),
    ) { CouiCollapsingAppBarState(titleHeightPx, 0f) }

    // Runs after each successful recomposition, so a new density or canScroll lambda reaches the
    // existing state without creating a new one.
    SideEffect {
        layoutState.updateRange(density)
        layoutState.canScroll = canScroll
    }

    // Keyed on the state instance, so dispose runs once when the composable leaves.
    DisposableEffect(layoutState) { onDispose { layoutState.dispose() } }
    return layoutState
}
