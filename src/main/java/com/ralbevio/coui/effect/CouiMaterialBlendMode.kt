/*
 * Lists the two blend modes a material effect can select.
 */
package com.ralbevio.coui.effect

enum class CouiMaterialBlendMode {
    Overlay,
    ColorDodge,
}
