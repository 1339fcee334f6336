/*
 * Builds once, on first use of bundle, the resources every shadow draw shares: four mesh
 * specifications and a 128-texel alpha falloff table with a clamped shader over it. The three clip
 * shader sources are built with the object, and the first bundle access also compiles them.
 * Callers get a source from clipSource or materialClipSource.
 */
package com.ralbevio.coui.effect

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.MeshSpecification
import android.graphics.RuntimeShader
import android.graphics.Shader
import java.nio.ByteBuffer
import kotlin.math.exp

internal object SharedShadowResources {

    private val ovalClipSource = shadowClipShader(true, true)
    private val capsuleClipSource = shadowClipShader(false, true)
    val materialClipSource: String = shadowClipShader(false, false)

    class Bundle(
        val specifications: Array<MeshSpecification>,
        val lut: Bitmap,
        val lutShader: BitmapShader,
    )

    val bundle: Bundle by lazy {
        // Index picks the fragment flags: 0 is (true, true), 1 (true, false), 2 (false, true), 3
        // (false, false). Each vertex is 20 bytes, with position at offset 0 and shadow at offset
        // 8.
        val specifications = Array(4) { index ->
            MeshSpecification.make(
                arrayOf(
                    MeshSpecification.Attribute(MeshSpecification.TYPE_FLOAT2, 0, "position"),
                    MeshSpecification.Attribute(MeshSpecification.TYPE_FLOAT3, Float.SIZE_BYTES * 2, "shadow"),
                ),
                Float.SIZE_BYTES * 5,
                arrayOf(MeshSpecification.Varying(MeshSpecification.TYPE_FLOAT3, "shadow")),
                "\nVaryings main(const Attributes a) {\n" +
                    "    Varyings v;\n" +
                    "    v.position = a.position;\n" +
                    "    v.shadow = a.shadow;\n" +
                    "    return v;\n" +
                    "}\n",
                shadowFragmentShader(index < 2, index % 2 == 0),
            )
        }
        // Gaussian-like falloff lookup table for the shadow edge.
        val lut = Bitmap.createBitmap(128, 1, Bitmap.Config.ALPHA_8)
        val pixels = ByteBuffer.allocate(lut.rowBytes)
        for (index in 0 until 128) {
            // t falls from 1 to 0, so texel 0 gets floor(255 * (exp(-4) - 0.018) + 0.5) = 0 and
            // texel 127 gets floor(250.41 + 0.5) = 250.
            val t = 1f - index.toFloat() / 127f
            pixels.put(
                (255f * (exp(-4f * t * t) - 0.018f) + 0.5f)
                    .let { kotlin.math.floor(it) }
                    .toInt()
                    .toByte(),
            )
        }
        // put left the position at the end, and copyPixelsFromBuffer reads from the current
        // position, so it must start again at 0.
        pixels.rewind()
        lut.copyPixelsFromBuffer(pixels)
        val lutShader = BitmapShader(lut, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Compile the clip shaders up front.
        RuntimeShader(ovalClipSource)
        RuntimeShader(capsuleClipSource)
        RuntimeShader(materialClipSource)
        Bundle(specifications, lut, lutShader)
    }

    fun clipSource(oval: Boolean): String =
        if (oval) ovalClipSource else capsuleClipSource
}
