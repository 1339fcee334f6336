/*
 * Wraps one item id of any type; private to this file.
 */
package com.ralbevio.coui.floatingtoolbar

private class ToolbarItemData(val id: Any)
