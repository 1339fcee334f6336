/*
 * Builds the lazy-list key for an index from the index and its item.
 */
package io.github.dortalor.coui.kmp.basic

class TabRowItemKey(
    private val key: (Int, TabRowItem) -> Any,
    private val items: List<TabRowItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
