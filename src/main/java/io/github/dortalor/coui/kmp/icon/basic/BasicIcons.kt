/*
 * The basic glyphs: placeholders, each one solid polygon, built once on first use.
 */
package io.github.dortalor.coui.kmp.icon.basic

import androidx.compose.ui.graphics.vector.ImageVector
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.polygonIcon

/** Chevron pointing to the end, for rows that open a page. */
val COUIIcons.Basic.ArrowRight: ImageVector by lazy { polygonIcon("ArrowRight", 9f, 5f, 16f, 12f, 9f, 19f, 7.5f, 17.5f, 13f, 12f, 7.5f, 6.5f) }

/** Overflow button: a wide bar standing for the hidden items. */
val COUIIcons.Basic.More: ImageVector by lazy { polygonIcon("More", 4f, 10.5f, 20f, 10.5f, 20f, 13.5f, 4f, 13.5f) }

/** Up-and-down arrow of a dropdown: a diamond. */
val COUIIcons.Basic.arrowUpDown: ImageVector by lazy { polygonIcon("arrowUpDown", 12f, 4f, 17f, 12f, 12f, 20f, 7f, 12f) }

/** Check mark for the selected item. */
val COUIIcons.Basic.check: ImageVector by lazy { polygonIcon("check", 4f, 12.5f, 6f, 10.5f, 10f, 14.5f, 18f, 6.5f, 20f, 8.5f, 10f, 18.5f) }

/** Side pane toggle: a panel along the start edge. */
val COUIIcons.Basic.sidebar: ImageVector by lazy { polygonIcon("sidebar", 3f, 4f, 10f, 4f, 10f, 20f, 3f, 20f) }
