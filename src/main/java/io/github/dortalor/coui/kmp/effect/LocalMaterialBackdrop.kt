/*
 * The backdrop that material surfaces blur and tint. A screen that records what lies behind its
 * surfaces provides a MaterialBackdrop here; without one (the default) each surface paints its own
 * flat fill instead.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Draws the recorded backdrop inside [shape] as [spec] asks. */
interface MaterialBackdrop {
    fun materialBackdrop(spec: MaterialBackdropSpec, shape: Shape): Modifier
}

val LocalMaterialBackdrop = staticCompositionLocalOf<MaterialBackdrop?> { null }

/**
 * The backdrop that popups opened below this point blur (list popups with materialBlur); null
 * where none is provided, and inside a sheet, whose own surface already covers the screen.
 */
val LocalPopupMaterialBlur = staticCompositionLocalOf<MaterialBackdrop?> { null }
