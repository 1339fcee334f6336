/*
 * What each navigation bar item shows.
 */
package io.github.dortalor.coui.kmp.basic

enum class NavigationBarDisplayMode {
    IconAndText,
    TextOnly,
    IconOnly,
    /** Icons only, except that the selected item also shows its label. */
    IconWithSelectedLabel,
}
