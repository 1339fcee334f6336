/* What each item of a navigation rail shows: icon and label, the label only when selected, the label alone, or the icon alone. */
package io.github.dortalor.coui.kmp.basic

enum class NavigationRailDisplayMode { IconAndText, IconWithSelectedLabel, TextOnly, IconOnly }
