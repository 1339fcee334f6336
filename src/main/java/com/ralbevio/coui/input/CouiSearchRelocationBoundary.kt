/*
 * Publicly exposes the modifier that re-targets child bring-into-view requests to itself.
 */
package com.ralbevio.coui.input

import androidx.compose.ui.Modifier

val CouiSearchRelocationBoundary: Modifier = SearchRelocationBoundary
