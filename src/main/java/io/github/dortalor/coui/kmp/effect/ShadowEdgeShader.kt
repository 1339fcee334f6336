/*
 * The shadow-and-edge shader of the COUI material. Over the element's bounds it draws a soft shadow
 * outside the outline (a rounded rectangle whose corners are superellipses of the given weight) and
 * a light rim inside it, brightest where the outline faces the light. The uniforms are packed into
 * three float arrays by the functions below; u_shadow and u_edge switch the two parts on or off.
 */
package io.github.dortalor.coui.kmp.effect

object ShadowEdgeShader {
    val source: String = """
        uniform float u_commonArray[4];
        uniform float u_shadow;
        uniform float u_shadowArray[5];
        uniform float u_edge;
        uniform float u_edgeArray[3];

        // Signed distance to the outline, negative inside: a rounded box whose corners use the
        // n-norm, so n = 2 gives circular arcs and larger n flatter, smoother corners.
        float outline(float2 p, float2 halfSize, float r, float n) {
            float2 q = abs(p) - halfSize + r;
            float2 a = max(q, 0.0);
            float corner = (a.x > 0.0 && a.y > 0.0) ? pow(pow(a.x, n) + pow(a.y, n), 1.0 / n) : length(a);
            return corner + min(max(q.x, q.y), 0.0) - r;
        }

        half4 main(float2 coord) {
            float2 halfSize = float2(u_commonArray[0], u_commonArray[1]) * 0.5;
            float r = min(u_commonArray[2], min(halfSize.x, halfSize.y));
            float w = u_commonArray[3];
            if (w <= 0.0) w = r >= min(halfSize.x, halfSize.y) ? 2.0 : 3.0;
            float n = max(w, 2.0);
            float2 p = coord - halfSize;
            float d = outline(p, halfSize, r, n);

            float shadow = 0.0;
            if (u_shadow > 0.5 && d > 0.0) {
                float blur = max(u_shadowArray[1], 1.0);
                float ds = outline(p - float2(0.0, u_shadowArray[2]), halfSize, r, n);
                float t = clamp(ds / blur, 0.0, 1.0);
                shadow = u_shadowArray[0] * pow(1.0 - t, u_shadowArray[4] + 1.0)
                    * clamp(d / max(u_shadowArray[3], 0.001), 0.0, 1.0);
            }
            float rim = 0.0;
            if (u_edge > 0.5 && d <= 0.0) {
                float width = max(u_edgeArray[0], 0.5);
                float along = 1.0 - smoothstep(0.0, width, -d);
                float2 light = float2(sin(u_edgeArray[2]), -cos(u_edgeArray[2]));
                float facing = 0.6 + 0.4 * dot(normalize(p + 0.0001), light);
                rim = clamp(u_edgeArray[1] * along * facing, 0.0, 1.0);
            }
            // Premultiplied: a white rim inside and a black shadow outside.
            return half4(half3(rim), half(rim + shadow));
        }
    """.trimIndent()

    /** Width, height, corner radius in px and corner weight. */
    fun commonArray(width: Float, height: Float, radius: Float, cornerWeight: Float): FloatArray =
        floatArrayOf(width, height, radius, cornerWeight)

    /**
     * Shadow opacity (preset × [fadeScale]), blur and offset in px (the blur no more than the short
     * side), fade-in length in px and the fade-out exponent.
     */
    fun shadowArray(values: FloatArray, width: Float, height: Float, fadeScale: Float, fadeIn: Float, fadeOut: Float, density: Float): FloatArray =
        floatArrayOf(
            (values[0] * fadeScale).coerceIn(0f, 1f),
            minOf(values[1] * density, minOf(width, height)),
            values[2] * density,
            fadeIn * density,
            fadeOut,
        )

    /** Rim width in px (at least a hairline of one dp / 2), rim opacity and light angle. */
    fun edgeArray(values: FloatArray, width: Float, height: Float, edgeWidth: Float, edgeAlpha: Float, edgeAngle: Float, density: Float): FloatArray =
        floatArrayOf(
            maxOf(edgeWidth * values[0], density / 2f).coerceAtMost(minOf(width, height) / 2f),
            edgeAlpha * values[1],
            edgeAngle,
        )
}
