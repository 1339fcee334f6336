/*
 * Holds one lazily compiled runtime shader that paints a radial spotlight, and one reusable Paint,
 * so repeated draws allocate neither. The caller must set four vec4 uniforms before drawing: light
 * position, radius and intensity; color and ambient; diffuse, height, noise and dither amounts.
 * The shader returns transparent outside the radius, and inside it a luminance-based alpha with
 * optional grain.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode
import android.graphics.Paint
import android.graphics.RuntimeShader

internal class SpotlightDrawing {
    private var shader: RuntimeShader? = null
    private var paint: Paint? = null

    /**
     * Compiles only on the first call and returns the cached instance afterwards, so uniforms set
     * on it persist between draws.
     */
    fun shader(): RuntimeShader {
        val existing = shader
        if (existing != null) return existing
        // Distance is measured in 3D, with the light raised by lightH. The lit disc's flat radius
        // is therefore sqrt(radius² - lightH²): radius 500 with height 300 lights pixels up to 400
        // away, and a height at or above radius lights nothing. Inside the disc, smoothstep fades
        // attenuation to 0 at the edge, and alpha is the clamped luminance of the result. Noise
        // and dither are switched with step and mix rather than branches, and each acts only when
        // its amount exceeds 0.001. With both off, the output equals the plain lighting.
        val created = RuntimeShader(
            """
                uniform vec4 u_lightPosAndHeight;
                uniform vec4 u_lightColorAndAmbient;
                uniform vec4 u_lightingParams;
                uniform vec2 resolution;

                float luminance(vec3 c) {
                    return dot(c, vec3(0.299, 0.587, 0.114));
                }

                float max3(vec3 v) {
                    return max(max(v.r, v.g), v.b);
                }

                float noise(vec2 p) {
                    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
                }

                float softLight(float A, float B) {
                    float l = B - (1.0 - 2.0 * A) * B * (1.0 - B);
                    float h = B + (2.0 * A - 1.0) * (sqrt(B) - B);
                    return mix(l, h, step(0.5, A));
                }

                float dither(vec2 coord, float ditherN) {
                    float n1 = fract(sin(dot(coord, vec2(12.9898, 78.233))) * 43758.5453);
                    float n2 = fract(sin(dot(coord + vec2(1.0), vec2(12.9898, 78.233))) * 43758.5453);
                    return (n1 + n2 - 1.0) * ditherN / 255.0;
                }

                half4 main(float2 fragCoord) {
                    float2 lightP = u_lightPosAndHeight.xy;
                    float radius = u_lightPosAndHeight.z;
                    float intensity = u_lightPosAndHeight.w;

                    vec3 lightCol = u_lightColorAndAmbient.rgb;
                    float ambientStr = u_lightColorAndAmbient.w;
                    float diffuseStr = u_lightingParams.x;
                    float lightH = u_lightingParams.y;
                    float noise_exp = u_lightingParams.z;
                    float ditherN = u_lightingParams.w;
                    const float lightIntensity = 1.5;

                    vec2 delta = fragCoord - lightP;
                    vec3 L = vec3(delta, lightH);
                    float dist = length(L);
                    L = normalize(L);

                    vec3 N = vec3(0.0, 0.0, 1.0);
                    float diff = max(dot(N, L), 0.0);
                    vec3 lighting = (ambientStr + diffuseStr * diff) * lightCol;
                    if (dist >= radius) {
                        return half4(0.0, 0.0, 0.0, 0.0);
                    }

                    float att = smoothstep(1.0, 0.0, dist / radius) * step(dist, radius);
                    lighting *= att * lightIntensity * intensity;
                    float alpha = clamp(luminance(lighting), 0.0, 1.0);

                    float postOn = max(step(0.001, noise_exp), step(0.001, ditherN));
                    vec3 postLighting = lighting;
                    float postAlpha = alpha;

                    float noiseOn = step(0.001, noise_exp);
                    vec2 uv_pos = fragCoord * 9.259e-4;
                    float n = clamp((noise(uv_pos) - 0.5) * noise_exp + 0.5, 0.0, 1.0);
                    float mask = max3(postLighting);
                    float fadeAlpha = clamp(softLight(n, mask), 0.0, 1.0);
                    float noiseDelta = clamp(abs(fadeAlpha - mask), 0.0, 1.0);
                    postLighting += vec3(noiseDelta) * noiseOn;

                    float ditherOn = step(0.001, ditherN);
                    float d = dither(fragCoord, ditherN);
                    postLighting += vec3(d) * ditherOn;
                    postAlpha = mix(postAlpha, clamp(postAlpha + d, 0.0, 1.0), ditherOn);

                    lighting = mix(lighting, postLighting, postOn);
                    alpha = mix(alpha, postAlpha, postOn);
                    return half4(lighting, alpha);
                }
            """.trimIndent(),
        )
        shader = created
        return created
    }

    /**
     * Reuses one Paint and writes blendMode only when it differs, so callers alternating modes
     * change the shared Paint each time.
     */
    fun paint(blendMode: BlendMode): Paint {
        val existing = paint ?: Paint().also { paint = it }
        if (existing.blendMode != blendMode) existing.blendMode = blendMode
        return existing
    }
}
