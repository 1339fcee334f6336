/*
 * Holds the effects every floating renderer shares. destinationEffect is a zero offset with no
 * input, which yields the patch content itself: the material is blended source-over on top of it.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect

internal object SharedFloatingResources {
    val destinationEffect: RenderEffect by lazy { RenderEffect.createOffsetEffect(0f, 0f) }
}
