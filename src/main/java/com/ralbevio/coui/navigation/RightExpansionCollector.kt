/*
 * Forwards every Float the flow emits to the right expansion's finishCollapseIfOverlapped, one
 * call per value.
 */
package com.ralbevio.coui.navigation

import kotlinx.coroutines.flow.FlowCollector

private class RightExpansionCollector(
    private val rightExpansion: CouiFabExpansion,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        rightExpansion.finishCollapseIfOverlapped(value)
    }
}
