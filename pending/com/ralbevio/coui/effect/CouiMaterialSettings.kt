/*
 * Holds two flags, blur and stroke, as an immutable value.
 */
package com.ralbevio.coui.effect

data class CouiMaterialSettings(
    val blur: Boolean,
    val stroke: Boolean,
)
