package com.ralbevio.coui.floatingtoolbar

/**
 * Identity key for the overflow item.
 */
private object OverflowKey
