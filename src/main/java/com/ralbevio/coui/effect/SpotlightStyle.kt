/*
 * Holds spotlight effect parameters: lighting strengths, noise and dither, an overlay blend mode
 * by default, a 100–800 radius range and white color.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode

import androidx.compose.ui.graphics.Color

internal data class SpotlightStyle(
    val intensity: Float,
    val ambient: Float,
    val diffuse: Float,
    val lightHeight: Float,
    val noise: Float,
    val dither: Float,
    // 混合模式
    val blendMode: BlendMode = BlendMode.OVERLAY,
    val startRadius: Float = 100f,
    val endRadius: Float = 800f,
    val color: Color = Color.White,
)
