/*
 * Builds and reuses one AGSL RuntimeShader that draws a rounded-rectangle or capsule contour from
 * a signed distance field, with an inner glow and an edge line on top of a flat surface color. The
 * floating flag and the style, fixed at construction, pick the shader source and one of three
 * uniform layouts: floating, Menu, or the other "native shadow edge" styles. Each frame the caller
 * calls shader(), which checks its inputs, writes only the uniforms that changed, and returns the
 * same instance. A call overwrites the uniforms left by the previous call.
 */
package com.ralbevio.coui.effect

import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/**
 * 圆角矩形轮廓 shader，纯 SDF 生成，叠加内晕与描边。
 *
 * 使用方式：持有一个实例，每次调用 [shader] 写入 uniform 后使用返回的 RuntimeShader。
 * 实例内部复用单个 RuntimeShader，避免频繁重建 AGSL 着色器程序。
 */
class CouiContour(
    private val floating: Boolean = false,
    private val style: CouiContourStyle = CouiContourStyle.Menu,
) {
    /**
     * Holds the non-Menu, non-floating inputs that were last written to the shader. It stays null
     * until the first such call, so that first call always writes the uniforms. The floating and
     * Menu paths never read or update it.
     */
    private var nativeParameters: NativeParameters? = null

    /**
     * Value snapshot of every shader() input that feeds the native-shadow-edge uniforms. Style is
     * not stored because it is fixed for the instance. Comparing field by field is meaningful only
     * because shader() rejects non-finite values before it builds a snapshot.
     */
    private data class NativeParameters(
        val size: Size,
        val density: Float,
        val radius: Float,
        val bottomRadius: Float,
        val weight: Float,
        val inner: Float,
        val line: Float,
        val width: Float,
        val innerScale: Float,
    )

    /**
     * Kotlin runs initializers in declaration order, so this check fails before the shader
     * property below compiles any AGSL.
     */
    init {
        /**
         * A floating contour may only use the Menu style. Any other combination throws
         * IllegalArgumentException at construction.
         */
        require(!floating || style == CouiContourStyle.Menu)
        { "浮动轮廓不可同时使用 Drawable 预设" }
    }

    /**
     * Compiled once per instance. In main, y is flipped about the half height and pos is made
     * relative to the rect centre. smoothSDF_D gives a capsule distance when weight ≤ 1.005 and a
     * superellipse-cornered rect with exponent weight when weight ≥ 2; for example, weight 1.5
     * gives t = 0.5, halfway between the n = 2 rect and the capsule. Inner glow then edge are
     * blended over the premultiplied surface, and the menu branch converts the brightening into
     * white SrcOver coverage (surface 0.5, result 0.6 gives coverage 0.2).
     */
    private val shader = RuntimeShader(
        if (floating) couiFloatingContourShader() else CouiContourShader)

    /**
     * Starts as Color.Unspecified, so the first call with any specified color writes
     * uSurfaceColor.
     */
    private var lastSurface: Color = Color.Unspecified
    /**
     * NaN never compares equal, so the first call always writes uEffectAlpha. Later calls compare
     * correctly because effectAlpha must be finite.
     */
    private var lastEffectAlpha: Float = Float.NaN

    /**
     * 写入当前帧 uniform 并返回同一个 RuntimeShader 实例。
     *
     * @param radiusPx 期望圆角半径(px)；会被裁剪到 minDim/2 以内。
     */
    fun shader(
        size: Size, density: Float, radiusPx: Float,
        cornerWeight: Float, surfaceColor: Color, innerGlowAlpha: Float,
        lineAlpha: Float, effectAlpha: Float,
        lineWidthPx: Float = 2.5f * density, bottomRadiusPx: Float = radiusPx,
        innerGlowScale: Float = 1f,
    ): RuntimeShader {
        // All validation runs before any uniform is written or cached, so a rejected call leaves
        // the shader and both caches as they were.
        require(radiusPx.isFinite() && radiusPx >= 0f) { "圆角半径必须为有限非负值" }
        require(bottomRadiusPx.isFinite() && bottomRadiusPx >= 0f) { "底部圆角半径必须为有限非负值" }
        // The inner glow distance scale must be a finite value greater than zero.
        require(innerGlowScale.isFinite() && innerGlowScale > 0f) { "内晕距离缩放必须为有限正值" }
        // In the Menu style, which includes every floating contour, the bottom radius must equal
        // the top radius. Only the native shadow edge path reads a separate bottom radius.
        require(style != CouiContourStyle.Menu || bottomRadiusPx == radiusPx)
        { "菜单与浮动轮廓必须使用等角半径" }
        // Below weight 2 the distance function is a capsule or a blend toward one, which has no
        // per-corner radius. So differing top and bottom radii are only allowed at weight 2 and
        // above.
        require(cornerWeight >= 2f || bottomRadiusPx == radiusPx)
        { "胶囊轮廓必须使用等角半径" }
        // Only the non-floating Menu contour pins innerGlowScale to exactly 1. The floating path
        // passes innerGlowScale on to floatingInnerGlow, and the native path passes it to
        // shadowGlowArray.
        require(floating || style != CouiContourStyle.Menu || innerGlowScale == 1f)
        { "菜单组合轮廓使用固定内晕距离" }
        // Menu contours must stay at weight 2 or above, so they never take the capsule branch of
        // smoothSDF_D. Other styles may go down to 1, which is a pure capsule.
        val minCornerWeight = if (style == CouiContourStyle.Menu) 2f else 1f
        // A NaN or infinite weight fails here. A weight below the style's minimum also fails, for
        // example 1.5 with Menu.
        require(cornerWeight.isFinite() && cornerWeight >= minCornerWeight)
        { "圆角权重不符合所选轮廓预设" }
        // The inner glow, line and effect alphas must each be finite and lie between 0 and 1
        // inclusive.
        require(innerGlowAlpha.isFinite() && innerGlowAlpha in 0f..1f)
        { "内晕透明度必须为 0 到 1 的有限值" }
        require(lineAlpha.isFinite() && lineAlpha in 0f..1f)
        { "描边透明度必须为 0 到 1 的有限值" }
        require(effectAlpha.isFinite() && effectAlpha in 0f..1f)
        { "光效透明度必须为 0 到 1 的有限值" }
        // RuntimeShader keeps uniform values between draws, so skipping the write leaves the
        // previous surface color in effect.
        if (lastSurface != surfaceColor) {
            // The components are passed straight through without premultiplying. main
            // premultiplies rgb by alpha itself.
            shader.setFloatUniform(
                "uSurfaceColor",
                surfaceColor.red,
                surfaceColor.green,
                surfaceColor.blue,
                surfaceColor.alpha
            )
            lastSurface = surfaceColor
        }
        // Same change check as the surface color, for the global effect strength.
        if (lastEffectAlpha != effectAlpha) {
            shader.setFloatUniform("uEffectAlpha", effectAlpha)
            lastEffectAlpha = effectAlpha
        }
        // The floating path writes all of its shape uniforms on every call and returns early. It
        // never touches the nativeParameters cache or the uNativeWhiteEdge, uNativeShadowEdge or
        // uUseLightEdgeColor flags.
        if (floating) {
            // Clamping to at least 1 px keeps the half extents above zero. For example, a 0×0 size
            // gives half extents of 0.5.
            val width = size.width.coerceAtLeast(1f)
            val height = size.height.coerceAtLeast(1f)
            // The radius is capped at half the shorter side. For example, 300×80 with a requested
            // radius of 60 gives a corner radius of 40.
            val cornerRadius = radiusPx.coerceAtMost(size.minDimension.coerceAtLeast(0f) * 0.5f)
            // Shape description passed to the floating helper functions: centre offset, half
            // extents, corner radius, corner weight and two trailing 1 values.
            val shape = floatArrayOf(0f, 0f, width * 0.5f, height * 0.5f, cornerRadius, cornerWeight, 1f, 1f)
            // Computed once because the same array feeds both u_shadowArray and the shadow shape
            // context below, so the two stay consistent.
            val innerGlow = floatingInnerGlow(shape, innerGlowAlpha, 2, innerGlowScale)
            // The values follow the layout that main reads in the inline source: half resolution,
            // a zero centre offset, half size equal to the half resolution so the shape fills the
            // drawn area, then the corner radius and weight.
            shader.setFloatUniform(
                "u_commonArray", floatArrayOf(
                    width * 0.5f, height * 0.5f, 0f, 0f,
                    width * 0.5f, height * 0.5f, cornerRadius, cornerWeight
                )
            )
            // This uniform name appears only in the floating shader source, so it is set only on
            // this path.
            shader.setFloatUniform(
                "u_baseShapeCtxArray",
                floatingShapeContext(width * 0.5f, height * 0.5f, cornerWeight, cornerRadius)
            )
            // The edge width here is always 2.5 × density. The floating path does not pass
            // lineWidthPx to any uniform.
            shader.setFloatUniform("u_edgeArray", floatingEdge(shape, 2.5f * density, lineAlpha, 2))
            shader.setFloatUniform("u_shadowArray", innerGlow)
            // Derived from the shape and from the glow array just written, so it has to be rebuilt
            // every time innerGlow changes.
            shader.setFloatUniform("u_shadowShapeCtxArray", floatingShadowShapeContext(shape, innerGlow))
            return shader
        }

        // Density and line width are checked only on this path, because only the Menu and native
        // uniform builders here receive them.
        require(density.isFinite() && density > 0f && lineWidthPx.isFinite() && lineWidthPx > 0f)
        // A value of 0 makes blendEdge call couiEdgeColor with limitHighlights false.
        shader.setFloatUniform("uUseLightEdgeColor", 0f)
        // For non-Menu styles, blendEdge returns a premultiplied white line over the color instead
        // of the tinted edge from couiEdgeColor.
        shader.setFloatUniform("uNativeWhiteEdge", if (style == CouiContourStyle.Menu) 0f else 1f)
        // Chooses main's branch. At 1, the bottom radius applies to the lower screen half, pixels
        // outside the shadowEdgeCoverage mask return transparent, and the result is mix(surface,
        // glow and edge, uEffectAlpha) scaled by coverage. At 0, the result is the white-coverage
        // blend.
        shader.setFloatUniform("uNativeShadowEdge", if (style == CouiContourStyle.Menu) 0f else 1f)
        // This class keeps no parameter cache for the Menu branch. The shared array uniforms are
        // written by setCouiContourUniforms with the plain radius, because the Menu style already
        // requires equal top and bottom radii.
        if (style == CouiContourStyle.Menu) {
            shader.setCouiContourUniforms(
                size, density, radiusPx, cornerWeight, innerGlowAlpha, lineAlpha
            )
        } else {
            // Clamped to at least 1 px for the same reason as in the floating path, so the half
            // extents never reach zero.
            val width = size.width.coerceAtLeast(1f)
            val height = size.height.coerceAtLeast(1f)
            // Read once into a local so the comparison below works on a stable value.
            val native = nativeParameters
            // 参数未变时跳过 uniform 重写
            if (native == null || native.size != size || native.density != density || native.radius != radiusPx ||
                native.bottomRadius != bottomRadiusPx || native.weight != cornerWeight ||
                native.inner != innerGlowAlpha ||
                native.line != lineAlpha || native.width != lineWidthPx ||
                native.innerScale != innerGlowScale
            ) {
                // Stored before the writes below. The uniforms themselves are written only when at
                // least one input differs from this snapshot.
                nativeParameters = NativeParameters(
                    size, density, radiusPx, bottomRadiusPx, cornerWeight,
                    innerGlowAlpha, lineAlpha, lineWidthPx, innerGlowScale
                )
                // Same layout as the floating path, except that the radius is capped directly
                // against half of the original size's shorter side rather than the clamped one.
                shader.setFloatUniform(
                    "u_commonArray",
                    floatArrayOf(
                        width / 2f, height / 2f, 0f, 0f,
                        width / 2f, height / 2f,
                        radiusPx.coerceAtMost(size.minDimension / 2f), cornerWeight
                    )
                )
                // main uses this radius wherever pos.y is negative, which is the lower half on
                // screen after the y flip. It also uses it for the inner glow corner when pos.y
                // minus glow offset slot 8 is negative.
                shader.setFloatUniform(
                    "uBottomRadius", bottomRadiusPx.coerceAtMost(size.minDimension / 2f)
                )
                // Must supply the 16 floats that blendEdge reads: line color, near and far
                // distance bands, near and far alphas, perimeter fade bounds, angle and the two
                // curve parameters.
                shader.setFloatUniform(
                    "u_edgeArray", shadowEdgeArray(width, height, density, lineWidthPx, lineAlpha, style)
                )
                // Must supply the 16 floats that blendMenuInnerGlow reads: fade color, three
                // alphas, fade-in distance, offset, scale, fade-out distance and the curve
                // parameters. Slot 8, the y offset, is also read by main.
                shader.setFloatUniform(
                    "u_shadowArray",
                    shadowGlowArray(
                        width, height, density, innerGlowAlpha, style, innerGlowScale
                    )
                )
            }
        }
        // The returned object is the single shared instance. A later call rewrites its uniforms
        // even if an earlier draw still holds a reference to it.
        return shader
    }
}

/*
 * Holds the source of a runtime shader that paints a tinted surface shape with an inner glow and a
 * directional edge line. main flips y about twice u_commonArray[1], centres each pixel on the
 * offset rectangle and gets a signed distance from smoothSDF_D. That distance is a capsule for
 * weight up to 1.005, a blend toward the capsule between 1.005 and 2, and a rectangle with lp-norm
 * corners of exponent weight from 2 upward. blendMenuInnerGlow reads u_shadowArray and blendEdge
 * reads u_edgeArray, so the caller must fill all three arrays (8, 16 and 16 floats) before
 * drawing. uNativeShadowEdge chooses between an anti-aliased, coverage-masked path and one that
 * turns brightening into white coverage.
 */
/**
 * In the non-shadow-edge path the result is surface*(1-c)+c, a white source-over layer. Here c is
 * the largest channel of (color-surface)/(1-surface), times uEffectAlpha. For a surface of 0.5 and
 * a blended color of 0.75, c is 0.5 and the output is 0.5*0.5+0.5 = 0.75, so the most-lifted
 * channel is reproduced and any darkening is dropped. The surface is premultiplied first, and the
 * EPS floor keeps a white surface from dividing by zero. Both paths skip blendEdge when pos is
 * within EPS of the centre, because it normalizes pos.
 */
private val CouiContourShader = """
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

        // ShadowEdge NEW_G2：直边到圆角区的 AA 宽度，不改既有菜单/FAB 裁剪契约。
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


    uniform float4 uSurfaceColor;
    uniform float uEffectAlpha;
    uniform float uNativeShadowEdge;
    uniform float uBottomRadius;

    half4 main(float2 fragCoord) {
        float2 coords = float2(fragCoord.x, u_commonArray[1]*2.0-fragCoord.y);
        CommonDataRect rectData;
        rectData.halfResolution = float2(u_commonArray[0], u_commonArray[1]);
        rectData.pos = coords - float2(u_commonArray[2], u_commonArray[3]) - rectData.halfResolution;
        rectData.halfSize = float2(u_commonArray[4], u_commonArray[5]);
        rectData.coner = uNativeShadowEdge > 0.5 && rectData.pos.y < 0.0 ? uBottomRadius : u_commonArray[6];
        rectData.weight = u_commonArray[7];
        float d = smoothSDF_D(rectData.pos, rectData.halfSize, rectData.coner, rectData.weight);
        half4 surface = half4(uSurfaceColor.rgb * uSurfaceColor.a, uSurfaceColor.a);
        if (uNativeShadowEdge > 0.5) {
            float coverage = shadowEdgeCoverage(rectData, d);
            if (coverage < EFFECT_PARAM_THRESHOLD) return half4(0.0);
            float innerCorner = rectData.pos.y - u_shadowArray[8] < 0.0 ? uBottomRadius : u_commonArray[6];
            half4 color = half4(blendMenuInnerGlow(rectData, surface, d, fragCoord, innerCorner));
            if (dot(rectData.pos, rectData.pos) >= EPS) {
                color = blendEdge(rectData, color, half4(1.0), d, 1.0);
            }
            return mix(surface, color, uEffectAlpha) * coverage;
        }
        half4 color = half4(blendMenuInnerGlow(rectData, surface, d, fragCoord));
        // 小尺寸窗口中心可能进入描边带, 此处没有周长方向, 避免原公式 normalize(0)。
        if (dot(rectData.pos, rectData.pos) >= EPS) {
            // 直边保留菜单原有描边分布, 仅在最外侧圆角段淡出, 不从中心重复衰减。
            // 零圆角也保留一个像素的淡出带, 避免 smoothstep 的两端重合。
            float fadeStart = max(rectData.halfSize.x - max(rectData.coner, 1.0), rectData.halfSize.x * 0.5);
            float lineFade = smoothstep(rectData.halfSize.x, fadeStart, abs(rectData.pos.x));
            color = blendEdge(rectData, color, surface, d, lineFade);
        }
        // 将提亮量装入白光 SrcOver 覆盖率, 避免亮后景暗边或白色半透明表面的描边被限幅吃掉。
        float3 light = max(color.rgb - surface.rgb, float3(0.0)) / max(float3(1.0) - surface.rgb, float3(EPS));
        float coverage = clamp(max(max(light.r, light.g), light.b), 0.0, 1.0) * uEffectAlpha;
        // shortcut: 独立白光不保留背景感知色彩, 有真实后景输入时应使用 CouiEdge。
        return surface * (1.0 - coverage) + half4(coverage);
    }
"""
