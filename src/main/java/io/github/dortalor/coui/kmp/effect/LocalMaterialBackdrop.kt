/*
 * The backdrop that material surfaces blur, handed down by the screen that records it. A
 * component that finds none draws its plain colour instead.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Records what lies behind the surfaces and draws it, as [MaterialBackdropSpec] says, inside a shape. */
interface MaterialBackdrop {
    fun materialBackdrop(spec: MaterialBackdropSpec, shape: Shape): Modifier
}

val LocalMaterialBackdrop = staticCompositionLocalOf<MaterialBackdrop?> { null }
