/*
 * Gives every tab the same null content type, so all tabs share one type.
 */
package io.github.dortalor.coui.kmp.basic

class TabRowItemContentType(
    private val items: List<TabRowItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing the list still throws for an index outside it.
        items[index]
        return null
    }
}
