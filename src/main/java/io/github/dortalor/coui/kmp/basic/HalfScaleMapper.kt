/*
 * Maps a value to half of it, e.g. 40f becomes 20f.
 */
package io.github.dortalor.coui.kmp.basic

internal object HalfScaleMapper : (Float) -> Float {
    override fun invoke(value: Float): Float = value * 0.5f
}
