/*
 * The text layouts of a list row's title and summary, recorded as they are laid out, so the row's
 * measure pass knows how many lines the text takes and where its first two lines sit.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.text.TextLayoutResult

internal class BasicComponentTextLines {
    var title: TextLayoutResult? = null
    var summary: TextLayoutResult? = null

    fun titleTextLayout(result: TextLayoutResult) {
        title = result
    }

    fun summaryTextLayout(result: TextLayoutResult) {
        summary = result
    }

    val lineCount: Int
        get() = (title?.lineCount ?: 0) + (summary?.lineCount ?: 0)

    /** The vertical centre of the first two lines, from the top of the title (the summary sits under it). */
    fun firstTwoLinesCenter(): Float {
        val title = title
        val summary = summary
        val secondLineBottom = when {
            title != null && title.lineCount >= 2 -> title.getLineBottom(1)
            title != null && summary != null -> title.size.height + summary.getLineBottom(0)
            title != null -> title.getLineBottom(0)
            summary != null -> summary.getLineBottom(minOf(1, summary.lineCount - 1))
            else -> 0f
        }
        return secondLineBottom / 2f
    }
}
