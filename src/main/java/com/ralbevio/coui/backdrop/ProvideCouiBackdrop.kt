/*
 * Makes a CouiBackdrop available to everything composed inside content through LocalCouiBackdrop,
 * which reads null outside any provider. Because the local is static, replacing the backdrop
 * recomposes all of content.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCouiBackdrop = staticCompositionLocalOf<CouiBackdrop?> { null }

@Composable
fun ProvideCouiBackdrop(
    backdrop: CouiBackdrop,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalCouiBackdrop provides backdrop,
        content = content
    )
}
