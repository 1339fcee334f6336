/*
 * Names the contour styles. Menu and Dialog fall into the presets' default branches.
 */
package com.ralbevio.coui.effect

/**
 * Contour rendering style. Controls line-dash patterns and fade masks.
 */
enum class CouiContourStyle {
    Menu,
    Dialog,
    Button,
    Panel,
    CircleButton
}
