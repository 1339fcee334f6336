/*
 * Passes a menu window's backdrop down the tree through a static composition local that defaults
 * to null. The isolating overload reads the enclosing backdrop, remembers a child backdrop tagged
 * "menu-window" with it as parent, and syncs isolation after composition. It then provides the
 * child and gives content a modifier bound to it, so nested menus chain backdrops.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop

/**
 * Menu popup window 的 backdrop 传递机制。
 *
 * popup window 自己建一份 `CouiBackdrop`（以当前 provide 的 backdrop 为 parent），
 * 并 provide 给子树；`isolateContent` 通过 SideEffect 同步到该 backdrop 的 isolateWhenIdle。
 */
val LocalCouiMenuBackdrop = staticCompositionLocalOf<CouiBackdrop?> { null }

/**
 * Returns null when no provider encloses the caller.
 */
@Composable
fun rememberCouiWindowBackdrop(): CouiBackdrop? = LocalCouiMenuBackdrop.current

@Composable
fun ProvideCouiMenuBackdrop(content: @Composable (Modifier) -> Unit) {
    // Isolation defaults to on.
    ProvideCouiMenuBackdrop(isolateContent = true, content = content)
}

@Composable
fun ProvideCouiMenuBackdrop(
    isolateContent: Boolean,
    content: @Composable (Modifier) -> Unit,
) {
    val parent = LocalCouiMenuBackdrop.current
    val backdrop = rememberCouiBackdrop(parent, "menu-window")
    // SideEffect runs after each successful composition, so the flag follows the latest
    // isolateContent without being written during composition.
    SideEffect { backdrop.isolateWhenIdle = isolateContent }

    ProvideCouiMenuBackdrop(backdrop) {
        content(Modifier.couiBackdrop(backdrop))
    }
}

@Composable
fun ProvideCouiMenuBackdrop(backdrop: CouiBackdrop?, content: @Composable () -> Unit) {
    // Because the local is static, providing a different backdrop recomposes the whole subtree,
    // not only its readers.
    CompositionLocalProvider(LocalCouiMenuBackdrop provides backdrop, content = content)
}
