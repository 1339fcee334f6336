/*
 * Reports whether a measured size has a height above zero; zero gives false.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.unit.IntSize

private suspend fun hasPositiveHeight(size: IntSize): Boolean = size.height > 0
