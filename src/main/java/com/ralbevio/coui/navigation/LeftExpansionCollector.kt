/*
 * Forwards every Float the flow emits to the left expansion's finishCollapseIfOverlapped, one call
 * per value.
 */
package com.ralbevio.coui.navigation

import kotlinx.coroutines.flow.FlowCollector

private class LeftExpansionCollector(
    private val leftExpansion: CouiFabExpansion,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        leftExpansion.finishCollapseIfOverlapped(value)
    }
}
