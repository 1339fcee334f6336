/*
 * Builds the shader source strings for drawing shadows. The vertex shader passes position and
 * shadow attributes through unchanged. Each fragment shader is assembled from a uniform header, a
 * clipAlpha function and a main body chosen by flags. A separate clip shader wraps the same
 * clipAlpha for a standalone pass, optionally masking an image.
 */
package com.ralbevio.coui.effect

/**
 * clipAlpha is 0 inside the ellipse inscribed in u_rect and ramps toward 1 outside it. For a
 * 0,0,100,100 rect, the radius is 50, and the center point gives d = -49.5, which saturates to 0.
 * Near-equal radii use the circle distance; other shapes use the implicit value divided by the
 * gradient length.
 */
private const val OvalShadowClip = """
float clipAlpha(float2 p) {
    float2 radius = (u_rect.zw - u_rect.xy) * 0.5;
    float2 center = (u_rect.zw + u_rect.xy) * 0.5;
    if (abs(radius.x - radius.y) <= 0.000244140625) {
        if (radius.x < 0.5) return 1.0;
        float r = max(radius.x - 0.5, 0.001);
        half d = half((length((center - p) * (1.0 / r)) - 1.0) * r);
        return saturate(d);
    }
    float2 d = p - center;
    float2 z = d / (radius * radius);
    float implicitValue = dot(z, d) - 1.0;
    float grad = max(4.0 * dot(z, z), 1.1755e-38);
    float distance = implicitValue * inversesqrt(grad);
    return saturate(0.5 + half(distance));
}
"""

/**
 * The axes are swapped so that x is the long axis. Inside-fill alpha is inverted, so the capsule
 * interior returns 0. Antialiasing stays near 1e-4 along the straight section and widens to fwidth
 * toward the caps.
 */
private const val CapsuleShadowClip = """
float smoothAbs(float x, float k) { return sqrt(x * x + k * k); }
float smoothMaxSqrt(float a, float b, float k) {
    float d = a - b;
    return 0.5 * (a + b + sqrt(d * d + k * k));
}
float clipAlpha(float2 p) {
    float2 hs = (u_rect.zw - u_rect.xy) * 0.5;
    float2 pl = p - (u_rect.xy + u_rect.zw) * 0.5;
    if (hs.x < hs.y) { hs = hs.yx; pl = pl.yx; }
    float2 q = float2(smoothAbs(pl.x, 1.0), smoothAbs(pl.y, 1.0));
    float r = hs.y;
    float a = max(hs.x - r, 0.0);
    float zoneCap = abs(pl.x) - a;
    float scale = r * 0.0125;
    float transitionPixels = max(4.0, 70.0 * scale);
    float s = q.x - a;
    float xHard = max(s, 0.0);
    float xSoft = smoothMaxSqrt(s, 0.0, 26.6 * scale);
    float wx = 1.0 - smoothstep(0.0, max(70.0 * scale, 1e-3), abs(s));
    float wy = smoothstep(r - max(60.0 * scale, 1e-3), r, q.y);
    float x = mix(xHard, xSoft, clamp(wx * wy, 0.0, 1.0));
    float d = length(float2(x, q.y)) - r;
    float aa = fwidth(d);
    float aaFactor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, zoneCap);
    float currentAA = mix(1e-4, aa, aaFactor);
    float fillAlpha = 1.0 - smoothstep(-currentAA, currentAA, d);
    return 1.0 - half(fillAlpha);
}
"""

const val ShadowVertexShader = """
Varyings main(const Attributes a) {
    Varyings v;
    v.position = a.position;
    v.shadow = a.shadow;
    return v;
}
"""

fun shadowFragmentShader(fast: Boolean, oval: Boolean): String = buildString {
    append("\nuniform half4 u_color;\n")
    // u_rect must be declared before the clip code is appended, because clipAlpha reads it.
    append("uniform float4 u_rect;\n")
    // Non-oval shadows are not clipped in the fragment stage
    append(if (oval) OvalShadowClip else "float clipAlpha(float2 p) { return 1.0; }\n")
    if (!fast) {
        // The shadow weight is a Gaussian of 1 - shadow.z. For example, z = 1 gives exp(0) - 0.018
        // = 0.982.
        append("""
float2 main(const Varyings v, out float4 color) {
    half factor = 1.0 - half(v.shadow.z);
    factor = exp(-factor * factor * 4.0) - 0.018;
    color = u_color * (factor * clipAlpha(v.position));
    return v.position;
}
""")
    } else {
        // This variant returns a coordinate computed from the shadow parameters instead of the
        // vertex position.
        append("""
float2 main(const Varyings v, out float4 color) {
    color = u_color * clipAlpha(v.position);
    half3 shadowParams = half3(v.shadow);
    half d = length(shadowParams.xy);
    return float2(128.0 * float(shadowParams.z * (1.0 - d)), 0.5);
}
""")
    }
}

fun shadowClipShader(oval: Boolean, image: Boolean): String = buildString {
    append("#version 300\n")
    append("uniform float4 u_rect;\n")
    if (image) append("uniform shader image;\n")
    // Unlike the fragment shader, non-oval shapes are clipped here with the capsule function.
    append(if (oval) OvalShadowClip else CapsuleShadowClip)
    append(
        if (image) "half4 main(float2 p) { return image.eval(p) * clipAlpha(p); }"
        else "half4 main(float2 p) { return half4(clipAlpha(p)); }"
    )
}
