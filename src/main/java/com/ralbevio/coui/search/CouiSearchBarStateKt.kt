/*
 * Creates one search bar state per call site, pushes the expanded flag into it after each
 * composition, and resets it to rest when it leaves composition.
 */
@file:JvmName("CouiSearchBarStateKt")

package com.ralbevio.coui.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/** Creates a [CouiSearchBarState] and keeps it synchronized with [expanded]. */
@Composable
fun rememberCouiSearchBarState(expanded: Boolean): CouiSearchBarState {
    // The expanded value is used only when the state is first created. Later changes reach it
    // through updateTarget.
    val state = remember { CouiSearchBarState(expanded) }
    SideEffect { state.updateTarget(expanded) }
    // Keyed on state, so dispose runs once, when this state leaves composition.
    DisposableEffect(state) { onDispose(state::dispose) }

    return state
}
