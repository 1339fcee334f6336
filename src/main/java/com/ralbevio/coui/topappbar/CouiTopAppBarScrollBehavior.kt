/*
 * Wraps a collapsing app bar state and forwards its nested scroll connection for scrolling content
 * to attach to.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

public class CouiTopAppBarScrollBehavior(
    public val state: CouiCollapsingAppBarState,
) {
    public val nestedScrollConnection: NestedScrollConnection
        get() = state.nestedScrollConnection
}
