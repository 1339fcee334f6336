/*
 * Builds the runtime shaders and the shadow renderer that draw floating surfaces, sized by a
 * surface count fixed at construction: 3 by default, 1 from standalone() and 2 from pair(). One
 * surface gets a single standalone shader, while any other count gets two shaders built with shape
 * indices 1 and 2. The shadow renderer receives the same count. Caustic shaders are compiled only
 * on first request and cached per surface index, and the destination effect is read from
 * SharedFloatingResources instead of being built here.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader

/** Shared shader and shadow resources for floating surfaces. */
class CouiFloatingRenderer private constructor(internal val surfaceCount: Int) {

    /**
     * The public constructor uses three surfaces, so standalone is false, two floating shaders are
     * built, and causticShader accepts indices 0 to 2.
     */
    constructor() : this(3)

    /** A single surface uses the standalone shader; otherwise one shader per shape index. */
    internal val standalone: Boolean = surfaceCount == 1

    /**
     * Compiled eagerly at construction. The list always has two entries unless the count is 1, so
     * a renderer with three surfaces still holds two shaders.
     */
    internal val shaders: List<RuntimeShader> =
        if (standalone) {
            listOf(RuntimeShader(couiFloatingStandaloneShader()))
        } else {
            listOf(
                RuntimeShader(couiFloatingShader(1)),
                RuntimeShader(couiFloatingShader(2)),
            )
        }

    /**
     * Sized with the same surface count, so the shadow resources match the shader setup.
     */
    internal val shadowRenderer = CouiShadowRenderer(surfaceCount)

    /** Caustic shaders, created lazily, one per surface index. */
    private val causticShaders = arrayOfNulls<RuntimeShader>(surfaceCount)

    /**
     * Returns the cached shader for this index, or compiles one and stores it first, so each index
     * is compiled once. The index must lie in 0 until surfaceCount or the array access throws. The
     * shader samples u_originShader, maps the position through u_offset and u_invScale around the
     * rectangle centre, and blends a tinted highlight inside a rounded box or oval chosen by
     * u_commonArray[10]. The highlight fades where destination luminance is high. When
     * u_foregroundComposition is nonzero, alpha comes from each channel's change. For example,
     * base 0.5 and result 0.75 give coverage 0.25 / 0.5 = 0.5.
     */
    internal fun causticShader(surfaceIndex: Int): RuntimeShader =
        causticShaders[surfaceIndex] ?: RuntimeShader(
            "#version 300\nuniform shader u_originShader;\nuniform float u_commonArray[12];\nuniform float u_pyrolysisArray[14];\nuniform float2 u_offset;\nuniform float2 u_invScale;\nuniform int u_foregroundComposition;\nfloat RBox(float2 p, float2 b, float r) {\n    float2 q = abs(p) - b + r;\n    return min(max(q.x, q.y), 0.) + length(max(q, 0.)) - r;\n}\nfloat Oval(float2 p, float2 b, float r) {\n    float k0 = length(p / b);\n    float k1 = length(p / (b * b));\n    return k0 * (k0 - 1.0) / k1;\n}\nfloat4 performBlend(float4 base, float4 blend) {\n    float3 resultRgb = base.rgb + (blend.rgb * blend.a);\n    float resultAlpha = base.a * (1.0 - blend.a) + blend.a;\n    return float4(clamp(resultRgb, 0.0, 1.0), resultAlpha);\n}\nhalf4 caustic(float2 position, half4 destination) {\n    float2 halfRecSize = float2(u_commonArray[4], u_commonArray[5]) * .5;\n    float2 p = (position + u_offset - halfRecSize) * u_invScale + halfRecSize;\n    if (u_pyrolysisArray[3] > 0.001) {\n        float2 recLT = float2(u_commonArray[2], u_commonArray[3]);\n        float2 recCenter = recLT + halfRecSize;\n        float recCorner = u_commonArray[6];\n        float2 opticsOffset = float2((u_pyrolysisArray[4] + u_pyrolysisArray[6]) * 0.5,\n                                    (u_pyrolysisArray[5] + u_pyrolysisArray[7]) * 0.5);\n        float2 pos_optics = p - recCenter - opticsOffset;\n        float2 halfSizeOptics = halfRecSize + float2(u_pyrolysisArray[6] - u_pyrolysisArray[4],\n                                                   u_pyrolysisArray[7] - u_pyrolysisArray[5]) * 0.5;\n        float sdf = min(u_pyrolysisArray[8], min(halfRecSize.x, halfRecSize.y));\n        float opticsSdf = sdf;\n        if (all(lessThanEqual(abs(pos_optics), halfSizeOptics))) {\n            halfSizeOptics -= opticsSdf;\n            halfSizeOptics = max(halfSizeOptics, float2(0.0));\n            float conerOptics = min(recCorner, min(halfSizeOptics.x, halfSizeOptics.y));\n            uint outlineType = floatBitsToUint(u_commonArray[10]);\n            if (outlineType == 0) {\n                opticsSdf = RBox(pos_optics, halfSizeOptics, conerOptics);\n            } else if (outlineType == 1) {\n                opticsSdf = Oval(pos_optics, halfSizeOptics, conerOptics);\n            }\n            float value = smoothstep(sdf, 0.0, opticsSdf);\n            value *= pow(smoothstep(halfSizeOptics.y + sdf, -halfSizeOptics.y - sdf, -pos_optics.y), u_pyrolysisArray[11]);\n            if (u_pyrolysisArray[10] > 0.001) {\n                value = pow(value, u_pyrolysisArray[9]) * u_pyrolysisArray[10] + (1.0 - u_pyrolysisArray[10]) * value;\n            }\n            float4 opticsColor = float4(u_pyrolysisArray[0], u_pyrolysisArray[1], u_pyrolysisArray[2], u_pyrolysisArray[3]);\n            opticsColor.a *= value;\n            float gray = clamp((dot(float3(0.2126, 0.7152, 0.0722), destination.rgb) - u_pyrolysisArray[12]) * u_pyrolysisArray[13], 0.0, 1.0);\n            opticsColor.a *= (1.0 - gray) * (1.0 - gray);\n            return half4(performBlend(destination, opticsColor));\n        }\n    }\n    return destination;\n}\nfloat channelCoverage(float base, float result) {\n    if (result > base) return (result - base) / (1.0 - base);\n    if (result < base) return (base - result) / base;\n    return 0.0;\n}\nhalf4 main(float2 position) {\n    half4 destination = u_originShader.eval(position);\n    half4 result = caustic(position, destination);\n    if (u_foregroundComposition == 0) return result;\n    // \u5728\u4e0d\u900f\u660e SDR \u80cc\u666f\u4e0a\u91cd\u5efa\u539f\u7ed3\u679c, \u65e0\u5149\u5904\u8f93\u51fa\u900f\u660e, \u907f\u514d\u77e9\u5f62\u56de\u586b\u64e6\u6389\u5144\u5f1f\u6295\u5f71\u3002\n    float3 base = float3(destination.rgb);\n    float3 color = float3(result.rgb);\n    float3 coverage = float3(channelCoverage(base.r, color.r),\n                            channelCoverage(base.g, color.g),\n                            channelCoverage(base.b, color.b));\n    float alpha = max(coverage.r, max(coverage.g, coverage.b));\n    return half4(clamp(color - base * (1.0 - alpha), 0.0, alpha), alpha);\n}\n"
        ).also {
            // Storing the shader here lets later calls with the same index return this instance
            // without compiling again.
            causticShaders[surfaceIndex] = it
        }

    /**
     * Read once at construction, so this instance keeps whatever effect SharedFloatingResources
     * held at that moment.
     */
    internal val destinationEffect: RenderEffect = SharedFloatingResources.destinationEffect

    companion object {
        /**
         * A count of 1 selects the standalone shader and a caustic cache with a single slot.
         */
        fun standalone(): CouiFloatingRenderer = CouiFloatingRenderer(1)

        /**
         * A count of 2 gives the two-shader setup and caustic slots for indices 0 and 1.
         */
        fun pair(): CouiFloatingRenderer = CouiFloatingRenderer(2)
    }
}
