/*
 * Builds shader source strings for a rounded-shape metaball surface. Up to three scaled rounded
 * rectangles or capsules merge through pairwise smooth blending, and each pixel's coverage drives
 * a tinted, shadowed and edge-lit copy of an input shader. Kotlin joins fixed snippets in
 * declaration-before-use order, because each function must come before its callers; some snippets
 * open a function body that a later snippet or literal closes. The three per-ball variants differ
 * only in MATERIAL_INDEX, the rect snippet and the coverage snippet, while standalone and contour
 * variants draw one shape. Each source is built lazily once and cached as a string.
 */
package com.ralbevio.coui.effect

// Color blending helpers placed ahead of every floating shader source.
private const val FloatingColorFunctions = """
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
"""

/**
 * Uniforms shared by the per-ball and standalone shaders. u_commonArray holds the half resolution
 * in [0,1] and, in [10], the height used to flip y; the standalone variant also reads [2..9] for
 * its own shape. u_color is mixed over the sampled content by its alpha, and u_themeTint applies
 * only when its alpha is above zero.
 */
private const val FloatingBaseUniforms = """
uniform shader u_originShader;
uniform float2 u_size;
uniform float u_alpha;
uniform float uUseMenuLightEdge;
uniform float u_commonArray[12];
layout(color) uniform half4 u_color;
layout(color) uniform half4 u_themeTint;
"""

/**
 * Each u_ballNArray holds center [0,1], half size [2,3], corner [4], weight [5] and inverse scale
 * [6,7]. Each shape-context array follows the 12-slot layout read by shapeCtxFromArray. Each
 * u_preCmpArrayNM holds 24 precomputed values for one ball pair, read only by blendPair, where
 * slot 21 enables the pair.
 */
private const val FloatingBallUniforms = """
uniform float u_ball1Array[8];
uniform float u_ball2Array[8];
uniform float u_ball3Array[8];
uniform float u_ball1ShapeCtxArray[12];
uniform float u_ball2ShapeCtxArray[12];
uniform float u_ball3ShapeCtxArray[12];
uniform float u_preCmpArray12[24];
uniform float u_preCmpArray13[24];
uniform float u_preCmpArray23[24];
"""

/**
 * Parameters for blendShadowColor and blendEdge; u_shadowShapeCtxArray packs two 12-slot shape
 * contexts at offsets 0 and 12.
 */
private const val FloatingLightingUniforms = """
uniform float u_shadowArray[28];
uniform float u_shadowShapeCtxArray[24];
uniform float u_edgeArray[28];
"""

/**
 * Signed distances here are negative inside. smoothSdfD picks the shape by weight. Below 2 it uses
 * a capsule, cross-faded between 1.005 and 2 with an n = 2 rounded rectangle by t = smoothstep(2,
 * 1, weight), so weight 1.5 gives t = 0.5. From 2 up, corners use an lp norm with n = weight. Its
 * aaFactor ramps from 0 to 1 as cornerZone rises from -transitionPixels-2 to
 * -0.2*transitionPixels, which is -6 to -0.8 for the default 4, so fwidth smoothing acts mainly in
 * corners and caps. lpNorm divides by the larger component first: (3, 4) with n = 4 gives about
 * 4.285.
 */
private const val FloatingShapeFunctions = """
struct CommonDataRect{
vec2 halfResolution;
vec2 pos;
vec2 halfSize;
vec2 invScale;
float coner;
float weight;
}
;
struct ShapeResult {
float sdf;
 float mixC;
}
;
struct RectCorner {
float2 center;
float2 halfSize;
float coner;
float weight;
}
;
const float EPS = 1e-6;
const float PI = 3.1415926;
const float ANTIALIASING = 2.0;
const float BLEND_EDGE_FADE_RANGE_X = 0.0;
const float BLEND_EDGE_FADE_RANGE_Y = 5.0;
const float BLEND_SHAPE_CHANGE = 5.0;
const float BLEND_EDGE_FADE = 50.0;
const float BLEND_STRENGTH_SMOOTH = 26.0;
const float BLEND_STRENGTH = 25.0;
const float BLEND_COLOR_SPEED_PIXEL = 20.0;
const float BLEND_COLOR_RANGE = 50.0;
const float BLEND_COLOR_FADE = 0.883;
const float BLEND_PROCESS_CONTROL = 0.3;
const float BLEND_ARC_END = 0.85;
const float BLEND_ARC_START = 1.0;
const float BLEND_ARC_RANGE = 12.5;
float RBox(float2 p,float2 b,float r){
float2 q=abs(p)-b+r;
return min(max(q.x,q.y),0.)+length(max(q,0.))-r;
}
struct ShapeCtx{
float2 halfSize;
float weight;
float r;
bool isVert;
float2 hs;
float a;
float kMaxEff;
float xBandEff;
float yBandEff;
float transitionPixels;
}
;
const float DEFAULT_TRANSITION_PIXELS = 4.0;
const float kAbs = 1.0;
const float rRef = 80.0;
const float kMax = 26.6;
const float junctionXBand = 70.0;
const float junctionYBand = 60.0;
const float junctionPower = 1.0;
float smoothAbs(float x, float k) {
return sqrt(x * x + k * k);
}
float smoothMaxSqrt(float a, float b, float k) {
float d = a - b;
return 0.5 * (a + b + sqrt(d * d + k * k));
}
ShapeCtx shapeCtxFromValues(float2 halfSize, float weight, float r, float isVert,float2 hs, float a, float kMaxEff,float xBandEff, float yBandEff, float transitionPixels) {
ShapeCtx ctx;
ctx.halfSize = halfSize;
ctx.weight = weight;
ctx.r = r;
ctx.isVert = isVert > 0.5;
ctx.hs = hs;
ctx.a = a;
ctx.kMaxEff = kMaxEff;
ctx.xBandEff = xBandEff;
ctx.yBandEff = yBandEff;
ctx.transitionPixels = transitionPixels;
return ctx;
}
ShapeCtx shapeCtxFromArray(float data[12]) {
return shapeCtxFromValues(float2(data[0], data[1]), data[2], data[3], data[4],float2(data[5], data[6]), data[7], data[8],data[9], data[10], data[11]);
}
ShapeCtx shadowShapeCtxFromArray(float data[24], int offset) {
// 调用只使用两组固定槽位; 常量下标同时支持不含 ES3 特性的表面 Shader。
if (offset == 0) {
return shapeCtxFromValues(float2(data[0], data[1]), data[2], data[3], data[4], float2(data[5], data[6]), data[7], data[8], data[9], data[10], data[11]);
}
return shapeCtxFromValues(float2(data[12], data[13]), data[14], data[15], data[16], float2(data[17], data[18]), data[19], data[20], data[21], data[22], data[23]);
}
float sdCapsule(float2 pLocal, ShapeCtx ctx, inout float zoneCap) {
float2 pl = ctx.isVert ? pLocal.yx : pLocal;
float2 q = float2(smoothAbs(pl.x, kAbs), smoothAbs(pl.y, kAbs));
float r = ctx.hs.y;
zoneCap = abs(pl.x) - ctx.a;
float s = q.x - ctx.a;
float xHard = max(s, 0.0);
float xSoft = (ctx.kMaxEff > 0.0) ? smoothMaxSqrt(s, 0.0, ctx.kMaxEff) : xHard;
float wx = 1.0 - smoothstep(0.0, max(ctx.xBandEff, 1e-3), abs(s));
float wy = smoothstep(r - max(ctx.yBandEff, 1e-3), r, q.y);
float w = clamp(wx * wy, 0.0, 1.0);
float x = mix(xHard, xSoft, w);
return length(float2(x, q.y)) - r;
}
float powFast(float x, float n) {
x = max(x, 1e-8);
return exp2(log2(x) * n);
}
float lpNorm(float2 v, float n) {
v = abs(v);
if (n < 2.0 + EPS) {
return length(v);
}
float m = max(v.x, v.y);
if (m < 1e-8) return 0.0;
float2 u = v / m;
float s = powFast(u.x, n) + powFast(u.y, n);
return m * exp2(log2(max(s, EPS)) / n);
}
float sdRoundRect(float2 p, float2 halfSize, float r, float n, inout float2 q) {
q = abs(p) - halfSize + float2(r);
float dCorner = lpNorm(max(q, 0.0), n);
if (q.x > 0.0 && q.y > 0.0) return dCorner - r;
else return max(q.x, q.y) - r;
}
float smoothSdfD(float2 p, ShapeCtx ctx, inout float aaFactor){
float rectSdf = 0.0;
float cornerZone = 0.0;
float2 qRect = float2(0.0, 0.0);
float transitionPixels = DEFAULT_TRANSITION_PIXELS;
if (ctx.weight  < 2.0) {
transitionPixels = ctx.transitionPixels;
float zoneCap = 0.0;
if(ctx.weight  > 1.005){
float t = smoothstep(2.0, 1.0, ctx.weight);
float dG2 = sdRoundRect( p, ctx.halfSize, ctx.r, 2.0, qRect);
float zoneG2 = min(qRect.x, qRect.y);
float dCapsule = sdCapsule( p, ctx, zoneCap);
rectSdf = mix(dG2, dCapsule, t);
cornerZone = mix(zoneG2, zoneCap, t);
}
 else {
rectSdf = sdCapsule( p, ctx, zoneCap);
cornerZone = zoneCap;
}
}
 else {
rectSdf = sdRoundRect( p, ctx.halfSize, ctx.r, ctx.weight, qRect);
cornerZone = min(qRect.x, qRect.y);
}
aaFactor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, cornerZone);
return rectSdf;
}
"""

/**
 * Color tail shared by the per-ball and standalone mains; it ends with main's closing brace. A
 * pixel with coverage below EPS returns transparent without sampling. The input is sampled at the
 * unflipped position clamped to [2, u_size], un-premultiplied with alpha floored at EPS, and made
 * opaque, so tint, shadow and edge all work on straight color. Coverage and source alpha are
 * multiplied in only at the end. Then rgb is clamped to at most alpha, keeping the output
 * premultiplied, and u_alpha scales it. Example: u_color.a = 0.25 blends a quarter of u_color.rgb
 * over the sample.
 */
private const val FloatingColor = """
if(shape < EPS){
return half4(0.0);
}
half4 originCol = u_originShader.eval(min(max(position, float2(2.0)), u_size));
half4 outputCol = clamp(vec4(originCol.rgb/max(originCol.a, EPS), 1.0), 0.0, 1.0);
half4 rawCol = outputCol;
outputCol = mix(outputCol, half4(u_color.rgb, 1.0), u_color.a);
bool useMenuLightEdge = uUseMenuLightEdge > 0.5;
outputCol = blendShadowColor(coords, rectData, outputCol, sdf, useMenuLightEdge);
outputCol = blendEdge(rectData, outputCol, rawCol, sdf, useMenuLightEdge);
outputCol = clamp(outputCol, 0.0, 1.0);
// 只染材质与背景光效, 在覆盖率之前处理, 不填充透明区域或影响前景。
if(u_themeTint.a > 0.0){
outputCol.rgb = applyCouiThemeTint(outputCol.rgb, u_themeTint);
}
outputCol *= shape*originCol.a;
outputCol.rgb = clamp(outputCol.rgb, vec3(0.0), vec3(outputCol.a));
return outputCol * u_alpha;
}

"""

/**
 * Ball 1 frame: pos is the pixel's offset from the ball center times the inverse scale, so shadow
 * and edge lookups share the scaled frame of the shape distance.
 */
private const val FloatingRect1 = """
rectData.invScale = vec2(u_ball1Array[6], u_ball1Array[7]);
rectData.pos = (coords.xy - vec2(u_ball1Array[0], u_ball1Array[1])) * rectData.invScale;
rectData.halfSize =  vec2(u_ball1Array[2], u_ball1Array[3]);
rectData.coner =  u_ball1Array[4];
rectData.weight = u_ball1Array[5];

"""

/**
 * Same slot layout as ball 1, read from u_ball2Array.
 */
private const val FloatingRect2 = """
rectData.invScale = vec2(u_ball2Array[6], u_ball2Array[7]);
rectData.pos = (coords.xy - vec2(u_ball2Array[0], u_ball2Array[1])) * rectData.invScale;
rectData.halfSize =  vec2(u_ball2Array[2], u_ball2Array[3]);
rectData.coner =  u_ball2Array[4];
rectData.weight = u_ball2Array[5];

"""

/**
 * Same slot layout, read from u_ball3Array.
 */
private const val FloatingRect3 = """
rectData.invScale = vec2(u_ball3Array[6], u_ball3Array[7]);
rectData.pos = (coords.xy - vec2(u_ball3Array[0], u_ball3Array[1])) * rectData.invScale;
rectData.halfSize =  vec2(u_ball3Array[2], u_ball3Array[3]);
rectData.coner =  u_ball3Array[4];
rectData.weight = u_ball3Array[5];

"""

/**
 * Opens getRoundedMetaballSDF and leaves it open; the chosen coverage snippet and the literal
 * "return sr;}" finish it using locals declared here. A ball with either half size below EPS keeps
 * distance 100, so it neither draws nor blends. Only the ball matching MATERIAL_INDEX passes out
 * its aaFactor. Pair calls run in order 12, 13, 23, and each may lower minDistance and both balls'
 * sdfIndex values. aa scales fwidth by aaFactor, floored at EPS. With fwidth 1 and aaFactor 1,
 * minDistance -0.5 gives mixC = smoothstep(1, -1, -0.5) ≈ 0.84.
 */
private const val FloatingSdf = """
ShapeResult getRoundedMetaballSDF(float2 p, CommonDataRect rectData, inout float aaFactor) {
RectCorner rc1 = RectCorner(float2(u_ball1Array[0], u_ball1Array[1]), float2(u_ball1Array[2], u_ball1Array[3]), u_ball1Array[4], u_ball1Array[5]);
RectCorner rc2 = RectCorner(float2(u_ball2Array[0], u_ball2Array[1]), float2(u_ball2Array[2], u_ball2Array[3]), u_ball2Array[4], u_ball2Array[5]);
RectCorner rc3 = RectCorner(float2(u_ball3Array[0], u_ball3Array[1]), float2(u_ball3Array[2], u_ball3Array[3]), u_ball3Array[4], u_ball3Array[5]);
float2 ball1InvScale = float2(u_ball1Array[6], u_ball1Array[7]);
float2 ball2InvScale = float2(u_ball2Array[6], u_ball2Array[7]);
float2 ball3InvScale = float2(u_ball3Array[6], u_ball3Array[7]);
float2 rp1 = (p - rc1.center) * ball1InvScale, rp2 = (p - rc2.center) * ball2InvScale, rp3 = (p - rc3.center) * ball3InvScale;
ShapeCtx shapeCtx1 = shapeCtxFromArray(u_ball1ShapeCtxArray);
ShapeCtx shapeCtx2 = shapeCtxFromArray(u_ball2ShapeCtxArray);
ShapeCtx shapeCtx3 = shapeCtxFromArray(u_ball3ShapeCtxArray);
float sdfIndex1 = 100.0, sdfIndex2 = 100.0, sdfIndex3 = 100.0;
float rawSdf1 = 100.0, rawSdf2 = 100.0, rawSdf3 = 100.0;
float minDistance = 100.0;
float range12 = 0.0, range13 = 0.0, range23 = 0.0;
const float2 eps2 = float2(EPS);
if(all(greaterThanEqual(rc1.halfSize, eps2))){
float aaFactor1 = 0.0;
sdfIndex1 = smoothSdfD(rp1, shapeCtx1, aaFactor1);
if(MATERIAL_INDEX == 1) aaFactor = aaFactor1;
rawSdf1 = sdfIndex1;
minDistance = min(sdfIndex1, minDistance);
}
if(all(greaterThanEqual(rc2.halfSize, eps2))){
float aaFactor2 = 0.0;
sdfIndex2 = smoothSdfD(rp2, shapeCtx2, aaFactor2);
if(MATERIAL_INDEX == 2) aaFactor = aaFactor2;
rawSdf2 = sdfIndex2;
minDistance = min(sdfIndex2, minDistance);
}
if(all(greaterThanEqual(rc3.halfSize, eps2))){
float aaFactor3 = 0.0;
sdfIndex3 = smoothSdfD(rp3, shapeCtx3, aaFactor3);
if(MATERIAL_INDEX == 3) aaFactor = aaFactor3;
rawSdf3 = sdfIndex3;
minDistance = min(sdfIndex3, minDistance);
}
blendPair(p, rp1, rp2, rc1, rc2, shapeCtx1, shapeCtx2, rawSdf1, rawSdf2, sdfIndex1, sdfIndex2, ball1InvScale, ball2InvScale, minDistance, u_preCmpArray12, range12, aaFactor);
blendPair(p, rp1, rp3, rc1, rc3, shapeCtx1, shapeCtx3, rawSdf1, rawSdf3, sdfIndex1, sdfIndex3, ball1InvScale, ball3InvScale, minDistance, u_preCmpArray13, range13, aaFactor);
blendPair(p, rp2, rp3, rc2, rc3, shapeCtx2, shapeCtx3, rawSdf2, rawSdf3, sdfIndex2, sdfIndex3, ball2InvScale, ball3InvScale, minDistance, u_preCmpArray23, range23, aaFactor);
float mixC;
ShapeResult sr;
float aa = max(EPS, mix(EPS, fwidth(minDistance), aaFactor));
mixC = smoothstep(aa, -aa, minDistance);
float antiAa = ANTIALIASING+aa;
float epsAa = aa+EPS;
sr.sdf = minDistance;

"""

/**
 * Merges two balls with a smooth minimum, returning early unless both half sizes reach EPS and
 * pre[21] is at least 0.5. When pre[20] exceeds EPS, points in bands around pre[0,1] are shifted
 * along pre[2,3] and evaluated again: ball 1 moves by -preDir and ball 2 by +preDir, each times
 * its inverse scale. Strength pre[17] drops to (1 - pre[16]) on the pre rectangle outline and
 * recovers within 50 pixels. With both distances 0 and strength 20, h = 0.5 and the result is
 * -20*0.25 = -5, a 5-pixel bulge. Active blending lifts aaFactor to at least 1, and pre[19] is
 * copied out as the color range.
 */
private const val FloatingPairFunctions = """
float gain(float x, float k) {
float a = 0.5*pow(2.0*((x<0.5)?x:1.0-x), k);
return (x<0.5)?a:1.0-a;
}
void blendPair(float2 p,float2 point1, float2 point2,RectCorner rc1, RectCorner rc2,ShapeCtx shapeCtx1, ShapeCtx shapeCtx2,inout float raw1, inout float raw2,inout float sdf1, inout float sdf2,float2 invScale1, float2 invScale2,inout float minDist,float pre[24],inout float colorRangeC,inout float aaFactor){
if(!all(greaterThanEqual(float4(rc1.halfSize, rc2.halfSize), float4(EPS))) || pre[21] < 0.5)return;
float preShapeChange = pre[20];
float2 pt1 = point1, pt2 = point2;
float distance1 = raw1, distance2 = raw2;
if(preShapeChange > EPS){
float2 prePoint = float2(pre[0], pre[1]);
float2 preDir = float2(pre[2], pre[3]);
float preParaShapeY1 = pre[9], preParaShapeX1 = pre[10], preParaShapeStrength1 = pre[11];
float preParaShapeY2 = pre[12], preParaShapeX2 = pre[13], preParaShapeStrength2 = pre[14];
float preArc = pre[15];
float2 pointDir = p - prePoint;
float distanceDirY = abs(dot(pointDir, preDir));
float distanceDirX = abs(dot(pointDir, float2(preDir.y, -preDir.x)));
float rangeDistance1 = smoothstep(preParaShapeY1, 0.0, distanceDirY) * gain(smoothstep(preParaShapeX1, 0.0, distanceDirX), preArc);
float smoothStrength1 = preParaShapeStrength1 * rangeDistance1;
if(smoothStrength1 > EPS){
pt1 += -preDir * smoothStrength1 * invScale1;
aaFactor = max(aaFactor, rangeDistance1);
float aaFactor1 = 0.0;
distance1 = smoothSdfD(pt1, shapeCtx1, aaFactor1);
aaFactor = max(aaFactor1,aaFactor);
}
float rangeDistance2 = smoothstep(preParaShapeY2, 0.0, distanceDirY) * gain(smoothstep(preParaShapeX2, 0.0, distanceDirX), preArc);
float smoothStrength2 = preParaShapeStrength2 * rangeDistance2;
if(smoothStrength2 > EPS){
pt2 += preDir * smoothStrength2 * invScale2;
aaFactor = max(aaFactor, rangeDistance2);
float aaFactor2 = 0.0;
distance2 = smoothSdfD(pt2, shapeCtx2, aaFactor2);
aaFactor = max(aaFactor2,aaFactor);
}
}
float2 preRectCenter = float2(pre[4], pre[5]);
float2 preRectHalfSize = float2(pre[6], pre[7]);
float preMinCorner = pre[8];
float preParaEdge12 = pre[16], preParaBlendStrength12 = pre[17];
float preDiffBetween = pre[18];
colorRangeC = pre[19];
float shapeDistance = RBox(p - preRectCenter, preRectHalfSize, preMinCorner);
float mask = BLEND_EDGE_FADE > EPS ? (1.0 - smoothstep(BLEND_EDGE_FADE, 0.0, abs(shapeDistance)) * preParaEdge12) : 1.0;
float finalBlendStrength = BLEND_STRENGTH_SMOOTH > EPS ?  preParaBlendStrength12 : (BLEND_STRENGTH * step(0.0, preDiffBetween));
finalBlendStrength = finalBlendStrength * mask;
float blendedDistance;
if(finalBlendStrength > EPS){
float h = clamp(0.5 + 0.5 * (distance1 - distance2) / finalBlendStrength, 0.0, 1.0);
blendedDistance = mix(distance1, distance2, h) - finalBlendStrength * h * (1.0 - h);
aaFactor = max(max(aaFactor,  h * (1.0 - h) * 4.0), 1.0);
float s1 = smoothstep(0.0, finalBlendStrength, distance2 - distance1 - finalBlendStrength);
float sdfBehindHalf = blendedDistance*(1.0 - s1)+distance2*s1;
sdf2 =  min(sdf2, sdfBehindHalf);
}
else{
blendedDistance = min(distance1, distance2);
sdf2 = min(sdf2, distance2);
}
sdf1 = min(sdf1, distance1);
minDist = min(minDist, blendedDistance);
}
"""

/**
 * couiEdgeColor adds 0.1*(1-gray)^4 to dark colors, so gray 0 adds 0.1. It then takes, per
 * channel, the doubled-screen form where lineColor is at most 0.5 and the doubled product
 * elsewhere. limitHighlights scales (1.2, 0.9, 0.6) to (1.0, 0.75, 0.5). getShadowAlpha is 1 at
 * and outside the outline and 0 once fadeSdf or d reaches fadeLine; para2 mixes in pow(alpha,
 * para1), so 0.5 with para1 2 and para2 0.5 gives 0.375. blendShadowColor scales shadow alphas by
 * (1-gray)^2 with gray = clamp((luminance-0.6)*1.6), keeping 0.36 at luminance 0.85.
 */
private const val FloatingLightingFunctions = """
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

float random(float2 st){
return fract(sin(dot(st.yx,float2(79.1214,78.233)))*43760.5453);
}
float softLight(float A,float B){
float l=B-(1.-2.*A)*B*(1.-B);
float h=B+(2.*A-1.)*(sqrt(B)-B);
return mix(l,h,step(.5,A));
}
float getShadowAlpha(float fadeLine, float fadeSdf, float d, float para1, float para2){
float alpha = smoothstep(fadeLine,0.0,fadeSdf)*smoothstep(fadeLine, 0.0, d);
if(para2>EPS){
alpha = pow(alpha, para1)*para2+(1.0-para2)*alpha;
}
return alpha;
}
half4 blendShadowColor(float2 coords, CommonDataRect rectData, half4 color, float d, bool useMenuLightEdge){
float3 uFadeAlpha = float3(u_shadowArray[3], u_shadowArray[4], u_shadowArray[5]);
float fadeAlpha = 0.0;
vec3 fadeAlphaVec3 = uFadeAlpha;
float gray = clamp((dot(vec3(0.2126, 0.7152, 0.0722), color.rgb) - 0.6) * 1.6, 0.0, 1.0);
fadeAlphaVec3 =  fadeAlphaVec3*(1.0 - gray)*(1.0-gray);
if(all(lessThanEqual(fadeAlphaVec3, vec3(EPS)))){
return color;
}
if(any(greaterThan(fadeAlphaVec3.xy, float2(EPS)))){
float uFadeIn = u_shadowArray[6];
float2 uFadeOffset = float2(u_shadowArray[7], u_shadowArray[8]);
float uFadeInPara1 =  u_shadowArray[11];
float uFadeInPara2 =  u_shadowArray[12];
float2 posNew = (rectData.pos-uFadeOffset);
float fadeLine = uFadeIn*-1.0;
float fadeSdf = fadeLine;
float2 halfSizeFade = float2(u_shadowArray[16], u_shadowArray[17]);
float fadeConerX = u_shadowArray[18];
if(rectData.weight<2.0 || any(greaterThan(abs(posNew), float2(u_shadowArray[24], u_shadowArray[25])))){
float aaFactor = 0.0;
fadeSdf = smoothSdfD(posNew, shadowShapeCtxFromArray(u_shadowShapeCtxArray, 0), aaFactor);
float alpha = getShadowAlpha(fadeLine, fadeSdf, d, uFadeInPara1, uFadeInPara2);
alpha = alpha*(fadeAlphaVec3.x-fadeAlphaVec3.y) + fadeAlphaVec3.y ;
  fadeAlpha = alpha;
}
else{
fadeAlpha = fadeAlphaVec3.y;
}
}
if(fadeAlphaVec3.z>EPS){
float uFadeOut = u_shadowArray[13];
float uFadeOutPara1 =  u_shadowArray[14];
float uFadeOutPara2 = u_shadowArray[15];
float fadeConerY = u_shadowArray[20];
float fadeLine =  uFadeOut *-1.0;
float fadeSdf = fadeLine;
if(rectData.weight<2.0 || any(greaterThan(abs(rectData.pos), float2(u_shadowArray[26], u_shadowArray[27])))){
if(u_shadowArray[22] > 0.5){
fadeSdf = d;
}
else{
float aaFactor = 0.0;
fadeSdf = smoothSdfD(rectData.pos, shadowShapeCtxFromArray(u_shadowShapeCtxArray, 12), aaFactor);
}
float alpha = getShadowAlpha(fadeLine, fadeSdf, d, uFadeOutPara1, uFadeOutPara2);
alpha *= fadeAlphaVec3.z ;
fadeAlpha = mix(fadeAlpha, 1.0,alpha);
}
}
if(fadeAlpha > EPS){
float2 uvPos=coords.xy*0.000925;
float n=clamp((random(uvPos)-.5)*0.008+.5,0.,1.);
fadeAlpha=clamp(softLight(n,fadeAlpha),0.0,1.0);
}
float3 uFadeColor = float3(u_shadowArray[0], u_shadowArray[1], u_shadowArray[2]);
half4 fadeColor = half4(uFadeColor, fadeAlpha);
// 菜单式内晕按覆盖率混色，避免直接叠亮后截断高光。
if (!useMenuLightEdge) fadeColor.rgb += color.rgb;
return half4(clamp(mix(color.rgb, fadeColor.rgb, fadeColor.a), 0.0,1.0),1.0);
}
float getDis(float2 pos,float2 halfsize){
float2 rect=abs(pos-halfsize);
return rect.x+rect.y;
}
half4 blendEdge(CommonDataRect rectData, half4 color, half4 rawColor, float d, bool useMenuLightEdge){
float2 uRectLineAlpha = float2(u_edgeArray[7], u_edgeArray[8]);
if(all(lessThanEqual(uRectLineAlpha, float2(EPS)))){
return color;
}
float2 uRectLineNear = float2(u_edgeArray[3], u_edgeArray[4]);
float2 uRectLineFar = float2(u_edgeArray[5], u_edgeArray[6]);
if(d<-u_edgeArray[27]){
return color;
}
float3 uRectLineColor = float3(u_edgeArray[0], u_edgeArray[1], u_edgeArray[2]);
float uRectLinePara1 = u_edgeArray[14];
float uRectLinePara2 = u_edgeArray[15];
float distanceAll = u_edgeArray[16];
float2 halfSize = rectData.halfSize;
float2 dirPos= normalize(rectData.pos);
float2 dirAbsPos = abs(dirPos);
float2 posN = min(float2(dirAbsPos.xy*halfSize.yx/max(float2(.001),dirAbsPos.yx)),halfSize)*sign(dirPos);
float2 halfSizeSymbol = float2(u_edgeArray[24], u_edgeArray[25]);
float flag = u_edgeArray[19]*dot(halfSizeSymbol,posN);
float disPoint = u_edgeArray[18];
float disPos = getDis(posN,halfSize);
float distanceNear = mix(disPoint+disPos,abs(disPoint-disPos),step(0.,flag));
distanceNear=min(u_edgeArray[26]-distanceNear,distanceNear);
float lineNearAlpha = uRectLineAlpha.x*smoothstep(u_edgeArray[20], u_edgeArray[21], distanceNear);
float lineFarAlpha = uRectLineAlpha.y*smoothstep(u_edgeArray[22], u_edgeArray[23], distanceAll-distanceNear);
float lineNearSdf=smoothstep(-uRectLineNear.y,-uRectLineNear.x,d);
float lineFarSdf=smoothstep(-uRectLineFar.y,-uRectLineFar.x,d);
if(uRectLinePara2 > EPS){
lineNearSdf = pow(lineNearSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineNearSdf;
lineFarSdf = pow(lineFarSdf, uRectLinePara1)*uRectLinePara2+(1.0-uRectLinePara2)*lineFarSdf;
}
lineNearAlpha*=lineNearSdf;
lineFarAlpha*=lineFarSdf;
float lineAlpha = clamp(lineNearAlpha+lineFarAlpha,0.,1.);
if (useMenuLightEdge) rawColor = lightEdgeReferenceColor(rawColor);
return mix(color, couiEdgeColor(rawColor, uRectLineColor, useMenuLightEdge), lineAlpha);
}

"""

/**
 * Opens getCommonDataRect and leaves it open: a rect snippet fills the shape fields and the
 * literal "return rectData;}" closes it. The whole function must be emitted before the main
 * snippet that calls it.
 */
private const val FloatingRect = """
CommonDataRect getCommonDataRect(float2 coords) {
CommonDataRect rectData;
rectData.halfResolution = vec2(u_commonArray[0], u_commonArray[1]);

"""

/**
 * Per-ball main. Shape math uses y flipped as u_commonArray[10] - position.y, while the color tail
 * still samples at position. aaFactor starts at 1 and stays there when this ball is absent;
 * otherwise it takes the ball's own value, raised by any active pair blend.
 */
private const val FloatingMain = """
half4 main(float2 position) {
float2 coords = float2(position.x, u_commonArray[10]-position.y);
CommonDataRect rectData = getCommonDataRect(coords);
float aaFactor = 1.0;
ShapeResult shapeResult = getRoundedMetaballSDF(coords, rectData, aaFactor);
float shape = shapeResult.mixC;
float sdf = shapeResult.sdf;
$FloatingColor"""

/**
 * Standalone main: one shape from u_baseShapeCtxArray in the frame built from u_commonArray[2..9],
 * with no pair blending; coverage follows the same aa rule as the metaball path.
 */
private const val FloatingStandaloneMain = """
half4 main(float2 position) {
float2 coords = float2(position.x, u_commonArray[10]-position.y);
CommonDataRect rectData = getCommonDataRect(coords);
float aaFactor = 1.0;
float sdf = smoothSdfD(rectData.pos, shapeCtxFromArray(u_baseShapeCtxArray), aaFactor);
float aa = max(EPS, mix(EPS, fwidth(sdf), aaFactor));
float shape = smoothstep(aa, -aa, sdf);
$FloatingColor"""

/**
 * Ball 1 coverage ignores the other balls and so stays on top. Its color reaches past the shape by
 * BLEND_COLOR_RANGE times a pair range: range12 by default, range13 inside ball 3's layer, or the
 * larger of the two when inside both layers, never below antiAa. Example: range12 = 0.4 reaches 20
 * pixels. The 0.883 power lifts partial values, turning 0.5 into about 0.54, and mixC keeps the
 * result within the merged outline.
 */
private const val FloatingIndex1 = """
float inLayer3ForBall1 = 1.0 - smoothstep(aa, range13 + epsAa, sdfIndex3);
float inLayer2ForBall1 = 1.0 - smoothstep(aa, range12 + epsAa, sdfIndex2);
float rangeWhenInLayer3ForBall1 = mix(range13, max(range13, range12), inLayer2ForBall1);
float colorRangeValue1 = mix(range12, rangeWhenInLayer3ForBall1, inLayer3ForBall1);
colorRangeValue1 = max(BLEND_COLOR_RANGE * colorRangeValue1, antiAa);
float mixC1 = pow(smoothstep(colorRangeValue1, aa, sdfIndex1), BLEND_COLOR_FADE);
mixC1 *= mixC;
sr.mixC = mixC1;

"""

/**
 * Ball 2 coverage is zero wherever ball 1 is within aa, so ball 1 stays on top; its color reach
 * past ball 2 is BLEND_COLOR_RANGE*range23, floored at antiAa.
 */
private const val FloatingIndex2 = """
float colorRangeValue2 = max(BLEND_COLOR_RANGE * range23, antiAa);
float mixC2 = pow(smoothstep(colorRangeValue2, aa, sdfIndex2), BLEND_COLOR_FADE) * step(aa, sdfIndex1);
mixC2 *= mixC;
sr.mixC = mixC2;

"""

/**
 * Ball 3 coverage is a hard 0/1 mask: 1 only where ball 3 is within aa and balls 1 and 2 are at
 * least aa away, still scaled by merged coverage.
 */
private const val FloatingIndex3 = """
float mixC3 = step(sdfIndex3, aa) * step(aa, sdfIndex2) * step(aa, sdfIndex1);
mixC3 *= mixC;
sr.mixC = mixC3;

"""

/**
 * Standalone frame: center [2,3], half size [4,5], corner [6], weight [7] and inverse scale [8,9]
 * of u_commonArray.
 */
private const val FloatingStandaloneRect = """
rectData.invScale = vec2(u_commonArray[8], u_commonArray[9]);
rectData.pos = (coords.xy - vec2(u_commonArray[2], u_commonArray[3])) * rectData.invScale;
rectData.halfSize = vec2(u_commonArray[4], u_commonArray[5]);
rectData.coner = u_commonArray[6];
rectData.weight = u_commonArray[7];
"""

/**
 * Contour main with its own 8-slot u_commonArray. y is flipped around twice the half height, and
 * pos is measured from the center at unit scale. Shadow and edge run over the flat surface color
 * without the menu light edge. The edge pass is skipped at the exact center, where pos gives
 * normalize no direction. uEffectAlpha mixes the effect over the surface, and the output is
 * premultiplied by the surface alpha, so alpha 0.5 halves rgb.
 */
private const val FloatingContourMain = """
uniform float u_commonArray[8];
uniform float u_baseShapeCtxArray[12];
uniform float4 uSurfaceColor;
uniform float uEffectAlpha;
half4 main(float2 fragCoord) {
    CommonDataRect rectData;
    float2 coords = float2(fragCoord.x, u_commonArray[1] * 2.0 - fragCoord.y);
    rectData.halfResolution = float2(u_commonArray[0], u_commonArray[1]);
    rectData.pos = coords - rectData.halfResolution;
    rectData.halfSize = float2(u_commonArray[4], u_commonArray[5]);
    rectData.invScale = float2(1.0);
    rectData.coner = u_commonArray[6];
    rectData.weight = u_commonArray[7];
    float aaFactor = 0.0;
    float d = smoothSdfD(rectData.pos, shapeCtxFromArray(u_baseShapeCtxArray), aaFactor);
    half4 surface = half4(uSurfaceColor.rgb, 1.0);
    half4 color = blendShadowColor(coords, rectData, surface, d, false);
    if (dot(rectData.pos, rectData.pos) >= EPS) {
        color = blendEdge(rectData, color, surface, d, false);
    }
    color.rgb = mix(surface.rgb, clamp(color.rgb, 0.0, 1.0), uEffectAlpha);
    return half4(color.rgb * uSurfaceColor.a, uSurfaceColor.a);
}
"""

/**
 * Each per-ball source is built on first access and reused afterwards.
 */
private val FloatingShader1Source by lazy { buildCouiFloatingShader(1) }
private val FloatingShader2Source by lazy { buildCouiFloatingShader(2) }
private val FloatingShader3Source by lazy { buildCouiFloatingShader(3) }
/**
 * Declares u_baseShapeCtxArray itself and leaves out ball uniforms and pair functions, since its
 * main evaluates a single shape. The literal closes getCommonDataRect before
 * FloatingStandaloneMain calls it.
 */
private val FloatingStandaloneShaderSource by lazy {
    "#version 300\n" +
        FloatingColorFunctions +
        FloatingBaseUniforms +
        "uniform float u_baseShapeCtxArray[12];\n" +
        FloatingLightingUniforms +
        FloatingShapeFunctions +
        FloatingLightingFunctions +
        FloatingRect +
        FloatingStandaloneRect +
        "return rectData;}" +
        FloatingStandaloneMain
}
/**
 * Has no "#version 300" line and no FloatingBaseUniforms; FloatingContourMain declares its own
 * uniforms. The color functions still come first because lightEdgeReferenceColor calls
 * couiMaterial and luminosity.
 */
private val FloatingContourShaderSource by lazy {
    FloatingColorFunctions +
        FloatingLightingUniforms +
        FloatingShapeFunctions +
        FloatingLightingFunctions +
        FloatingContourMain
}

/**
 * Returns the cached source for ball 1, 2 or 3; any other index throws IllegalArgumentException.
 */
fun couiFloatingShader(index: Int): String = when (index) {
    1 -> FloatingShader1Source
    2 -> FloatingShader2Source
    3 -> FloatingShader3Source
    else -> throw IllegalArgumentException("浮动着色器下标必须在 1 到 3 之间: $index")
}

/**
 * Returns the cached standalone source, built on first call.
 */
fun couiFloatingStandaloneShader(): String = FloatingStandaloneShaderSource

/**
 * Returns the cached contour source, built on first call.
 */
fun couiFloatingContourShader(): String = FloatingContourShaderSource

/**
 * FloatingPairFunctions must come before FloatingSdf, because getRoundedMetaballSDF calls
 * blendPair. The coverage snippet and "return sr;}" must follow FloatingSdf directly to finish its
 * open body, and getCommonDataRect must be complete before FloatingMain. An index other than 1 or
 * 2 selects ball 3's snippets; the lazy sources pass only 1, 2 and 3.
 */
private fun buildCouiFloatingShader(index: Int): String {
    val screenRect = when (index) {
        1 -> FloatingRect1
        2 -> FloatingRect2
        else -> FloatingRect3
    }
    val selectedIndex = when (index) {
        1 -> FloatingIndex1
        2 -> FloatingIndex2
        else -> FloatingIndex3
    }
    // MATERIAL_INDEX is a compile-time constant, so the checks in getRoundedMetaballSDF compare
    // fixed values and copy out only this ball's aaFactor.
    val materialIndex = "const int MATERIAL_INDEX = $index;\n"
    return "#version 300\n" +
        materialIndex +
        FloatingColorFunctions +
        FloatingBaseUniforms +
        FloatingBallUniforms +
        FloatingLightingUniforms +
        FloatingShapeFunctions +
        FloatingPairFunctions +
        FloatingLightingFunctions +
        FloatingSdf +
        selectedIndex +
        "return sr;}" +
        FloatingRect +
        screenRect +
        "return rectData;}" +
        FloatingMain
}
