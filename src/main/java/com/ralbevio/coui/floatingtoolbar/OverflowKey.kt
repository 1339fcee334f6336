package com.ralbevio.coui.floatingtoolbar

/**
 * Identity key for the overflow item.
 */
internal object OverflowKey
