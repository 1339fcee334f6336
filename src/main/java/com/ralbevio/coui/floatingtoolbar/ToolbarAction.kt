/*
 * Holds observable toolbar item state together with the callback run on click.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.State

internal class ToolbarAction(
    item: State<CouiFloatingToolbarItem<*>>,
    val onClick: () -> Unit
) {
    val item: State<CouiFloatingToolbarItem<*>> = item
}
