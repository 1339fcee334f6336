/*
 * Wraps one item id of any type; private to this file.
 */
package com.ralbevio.coui.floatingtoolbar

internal class ToolbarItemData(val id: Any)
