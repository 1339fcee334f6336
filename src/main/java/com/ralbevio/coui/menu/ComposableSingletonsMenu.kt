/*
 * Holds a shared empty composable lambda that takes a BoxScope receiver and a
 * CouiMenuMotionPositionProvider.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMenu {
    val `lambda-715957135`: @Composable BoxScope.(CouiMenuMotionPositionProvider) -> Unit = {}
}
