/*
 * Shapes a shadow can follow; RoundRect is unclipped by default.
 */
package com.ralbevio.coui.effect

enum class CouiShadowOutline {
    Oval,
    SmoothCapsule,
    RoundRect,
}
