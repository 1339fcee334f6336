/*
 * The material a button is drawn with: Auto picks one from the fill colour (primary, transparent or
 * secondary) while the material effect is on; None draws the plain fill.
 */
package io.github.dortalor.coui.kmp.basic

enum class ButtonMaterial { Auto, Primary, Secondary, Transparent, None }
