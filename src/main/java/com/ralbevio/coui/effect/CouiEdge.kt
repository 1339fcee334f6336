/*
 * Wraps one AGSL RuntimeShader in a RenderEffect that recolours rendered content as a tinted
 * material and can draw an inner glow and a contour stroke along a rounded shape, finishing with
 * an optional theme tint. Construction validates the geometry and alpha inputs and sets the
 * uniforms that stay fixed for the object's life: mix and blend colours, edge style, contour
 * switch and tint. renderEffect then writes the per-call uniforms for size, density and dithering,
 * builds the effect and caches it, so a caller can ask for it on every frame and gets a new object
 * only when one of those three inputs changes. Because every uniform lives on the single shader,
 * alternating between two sizes rebuilds the effect on each call.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * COUI 材质染色与轮廓描边、内发光的 [RenderEffect] 封装，供 Compose 悬浮菜单/FAB 使用。
 */
internal class CouiEdge(
    style: CouiEdgeStyle,
    private val radiusPx: Float,
    private val cornerWeight: Float,
    mix: Color,
    blend: Color,
    private val innerGlowAlpha: Float,
    contourGlowEnabled: Boolean = true,
    private val lineAlpha: Float = if (style == CouiEdgeStyle.Light) 0.55f else 0.5f,
    themeTint: Color = Color.Transparent,
) {
    /**
     * This must stay above shader, because Kotlin runs property initializers in declaration order
     * and the shader source reads this value to emit THEME_TINT. That makes the tint branch in
     * main a compile-time constant. With alpha 0 the tint step is compiled out and uThemeTint is
     * never set. With any positive alpha, main unpremultiplies each pixel whose alpha is above
     * zero and gives it the tint's hue and saturation at the pixel's own luminance, mixed in by
     * the tint alpha. It then premultiplies the pixel again.
     */
    private val resolvedThemeTint = resolveCouiThemeTint(themeTint)

    /**
     * ShadowEdge 轮廓与内发光的 Compose 移植着色器。浅色样式的描边以按固定参数重新混色的
     * 源色为参考，暗色样式直接使用材质色。主题色染色仅在主题色不透明度大于 0 时编译进着色器。
     */
    private val shader = RuntimeShader(
        "const bool THEME_TINT = ${resolvedThemeTint.alpha > 0f};\n" + CouiEdgeShader
    )

    /**
     * Cache key, together with lastDensity and lastSlightDither. The starting values can never
     * cause a false hit, because cachedEffect is still null until the first build.
     */
    private var lastSize = Size.Zero
    private var lastDensity = 0f
    private var lastSlightDither = false
    /**
     * Holds only the newest effect. A key change replaces it rather than updating it.
     */
    private var cachedEffect: RenderEffect? = null

    init {
        // isFinite is needed alongside the sign check because positive infinity would pass
        // radiusPx >= 0f. The radius is only validated and stored here; it reaches the shader
        // through setCouiContourUniforms on each rebuild.
        require(radiusPx.isFinite() && radiusPx >= 0f) { "圆角半径必须为有限非负值" }
        // Below 2, smoothSDF_D would blend toward a capsule (blended between 1.005 and 2, pure
        // capsule at or below 1.005). From 2 up it uses sdRoundRect, whose corner distance is the
        // Lp norm with p equal to the weight. A weight of 2 gives a circular arc. A weight of
        // exactly 4 takes the lpNorm4 shortcut, so a corner offset of (3, 4) measures sqrt(sqrt(81
        // + 256)) ≈ 4.28 instead of the circular 5.
        require(cornerWeight.isFinite() && cornerWeight >= 2f) {
            "圆角权重必须为有限值且不小于 2, 与裁剪 Shape 保持一致"
        }
        // Only stored here and applied on rebuild through setCouiContourUniforms. Any value
        // outside 0..1 throws IllegalArgumentException at construction, before any uniform is
        // written.
        require(innerGlowAlpha.isFinite() && innerGlowAlpha in 0f..1f) { "内晕透明度必须为 0 到 1 的有限值" }
        // The default depends on style: 0.55 for Light, 0.5 otherwise. An explicit argument
        // overrides both and must pass the same range check.
        require(lineAlpha.isFinite() && lineAlpha in 0f..1f) { "描边透明度必须为 0 到 1 的有限值" }
        // The mix colour drives the first step of couiMaterial. Each pixel keeps its own hue and
        // saturation but is pulled to the mix colour's luminance, by the mix alpha. For example,
        // alpha 0 leaves the content untouched at this step, and alpha 1 replaces its luminance
        // outright. Components are passed in the Color's own colour space, unlike the theme tint
        // below.
        shader.setFloatUniform("uMixColor", mix.red, mix.green, mix.blue, mix.alpha)
        // The blend colour is then overlaid per channel, weighted by its alpha. Content channels
        // below 0.5 become 2·blend·content; those at or above 0.5 become 1 − 2·(1 − blend)·(1 −
        // content). So a content value of 0.25 under a blend of 0.6 becomes 0.3 at full blend
        // alpha.
        shader.setFloatUniform("uBlendColor", blend.red, blend.green, blend.blue, blend.alpha)
        // Light style switches two shader paths. First, the stroke reference colour is rebuilt
        // from the untreated source with fixed material parameters instead of reusing the display
        // colour. Second, an over-bright stroke is divided by its largest channel, so (1.2, 0.9,
        // 0.6) becomes (1.0, 0.75, 0.5) instead of each channel being clipped on its own toward
        // white. Dark style uses the display colour and skips that scaling.
        shader.setFloatUniform("uUseLightEdgeColor", if (style == CouiEdgeStyle.Light) 1f else 0f)
        // At 0 the shader skips the distance field, the inner glow and the stroke entirely,
        // leaving only material colour, optional dither and theme tint. The contour uniforms
        // written on each rebuild are then never read.
        shader.setFloatUniform("uContourGlowEnabled", if (contourGlowEnabled) 1f else 0f)
        // Set only when THEME_TINT was compiled in. uThemeTint is declared layout(color), so it
        // takes setColorUniform, and the ARGB value is converted into the shader's working colour
        // space instead of being read as raw floats.
        if (resolvedThemeTint.alpha > 0f) {
            shader.setColorUniform("uThemeTint", resolvedThemeTint.toArgb())
        }
    }

    /**
     * Entry point without dithering. It shares the cache with the three-argument overload, so
     * mixing the two calls at the same size flips lastSlightDither and forces a rebuild each time.
     */
    fun renderEffect(size: Size, density: Float): RenderEffect =
        renderEffect(size, density, false)

    /**
     * Returns the cached effect when size, density and the dither flag all equal the previous
     * call. Otherwise it rewrites the per-call uniforms on the shared shader, wraps the shader in
     * a new effect and records the new key.
     */
    internal fun renderEffect(
        size: Size,
        density: Float,
        slightDither: Boolean
    ): RenderEffect {
        // 尺寸、密度与抖动开关均未变化时复用上次生成的效果
        val cached = cachedEffect
        // Size equality compares both dimensions exactly, and density is compared as a raw float.
        // A height animating from 56.0 to 56.5 therefore misses the cache on every frame.
        if (cached != null && size == lastSize && density == lastDensity && slightDither == lastSlightDither) {
            return cached
        }
        // Dithering adds noise between −0.005 and 0.005 to each colour channel, scaled by alpha so
        // fully transparent pixels stay unchanged. It touches only the material colour that glow
        // and stroke are layered onto; the stroke's reference colour comes from the undithered
        // display colour.
        shader.setFloatUniform("uSlightDither", if (slightDither) 1f else 0f)
        // Receives the size, density and the validated radius, weight and alpha values. main
        // measures each pixel against u_commonArray, flipping y as twice its second entry minus
        // fragCoord.y and subtracting the half resolution and an offset. If these values were
        // stale after a resize, the glow and stroke would land in the wrong place.
        shader.setCouiContourUniforms(size, density, radiusPx, cornerWeight, innerGlowAlpha, lineAlpha)
        // The name must match the uniform shader content declared in the source. The rendered
        // output of the node receiving the effect is bound to it and sampled by content.eval in
        // main.
        val effect = RenderEffect.createRuntimeShaderEffect(shader, "content")
        // The key fields below are written only after the new effect exists, so the next call
        // compares against the inputs this effect was built from.
        cachedEffect = effect
        lastSize = size
        lastDensity = density
        lastSlightDither = slightDither
        return effect
    }
}

/*
 * Builds AGSL source for a material effect that tints sampled content, can draw an inner glow and
 * an outline highlight along a rounded shape, and fills the uniform arrays that shape needs. In
 * the main shader, content is sampled and run through couiMaterial, then dithered if that is
 * enabled. When uContourGlowEnabled is set, it builds a centred rectangle from u_commonArray and
 * takes its signed distance. It then composites the glow driven by u_shadowArray and the edge line
 * driven by u_edgeArray, and finally applies the theme tint. setCouiContourUniforms writes all
 * three arrays in one call and must run before a draw with the glow enabled. rectLineFadeForSize
 * rescales the line fade fractions from a reference size to the actual one.
 */
/**
 * Shape and edge helpers spliced into the shader after couiMaterial and luminosity, which
 * lightEdgeReferenceColor calls. smoothSDF_D picks a profile by weight: at 1.005 or below it uses
 * a capsule. Between 1.005 and 2 it blends a circular-cornered rect toward the capsule. At 2 and
 * above the corners become superellipses with exponent weight, with a fast path at 4.
 * couiEdgeColor lifts dark pixels by 0.1·(1−gray)^4, then blends per channel with the line colour.
 * For a white line it takes the 2·colour branch. With limitHighlights on, (0.6, 0.3, 0.2) becomes
 * (1.2, 0.6, 0.4) and is scaled down by its 1.2 peak to (1, 0.5, 0.333), which keeps the hue
 * instead of clipping to white.
 */
const val CouiContourShaderFunctions = """
        float colorDodge(float s, float d) {
            return d / (1.0 - s + 0.00000001);
        }

        float3 colorDodge(float3 s, float3 d) {
            return float3(colorDodge(s.x, d.x), colorDodge(s.y, d.y), colorDodge(s.z, d.z));
        }

        // Shade Light 的面板混色在前, 普通有描边卡片混色在后; 参数来自 PJZ110 SystemUI。
        half4 lightEdgeReferenceColor(half4 color) {
            color = couiMaterial(color,
                float4(0.0, 0.0, 0.0, 146.0 / 255.0),
                float4(float3(153.0 / 255.0), 102.0 / 255.0));
            color.rgb = mix(color.rgb, luminosity(float3(64.0 / 255.0), color.rgb), 25.0 / 255.0);
            color.rgb = mix(color.rgb, colorDodge(float3(115.0 / 255.0), color.rgb), 77.0 / 255.0);
            return color;
        }

        half4 couiEdgeColor(half4 rawColor, float3 lineColor, bool limitHighlights) {
            float gray = clamp(dot(float3(0.2126, 0.7152, 0.0722), rawColor.rgb)*1.2,0.0,1.0);
            float edgeImprove = (1.0 - gray);
            edgeImprove *= edgeImprove;
            edgeImprove *= edgeImprove;
            edgeImprove *= 0.1;
            half4 color = clamp(rawColor + half4(float3(edgeImprove), 0.0), 0.0, 1.0);
            color.rgb = mix(2.0 * color.rgb * lineColor, 1.0 - 2.0 * (1.0 - color.rgb) * (1.0 - lineColor), step(lineColor, float3(0.5)));
            // 等比例收回过亮描边，避免逐通道截断后变成白边。
            if (limitHighlights) {
                float peak = max(max(color.r, color.g), color.b);
                color.rgb /= max(1.0, peak);
            }
            return color;
        }

        uniform float uUseLightEdgeColor;
        uniform float uNativeWhiteEdge;
        uniform float uContourGlowEnabled;
        uniform float u_commonArray[8];
        uniform float u_shadowArray[16];
        uniform float u_edgeArray[16];

       const float EPS = 1e-6;
       const float EFFECT_PARAM_THRESHOLD = 0.001;

       struct CommonDataRect{
            vec2 halfResolution;
            vec2 pos;
            vec2 halfSize;
            float coner;
            float weight;
        };

        float random(vec2 p){
            return fract(sin(dot(p.yx,vec2(79.1214,78.233)))*43760.5453);
        }

        float softLight(float A,float B){
            float l=B-(1.-2.*A)*B*(1.-B);
            float h=B+(2.*A-1.)*(sqrt(B)-B);
            return mix(l,h,step(.5,A));
        }

        const float kAbs = 1.0;
        const float kMax = 26.6;
        const float junctionXBand = 70.0;
        const float junctionYBand = 60.0;

        float smoothAbs(float x, float k) {
            return sqrt(x * x + k * k);
        }

        float smoothMaxSqrt(float a, float b, float k) {
            float d = a - b;
            return 0.5 * (a + b + sqrt(d * d + k * k));
        }

        float sdCapsule(vec2 pLocal, vec2 halfSize) {
            bool isVertical = halfSize.x < halfSize.y;
            vec2 hs = isVertical ? halfSize.yx : halfSize;
            vec2 pl = isVertical ? pLocal.yx : pLocal;

            vec2 q = vec2(smoothAbs(pl.x, kAbs), smoothAbs(pl.y, kAbs));
            float r = hs.y;
            float a = max(hs.x - r, 0.0);

            float scale = r * 0.0125;
            float kMaxEff = kMax * scale;
            float xBandEff = junctionXBand * scale;
            float yBandEff = junctionYBand * scale;

            float s = q.x - a;
            float xHard = max(s, 0.0);
            float xSoft = (kMaxEff > 0.0) ? smoothMaxSqrt(s, 0.0, kMaxEff) : xHard;
            float wx = 1.0 - smoothstep(0.0, max(xBandEff, 1e-3), abs(s));
            float wy = smoothstep(r - max(yBandEff, 1e-3), r, q.y);
            float w = clamp(wx * wy, 0.0, 1.0);
            float x = mix(xHard, xSoft, w);
            return length(vec2(x, q.y)) - r;
        }

        float powFast(float x, float n) {
            // 保护极小值，防止 log2(0)
            x = max(x, 1e-8);
            return exp2(log2(x) * n);
        }

        float lpNorm(vec2 v, float n) {
            v = abs(v);
            float m = max(v.x, v.y);
            if (m < 1e-8) return 0.0;
            vec2 u = v / m;
            float s = powFast(u.x, n) + powFast(u.y, n);
            return m * exp2(log2(max(s, EPS)) / n);
        }

        float lpNorm4(vec2 v) {
            v = abs(v);
            vec2 v2 = v * v;
            vec2 v4 = v2 * v2;
            return sqrt(sqrt(max(v4.x + v4.y, 0.0)));
        }

        float sdRoundRect(vec2 p, vec2 halfSize, float r, float n) {
            vec2 q = abs(p) - halfSize + vec2(r);
            float nClamped = max(n, 2.0);
            float dCorner = (abs(nClamped - 4.0) < 1e-3) ? lpNorm4(max(q, 0.0)) : lpNorm(max(q, 0.0), nClamped);
            if (q.x > 0.0 && q.y > 0.0) return dCorner - r;
            else return max(q.x, q.y) - r;
        }


        float smoothSDF_D(vec2 p, vec2 b, float corner, float weight){
            float rectSdf = 0.0;

            if (weight  < 2.0) {
                if(weight  > 1.005){
                    float t = smoothstep(2.0, 1.0, weight);
                    float d_G2 = sdRoundRect( p, b, corner, 2.0);

                    float d_Capsule = sdCapsule( p, b);
                    rectSdf = mix(d_G2, d_Capsule, t);
                }
                else
                {
                    rectSdf = sdCapsule( p, b);
                }
            } else {
                rectSdf = sdRoundRect( p, b, corner, weight);
            }
            return rectSdf;
        }

        // ShadowEdge NEW_G2：直边到圆角区的 AA 宽度，不改既有菜单/FAB 的裁剪契约。
        float shadowEdgeCoverage(CommonDataRect rectData, float d) {
            vec2 q = abs(rectData.pos) - rectData.halfSize + vec2(rectData.coner);
            float zone = min(q.x, q.y);
            float transitionPixels = 4.0;
            if (rectData.weight < 2.0) {
                bool vertical = rectData.halfSize.x < rectData.halfSize.y;
                vec2 hs = vertical ? rectData.halfSize.yx : rectData.halfSize;
                vec2 p = vertical ? rectData.pos.yx : rectData.pos;
                float zoneCap = abs(p.x) - max(hs.x - hs.y, 0.0);
                transitionPixels = max(4.0, hs.y * 0.0125 * 70.0);
                zone = rectData.weight > 1.005
                    ? mix(zone, zoneCap, smoothstep(2.0, 1.0, rectData.weight)) : zoneCap;
            }
            float factor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, zone);
            float aa = mix(EPS, 1.0, factor);
            return 1.0 - smoothstep(-aa, aa, d);
        }

        float4 blendMenuInnerGlow(CommonDataRect rectData, float4 color, float d, float2 fragCoord, float innerCorner) {
            float3 uFadeColor = float3(u_shadowArray[0], u_shadowArray[1], u_shadowArray[2]);
            float3 uFadeAlpha = float3(u_shadowArray[3], u_shadowArray[4], u_shadowArray[5]);
            float uFadeIn = u_shadowArray[6];
            float2 uFadeOffset = float2(u_shadowArray[7], u_shadowArray[8]);
            float2 uFadeScale = float2(u_shadowArray[9], u_shadowArray[10]);
            float uFadeInPara1 =  u_shadowArray[11];
            float uFadeInPara2 =  u_shadowArray[12];
            float uFadeOut = u_shadowArray[13];
            float uFadeOutPara1 =  u_shadowArray[14];
            float uFadeOutPara2 = u_shadowArray[15];
            float preCalcMinC = min(rectData.halfSize.x,rectData.halfSize.y);
            float2 fadeConer;
            fadeConer.y = min(preCalcMinC, max(uFadeOut*1.2, rectData.coner));

            float fadeAlpha = 0.0;
            if(any(greaterThan(uFadeAlpha.xy, float2(EFFECT_PARAM_THRESHOLD)))) {
                float2 pos_new = (rectData.pos-uFadeOffset);
                float fadeLine = uFadeIn*-1.0;
                float fadeSdf = fadeLine;
                float2 halfSizeFade = rectData.halfSize*uFadeScale;
                fadeConer.x = min(min(halfSizeFade.x, halfSizeFade.y),max(uFadeIn*1.2,innerCorner));
                if(rectData.weight<2.0 || any(greaterThan(abs(pos_new), halfSizeFade - float2(fadeConer.x)))) {
                    fadeSdf = smoothSDF_D(pos_new, halfSizeFade, fadeConer.x, rectData.weight);
                    float alpha = smoothstep(fadeLine,0.0,fadeSdf);
                    if(uFadeInPara2>EFFECT_PARAM_THRESHOLD) {
                        alpha = pow(alpha, uFadeInPara1)*uFadeInPara2+(1.0-uFadeInPara2)*alpha;
                    }
                    alpha = alpha*(uFadeAlpha.x-uFadeAlpha.y) + uFadeAlpha.y;
                    fadeAlpha = alpha;
                } else {
                    fadeAlpha = uFadeAlpha.y;
                }
            }

            if(uFadeAlpha.z>EFFECT_PARAM_THRESHOLD) {
                float fadeLine =  uFadeOut *-1.0;
                float fadeSdf = fadeLine;
                if(rectData.weight<2.0 || any(greaterThan(abs(rectData.pos), rectData.halfSize - float2(fadeConer.y)))) {
                    if(abs(fadeConer.y - rectData.coner) < EFFECT_PARAM_THRESHOLD) {
                        fadeSdf = d;
                    } else {
                        fadeSdf = smoothSDF_D(rectData.pos, rectData.halfSize, fadeConer.y, rectData.weight);
                    }
                    float alpha = smoothstep(fadeLine,0.0,fadeSdf);
                    if(uFadeOutPara2>EFFECT_PARAM_THRESHOLD) {
                        alpha = pow(alpha, uFadeOutPara1)*uFadeOutPara2+(1.0-uFadeOutPara2)*alpha;
                    }
                    alpha *= uFadeAlpha.z;
                    fadeAlpha = mix(fadeAlpha, 1.0,alpha);
                }
            }

            float2 uv_pos=fragCoord.xy*0.013;
            float n=clamp((random(uv_pos)-.5)*0.01+.5,0.,1.);
            fadeAlpha=clamp(softLight(n,fadeAlpha),0.0,1.0);
            float4 fadeColor = float4(uFadeColor, fadeAlpha);
            fadeColor.rgb *= fadeColor.a;
            float4 reColor = float4(0.0);
            reColor.rgb = color.rgb*(1.0-fadeColor.a)+fadeColor.rgb;
            reColor.a = color.a*(1.0-fadeColor.a)+fadeColor.a;
            return reColor;
        }

        float4 blendMenuInnerGlow(CommonDataRect rectData, float4 color, float d, float2 fragCoord) {
            return blendMenuInnerGlow(rectData, color, d, fragCoord, rectData.coner);
        }

        float getDis(float2 pos,float2 halfsize) {
            float2 rect=abs(pos-halfsize);
            return rect.x+rect.y;
        }

        half4 blendEdge(CommonDataRect rectData, half4 color, half4 rawColor, float d, float mix_c) {
            float3 uRectLineColor = float3(u_edgeArray[0], u_edgeArray[1], u_edgeArray[2]);
            float2 uRectLineNear = float2(u_edgeArray[3], u_edgeArray[4]);
            float2 uRectLineFar = float2(u_edgeArray[5], u_edgeArray[6]);
            float2 uRectLineAlpha = float2(u_edgeArray[7], u_edgeArray[8]);
            half4 uRectLineFade = half4(u_edgeArray[9], u_edgeArray[10], u_edgeArray[11], u_edgeArray[12]);
            float uAngle = u_edgeArray[13];
            float uRectLinePara1 = u_edgeArray[14];
            float uRectLinePara2 = u_edgeArray[15];
            float2 rectLineNear=uRectLineNear;
            float2 rectLineFar=uRectLineFar;
            half4 rectLineFade=uRectLineFade;
            if(d<-max(rectLineNear.y,rectLineFar.y)) {
                return color;
            }
            float distanceAll = (rectData.halfSize.x+rectData.halfSize.y)*2.0;
            float2 halfSize = rectData.halfSize;
            float ratio = mod(uAngle+rectData.halfSize.x/distanceAll*0.5+0.5,1.0);
            float2 dir_pos= normalize(rectData.pos);
            float2 dirAbs_pos = abs(dir_pos);
            float2 pos_n = min(float2(dirAbs_pos.xy*halfSize.yx/max(float2(.001),dirAbs_pos.yx)),halfSize)*sign(dir_pos);
            float2 halfSize_symobol = float2(-halfSize.y,halfSize.x);
            float flag = mix(-1.0,1.0, step(ratio,0.5))*dot(halfSize_symobol,pos_n);
            float dis_point = distanceAll*min(ratio,1.0-ratio)*2.0;
            float dis_pos = getDis(pos_n,halfSize);
            float distance_near = mix(dis_point+dis_pos,abs(dis_point-dis_pos),step(0.,flag));
            distance_near=min(2.*distanceAll-distance_near,distance_near);
            float lineNearAlpha = uRectLineAlpha.x*smoothstep(rectLineFade.y*distanceAll, rectLineFade.x*distanceAll, distance_near);
            float lineFarAlpha = uRectLineAlpha.y*smoothstep(rectLineFade.w*distanceAll, rectLineFade.z*distanceAll, distanceAll-distance_near);

            float lineNearSdf=smoothstep(-rectLineNear.y,-rectLineNear.x,d);
            float lineFarSdf=smoothstep(-rectLineFar.y,-rectLineFar.x,d);

            if(uRectLinePara2 > EPS) {
                lineNearSdf = pow(lineNearSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineNearSdf;
                lineFarSdf = pow(lineFarSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineFarSdf;
            }

            lineNearAlpha*=lineNearSdf;
            lineFarAlpha*=lineFarSdf;

            float lineAlpha = clamp(lineNearAlpha+lineFarAlpha,0.,1.);

            if (uNativeWhiteEdge > 0.5) {
                // ShadowEdge Drawable 输出预乘白光；这里没有后景感知提亮。
                half4 edge = half4(uRectLineColor * lineAlpha, lineAlpha);
                return color * (1.0 - lineAlpha) + edge;
            }

            return mix(color, couiEdgeColor(rawColor, uRectLineColor, uUseLightEdgeColor > 0.5), lineAlpha*mix_c);
        }

"""
/**
 * Only the colour half of the contour helpers: colour dodge, the light-edge reference colour and
 * couiEdgeColor, with no shape or uniform code. Like the full set, it needs luminosity and
 * couiMaterial declared earlier in the same source. In colorDodge, the tiny term added to the
 * divisor keeps s = 1 from dividing by zero, so the result stays finite.
 */
const val CouiEdgeColorFunctions = """
        float colorDodge(float s, float d) {
            return d / (1.0 - s + 0.00000001);
        }

        float3 colorDodge(float3 s, float3 d) {
            return float3(colorDodge(s.x, d.x), colorDodge(s.y, d.y), colorDodge(s.z, d.z));
        }

        // Shade Light 的面板混色在前, 普通有描边卡片混色在后; 参数来自 PJZ110 SystemUI。
        half4 lightEdgeReferenceColor(half4 color) {
            color = couiMaterial(color,
                float4(0.0, 0.0, 0.0, 146.0 / 255.0),
                float4(float3(153.0 / 255.0), 102.0 / 255.0));
            color.rgb = mix(color.rgb, luminosity(float3(64.0 / 255.0), color.rgb), 25.0 / 255.0);
            color.rgb = mix(color.rgb, colorDodge(float3(115.0 / 255.0), color.rgb), 77.0 / 255.0);
            return color;
        }

        half4 couiEdgeColor(half4 rawColor, float3 lineColor, bool limitHighlights) {
            float gray = clamp(dot(float3(0.2126, 0.7152, 0.0722), rawColor.rgb)*1.2,0.0,1.0);
            float edgeImprove = (1.0 - gray);
            edgeImprove *= edgeImprove;
            edgeImprove *= edgeImprove;
            edgeImprove *= 0.1;
            half4 color = clamp(rawColor + half4(float3(edgeImprove), 0.0), 0.0, 1.0);
            color.rgb = mix(2.0 * color.rgb * lineColor, 1.0 - 2.0 * (1.0 - color.rgb) * (1.0 - lineColor), step(lineColor, float3(0.5)));
            // 等比例收回过亮描边，避免逐通道截断后变成白边。
            if (limitHighlights) {
                float peak = max(max(color.r, color.g), color.b);
                color.rgb /= max(1.0, peak);
            }
            return color;
        }
"""
/**
 * The fragment shader. luminosity keeps the source luminance while clamping the shifted colour
 * back into 0..1 around that luminance. Rows are flipped (y becomes 2·halfHeight − y), so the
 * rectangle is measured with y pointing up. When uLightEdgeColor is off, the edge is blended
 * against the material colour before dither. When it is on, it uses a reference derived from the
 * raw sample. The theme tint works on un-premultiplied colour (rgb / a) and is multiplied back by
 * alpha. Fully transparent pixels are skipped so they never divide by zero.
 */
private const val CouiEdgeShader = """
    float lum(float3 color) {
        return dot(color, float3(0.3, 0.59, 0.11));
    }

    float3 luminosity(float3 source, float3 destination) {
        float destinationLum = lum(destination);
        float sourceLum = lum(source);
        float3 color = destination + (sourceLum - destinationLum);
        float minColor = min(min(color.x, color.y), color.z);
        float maxColor = max(max(color.x, color.y), color.z);
        if (minColor < 0.0) {
            return sourceLum + ((color - sourceLum) * sourceLum) / (sourceLum - minColor);
        } else if (maxColor > 1.0) {
            return sourceLum + ((color - sourceLum) * (1.0 - sourceLum)) / (maxColor - sourceLum);
        }
        return color;
    }

    half3 applyCouiThemeTint(half3 rgb, half4 tint) {
        float3 clamped = clamp(float3(rgb), 0.0, 1.0);
        return half3(mix(clamped, luminosity(clamped, float3(tint.rgb)), float(tint.a)));
    }

    float overlay(float source, float destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    float3 overlay(float3 source, float3 destination) {
        return float3(
            overlay(source.x, destination.x),
            overlay(source.y, destination.y),
            overlay(source.z, destination.z)
        );
    }

    half materialOverlay(half source, half destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    half3 materialOverlay(half3 source, half3 destination) {
        return half3(
            materialOverlay(source.r, destination.r),
            materialOverlay(source.g, destination.g),
            materialOverlay(source.b, destination.b)
        );
    }

    half4 couiMaterial(half4 inColor, float4 mixColor, float4 blendColor) {
        half4 tint = half4(mixColor);
        half4 blend = half4(blendColor);
        half3 luminosityColor = luminosity(tint.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, luminosityColor, tint.a);
        inColor.rgb = mix(inColor.rgb, materialOverlay(blend.rgb, inColor.rgb), blend.a);
        return inColor;
    }
$CouiContourShaderFunctions
    float slightDither(float2 coordinate) {
        float noise = fract(sin(dot(coordinate, float2(12.9898, 78.233))) * 43758.5453);
        return mix(-0.005, 0.005, noise);
    }

        uniform shader content;
        uniform float4 uMixColor;
        uniform float4 uBlendColor;
        uniform float uSlightDither;
        layout(color) uniform half4 uThemeTint;

        half4 main(float2 fragCoord) {
            half4 sourceColor = content.eval(fragCoord);
            half4 displayColor = couiMaterial(sourceColor, uMixColor, uBlendColor);
            half4 materialColor = displayColor;
            if (uSlightDither > 0.5) materialColor.rgb += slightDither(fragCoord) * materialColor.a;
            half4 color = materialColor;
            if (uContourGlowEnabled >= 0.5) {
                half4 edgeReferenceColor = displayColor;
                if (uUseLightEdgeColor > 0.5) {
                    edgeReferenceColor = lightEdgeReferenceColor(sourceColor);
                }
                float2 coords = float2(fragCoord.x, u_commonArray[1]*2.0-fragCoord.y);
                CommonDataRect rectData;
                rectData.halfResolution = float2(u_commonArray[0], u_commonArray[1]);
                rectData.pos = coords - float2(u_commonArray[2], u_commonArray[3]) - rectData.halfResolution;
                rectData.halfSize = float2(u_commonArray[4], u_commonArray[5]);
                rectData.coner = u_commonArray[6];
                rectData.weight = u_commonArray[7];
                float d = smoothSDF_D(rectData.pos, rectData.halfSize, rectData.coner, rectData.weight);
                color = blendMenuInnerGlow(rectData, materialColor, d, fragCoord);
                color = blendEdge(rectData, color, edgeReferenceColor, d, 1.0);
            }
            if (THEME_TINT) {
                if (color.a > 0.0) {
                    color.rgb = applyCouiThemeTint(color.rgb / color.a, uThemeTint) * color.a;
                }
            }
            // shortcut: 整材质由调用方的公开 Shape Path 裁剪, 未移植厂商 GPU 抗锯齿覆盖率。
            return color;
        }
"""

/**
 * Writes the three contour arrays for a shape filling size, with corners of radiusPx and profile
 * cornerWeight. innerGlowAlpha sets the peak glow opacity and lineAlpha the edge-line opacity.
 * Other uniforms of the shader are not set here.
 */
fun RuntimeShader.setCouiContourUniforms(
    size: Size,
    density: Float,
    radiusPx: Float,
    cornerWeight: Float,
    innerGlowAlpha: Float,
    lineAlpha: Float
) {
    // Floors at 1 px keep the half sizes positive and keep the later divisions by width and height
    // finite.
    val width = size.width.coerceAtLeast(1f)
    val height = size.height.coerceAtLeast(1f)
    // The radius is limited to half the shorter side so the corners cannot overlap. Flooring
    // minDimension at 0 keeps the upper bound from dropping below the lower one, which would make
    // coerceIn throw. It reads size directly, so an empty size gives radius 0.
    val radius = radiusPx.coerceIn(0f, size.minDimension.coerceAtLeast(0f) / 2f)
    val halfWidth = width / 2f
    val halfHeight = height / 2f
    // Order: half resolution, offset, half size, corner, weight. The offset is zero and the half
    // size equals the half resolution, so the shape is centred in and exactly fills the drawn
    // area. For example, 200×100 gives (100, 50, 0, 0, 100, 50, r, w).
    setFloatUniform("u_commonArray", floatArrayOf(halfWidth, halfHeight, 0f, 0f, halfWidth, halfHeight, radius, cornerWeight))
    // The reference size of 328×60 dp is converted to px, which makes the fade lengths below
    // depend on density as well as on size.
    val baseWidth = (328f * density).coerceAtLeast(1f)
    val baseHeight = (60f * density).coerceAtLeast(1f)
    // The near line keeps 15% solid and 40% fade of the reference perimeter. The far line uses 20%
    // and 40%. Both are rescaled to this size's perimeter.
    val near = rectLineFadeForSize(0.15f, 0.4f, baseWidth, baseHeight, width, height)
    val far = rectLineFadeForSize(0.2f, 0.4f, baseWidth, baseHeight, width, height)
    // Layout read by blendEdge. It starts with a white line colour. The near band runs from 8 px
    // to 2 px inside the outline and the far band from 6 px to 2 px. Line alphas are 70% and 100%
    // of lineAlpha. Each fade pair is a perimeter fraction: the line is full up to the first value
    // and gone by the second, and the 0.001 floor keeps those smoothstep edges apart. The angle is
    // 0. The last two values set the curve 1.1·s^4.46 − 0.1·s, which maps s = 1 to 1 and s = 0.5
    // to about 0, so brightness gathers at each band's outer end.
    setFloatUniform(
        "u_edgeArray",
        floatArrayOf(
            1f, 1f, 1f,
            2f, 8f,
            2f, 6f,
            lineAlpha * 0.7f, lineAlpha,
            near.first, near.first + near.second.coerceAtLeast(0.001f),
            far.first, far.first + far.second.coerceAtLeast(0.001f),
            0f, 4.46f, 1.1f
        )
    )
    // Glow lengths scale with density, floored at 1. For example, density 3 gives 1.02, and
    // density 0.5 still gives 0.34.
    val glowDensity = density.coerceAtLeast(1f) * 0.34f
    val uFadeInPara1 = 4f
    val uFadeOutPara1 = 1f
    val uFadeOutPara2 = 0f
    // Layout read by blendMenuInnerGlow. It starts with a white glow. Fade-in alpha peaks at
    // innerGlowAlpha over a base of 0, and fade-out alpha is 0, so that branch is skipped. The
    // glow rises from 0 at 86·g px inside the outline to full at the outline. A +10·g offset on
    // the y-up axis moves the glow shape toward the screen top. The scale adds 30·g px to the half
    // width (halfWidth·60g/width) and 21·g px to the half height. The curve is 0.7·a^4 + 0.3·a.
    // For example, density 3 gives a depth of 87.72 px.
    setFloatUniform(
        "u_shadowArray",
        floatArrayOf(
            1f, 1f, 1f,
            innerGlowAlpha, 0f, 0f,
            86f * glowDensity, 0f, 10f * glowDensity,
            60.000015f * glowDensity / width + 1f, 42.00003f * glowDensity / height + 1f,
            uFadeInPara1, 0.7f,
            glowDensity, uFadeOutPara1, uFadeOutPara2
        )
    )
}

/**
 * Converts a solid and fade length, given as fractions of the reference perimeter, into fractions
 * of the actual perimeter. The result is returned as (solid, fade).
 */
fun rectLineFadeForSize(
    solid: Float,
    fade: Float,
    baseWidth: Float,
    baseHeight: Float,
    width: Float,
    height: Float
): Pair<Float, Float> {
    // Full perimeters of the reference rectangle and the actual rectangle. Both are in px.
    val referencePerimeter = (baseHeight + baseWidth) * 2f
    val perimeter = (height + width) * 2f
    val sum = solid + fade
    // The combined solid and fade length in reference pixels. For near at density 1, this is
    // 0.55·776 = 426.8.
    val newSum = sum * referencePerimeter
    // When that length exceeds the reference width, the fade keeps its pixel length. The solid
    // part then covers the actual width plus the overshoot past the reference width, minus the
    // fade. For example, near at 400×100 and density 1 gives (98.8 + 400 − 310.4) / 1000 = 0.1884
    // solid and 0.3104 fade. At the reference size itself, this returns (0.15, 0.4) unchanged.
    return if (newSum > baseWidth) {
        val fadeDiff = fade * referencePerimeter
        val delta = newSum - baseWidth
        val denominator = perimeter
        ((delta + width - fadeDiff) / denominator) to (fadeDiff / denominator)
    } else if (sum <= 0f) {
        solid to fade
    } else {
        // A shorter total loses the same px deficit against the actual width. The result is then
        // split between solid and fade in their original ratio.
        val adjustedLength = width - (baseWidth - newSum)
        val fraction = adjustedLength / perimeter
        (solid * fraction / sum) to (fraction * fade / sum)
    }
}
