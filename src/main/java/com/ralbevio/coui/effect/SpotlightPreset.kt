/*
 * Names fixed spotlight tunings: separate intensities and blend modes for light and dark use, an
 * end radius, and ambient, diffuse and noise levels.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode

enum class SpotlightPreset(
    internal val lightIntensity: Float,
    internal val darkIntensity: Float,
    internal val endRadius: Float,
    internal val darkBlendMode: BlendMode = BlendMode.OVERLAY,
    internal val lightBlendMode: BlendMode = BlendMode.OVERLAY,
    internal val ambient: Float = 0.4f,
    internal val diffuse: Float = 0.4f,
    internal val noise: Float = 0.08f,
) {
    TranslucentLarge1(lightIntensity = 0.6f, darkIntensity = 0.1f, endRadius = 800f),
    OpaqueSmall1(lightIntensity = 0.6f, darkIntensity = 0.5f, endRadius = 500f),
    OpaqueMedium1(lightIntensity = 0.6f, darkIntensity = 0.8f, endRadius = 500f),
    /**
     * Same values as OpaqueMedium2. OpaqueSmall1 and OpaqueMedium1 differ only in dark intensity.
     * PLUS adds the light onto what lies beneath in dark use.
     */
    OpaqueSmall2(lightIntensity = 1f, darkIntensity = 0.15f, endRadius = 500f, darkBlendMode = BlendMode.PLUS),
    OpaqueMedium2(lightIntensity = 1f, darkIntensity = 0.15f, endRadius = 500f, darkBlendMode = BlendMode.PLUS),
    ChipTab(
        lightIntensity = 0.2f,
        darkIntensity = 0.3f,
        endRadius = 600f,
        darkBlendMode = BlendMode.SRC_OVER,
        lightBlendMode = BlendMode.PLUS,
        ambient = 0.1f,
        diffuse = 0.5f,
        noise = 0f,
    ),
}
