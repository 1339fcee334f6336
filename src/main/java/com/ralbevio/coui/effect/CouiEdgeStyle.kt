/*
 * Two edge variants, chosen by the active theme brightness.
 */
package com.ralbevio.coui.effect

/**
 * Edge style.
 */
enum class CouiEdgeStyle {
    Light, // Light mode edge
    Dark   // Dark mode edge
}
