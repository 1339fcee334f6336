/*
 * The builder of a CardListGroup: each item call adds one row, with an optional key that keeps the
 * row's state when rows move, and whether a divider may be drawn under it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable

interface CardListGroupScope {
    fun item(key: Any? = null, showDivider: Boolean = true, content: @Composable () -> Unit)
}

internal class CardListGroupItem(val key: Any?, val showDivider: Boolean, val content: @Composable () -> Unit)

internal class CardListGroupScopeImpl : CardListGroupScope {
    val items = mutableListOf<CardListGroupItem>()

    override fun item(key: Any?, showDivider: Boolean, content: @Composable () -> Unit) {
        items += CardListGroupItem(key, showDivider, content)
    }
}

/** The key of a row given without one: its index. */
internal data class CardListGroupIndexKey(val index: Int)
