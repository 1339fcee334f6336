/*
 * Draws three pill shapes (a left one, a menu in the middle and a right one) as a single outline
 * whose joins turn into smooth fillets as the gaps between them shrink. draw stores each rect in
 * pixels and as dp centre and half-size, turns the two gaps into blend widths, then tries a
 * frosted path. That path records a padded backdrop crop into a RenderNode and filters it through
 * the runtime shader or, if the shader fails, clips a blurred crop to a sampled contour. Without
 * glass, it builds the same contour and paints shadow, tint and edge strokes directly. The shader,
 * node and blur effects are created once and reused across frames, and clear drops the recorded
 * content.
 */
package cyou.guojiale.blog;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

/** Draws the fused COUI search/menu/suggest dock: frosted when the renderer allows it, flat otherwise. */
final class CouiDockSurface {
    /**
     * Works in dp: pixel xy minus the pad, divided by density (unit.x, unit.y). Its field joins
     * the menu shape to each side shape with smooth-min widths join.x and join.y, matching field
     * below. Pixels outside the outline get only a shadow sampled from the field 2.8 dp lower.
     * Inside, blend chooses gray or blue by whether the menu or the search shape is nearer. The
     * gray is widened by four backdrop taps 16 px away. Rim, glow and top sheen come from the
     * field gradient against a fixed light direction. The returned colour is already multiplied by
     * its alpha.
     */
    private static final String MATTE = "uniform shader backdrop;\nuniform float4 leftBall,menuBall,rightBall;\nuniform float2 join,unit,searchLight;\nuniform float dark,searchSide,searchTint;\nlayout(color) uniform half4 blue,neutral;\nfloat shape(float2 p,float4 b){\n    float r=min(b.z,b.w);\n    float2 q=abs(p-b.xy)-b.zw+float2(r);\n    return length(max(q,float2(0)))+min(0.0,max(q.x,q.y))-r;\n}\nfloat smin(float a,float b,float k){\n    float h=max(0.0,k-abs(a-b))/max(0.0001,k);\n    return min(a,b)-h*h*k*.25;\n}\nfloat field(float2 p){\n    float m=shape(p,menuBall);\n    return min(smin(shape(p,leftBall),m,join.x),smin(shape(p,rightBall),m,join.y));\n}\nhalf4 main(float2 xy){\n    float2 p=(xy-float2(unit.y))/unit.x;\n    float d=field(p);\n    float aa=.75/unit.x;\n    float mask=1.0-smoothstep(-aa,aa,d);\n    // Two soft falloffs below the fused outline (rather than three independent shadows).\n    float q=max(0.0,field(p-float2(0.0,2.8)));\n    float shadow=(.55*exp(-q*q/28.0)+.45*exp(-q*q/115.0))*mix(.19,.27,dark);\n    if(mask<=0.0)return half4(half3(.035,.064,.115)*half(shadow),half(shadow));\n    float m=shape(p,menuBall);\n    float s=mix(shape(p,leftBall),shape(p,rightBall),searchSide);\n    float strength=mix(join.x,join.y,searchSide);\n    float range=max(1.0,strength*.65);\n    float blend=strength<=0.0?step(s,m):smoothstep(-range,range,m-s);\n    half3 base=backdrop.eval(xy).rgb;\n    half3 grayBase=base;\n    if(blend<.999){\n        // Broaden the neutral portion of the already softened background, without refraction.\n        grayBase=base*.40+(backdrop.eval(xy+float2(16.0,0.0)).rgb+backdrop.eval(xy-float2(16.0,0.0)).rgb+\n          backdrop.eval(xy+float2(0.0,16.0)).rgb+backdrop.eval(xy-float2(0.0,16.0)).rgb)*.15;\n    }\n    half3 gray=mix(grayBase,neutral.rgb,neutral.a);\n    half3 tint=mix(base,blue.rgb,half(searchTint));\n    // COUI colored FAB uses a second, low-alpha white Overlay layer.\n    tint=mix(tint,min(tint*2.0,half3(1.0)),half(.10));\n    half3 material=mix(gray,tint,half(blend));\n    float2 n=float2(field(p+float2(.7,0))-field(p-float2(.7,0)),field(p+float2(0,.7))-field(p-float2(0,.7)));\n    n/=max(length(n),.01);\n    float lit=max(0.0,dot(n,float2(-.36,-.933)));\n    float shade=max(0.0,n.y)*(1.0-smoothstep(0.0,7.0,-d));\n    float rim=(1.0-smoothstep(.12,1.25,abs(d)))*(.20+.80*lit)*mix(.34,searchLight.x,blend);\n    float glow=(1.0-smoothstep(0.0,5.5,-d))*lit*mix(.14,searchLight.y,blend)*.70;\n    float upper=mix(menuBall.y-menuBall.w,mix(leftBall.y-leftBall.w,rightBall.y-rightBall.w,searchSide),blend);\n    float sheen=(1.0-smoothstep(1.0,17.0,p.y-upper))*.11*blend;\n    material=mix(material,half3(1.0),half(clamp(rim+glow+sheen,0.0,.72)));\n    material*=half(1.0-shade*mix(.055,.105,blend));\n    half sm=half(shadow*(1.0-mask));\n    return half4(material*half(mask)+half3(.035,.064,.115)*sm,half(mask)+sm);\n}\n";

    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path contour = new Path();
    /**
     * Pixel bounds: index 0 is the left shape (the search argument), 1 the menu, 2 the right
     * shape; searchOnLeft decides which side gets the search tint.
     */
    private final RectF[] rects = {new RectF(), new RectF(), new RectF()};
    /**
     * Same order as rects, each {centerX, centerY, halfWidth, halfHeight} in dp, the float4 layout
     * the shader's ball uniforms expect.
     */
    private final float[][] shapes = new float[3][4];
    private final float density;
    /**
     * 32 dp of extra backdrop recorded on every side of the dock so blurs and shader taps near the
     * edge read real content; drawNode and the shader's unit.y subtract it again.
     */
    private final int pad;
    private NovaGlass.SharedBackdrop backdrop;
    private RuntimeShader shader;
    private RenderNode node;
    private RenderEffect neutralBlur;
    private RenderEffect searchBlur;
    private final int[] location = new int[2];
    /**
     * Once set, every later frame skips the runtime shader and uses the blurred-contour variant.
     */
    private boolean shaderFailed;
    /**
     * Smooth-min widths in dp for the left and right joins; 0 means that pair stays two separate
     * shapes.
     */
    private float leftBlend;
    private float rightBlend;
    private boolean searchOnLeft;

    CouiDockSurface(float density) {
        this.density = density;
        pad = Math.round(32f * density);
    }

    /**
     * Example at density 2: a 96×48 px rect centred at (100, 40) px becomes {50, 20, 24, 12} dp.
     */
    private void place(int index, RectF target) {
        rects[index].set(target);
        shapes[index][0] = target.centerX() / density;
        shapes[index][1] = target.centerY() / density;
        shapes[index][2] = target.width() / (2f * density);
        shapes[index][3] = target.height() / (2f * density);
    }

    void draw(Canvas canvas, View dock, View sourceRoot, RectF search, RectF nav, RectF suggest,
              boolean dark, boolean allowGlass, int cornerPixels, boolean searchLeft) {
        // One empty rect aborts the frame with nothing drawn; the fields keep the previous frame's
        // values.
        if (search.isEmpty() || nav.isEmpty() || suggest.isEmpty()) return;
        searchOnLeft = searchLeft;
        place(0, search);
        place(1, nav);
        place(2, suggest);
        // Gaps are measured in dp between facing edges, so shapes drawn closer together fuse more
        // strongly.
        leftBlend = DockFusion.strength((nav.left - search.right) / density);
        rightBlend = DockFusion.strength((suggest.left - nav.right) / density);
        // RenderNode and RenderEffect need API 31. If drawFrosted returns false, the flat drawing
        // below still runs in the same frame.
        if (allowGlass && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && canvas.isHardwareAccelerated() && sourceRoot != null
                && sourceRoot.isLaidOut()
                && drawFrosted(canvas, dock, sourceRoot, dark, cornerPixels)) {
            return;
        }
        // shadow, tint and edge all draw this path, so it has to be rebuilt first.
        makeContour();
        shadow(canvas, dark);
        tint(canvas, dark);
        edge(canvas, dark);
    }

    /**
     * The shadow-layer paint draws its fill as well as the shadow; clipping out the contour hides
     * that fill, so only the offset blur outside the outline stays.
     */
    private void shadow(Canvas canvas, boolean dark) {
        int restore = canvas.save();
        try {
            canvas.clipOutPath(contour);
            shadowBrush.setColor(dark ? 0x42000000 : 0x300D2344);
            shadowBrush.setShadowLayer(6f * density, 0f, 3f * density,
                    dark ? 0x42000000 : 0x300D2344);
            canvas.drawPath(contour, shadowBrush);
        } finally {
            canvas.restoreToCount(restore);
        }
    }

    /**
     * The stroke gradient spans the combined height of all three rects. The paint is set back to
     * FILL afterwards because tint reuses the same brush.
     */
    private void edge(Canvas canvas, boolean dark) {
        float top = Math.min(rects[0].top, Math.min(rects[1].top, rects[2].top));
        float bottom = Math.max(rects[0].bottom, Math.max(rects[1].bottom, rects[2].bottom));
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeWidth(0.8f * density);
        brush.setShader(new LinearGradient(0f, top, 0f, bottom,
                new int[]{dark ? 0x65FFFFFF : 0xCAFFFFFF, 0x08FFFFFF,
                        dark ? 0x33000000 : 0x16082C58},
                new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(contour, brush);
        brush.setShader(null);
        brush.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns false only when recording fails or something throws, so draw falls back to flat
     * painting. It returns true once either the shader variant or the blurred-contour variant has
     * drawn. The node and blur effects are created together on first use.
     */
    private boolean drawFrosted(Canvas canvas, View dock, View renderRoot, boolean dark,
                                int radius) {
        try {
            if (backdrop == null) {
                backdrop = new NovaGlass.SharedBackdrop();
                node = new RenderNode("COUI frosted dock");
                searchBlur = RenderEffect.createBlurEffect(DockFusion.SEARCH_BLUR_PX,
                        DockFusion.SEARCH_BLUR_PX, Shader.TileMode.MIRROR);
                neutralBlur = RenderEffect.createBlurEffect(DockFusion.NEUTRAL_BLUR_PX,
                        DockFusion.NEUTRAL_BLUR_PX, Shader.TileMode.MIRROR);
            }
            if (!backdrop.record(dock, renderRoot, pad, radius)) return false;
            dock.getLocationInWindow(location);
            // The node is the dock plus pad on each side; drawNode shifts it by -pad so the dock's
            // origin lines up.
            int recordWidth = dock.getWidth() + 2 * pad;
            int recordHeight = dock.getHeight() + 2 * pad;
            node.setPosition(0, 0, recordWidth, recordHeight);
            node.setClipToBounds(true);
            RecordingCanvas recording = node.beginRecording(recordWidth, recordHeight);
            try {
                backdrop.drawCrop(recording, location);
            } finally {
                // In finally so the node never stays in recording mode when drawCrop throws.
                node.endRecording();
            }
            // RuntimeShader needs API 33.
            if (Build.VERSION.SDK_INT >= 33 && !shaderFailed) {
                try {
                    if (shader == null) {
                        shader = new RuntimeShader(MATTE);
                    }
                    shader.setFloatUniform("leftBall", shapes[0]);
                    shader.setFloatUniform("menuBall", shapes[1]);
                    shader.setFloatUniform("rightBall", shapes[2]);
                    shader.setFloatUniform("join", leftBlend, rightBlend);
                    // Density and pad let the shader turn pixel coordinates into the same dp space
                    // as the shape uniforms.
                    shader.setFloatUniform("unit", density, pad);
                    shader.setFloatUniform("dark", dark ? 1f : 0f);
                    // 0 selects the left shape as the blue side, 1 the right one.
                    shader.setFloatUniform("searchSide", searchOnLeft ? 0f : 1f);
                    shader.setFloatUniform("searchTint", DockFusion.SEARCH_TINT);
                    shader.setFloatUniform("searchLight", DockFusion.SEARCH_EDGE,
                            DockFusion.SEARCH_INNER_GLOW);
                    shader.setColorUniform("blue", DockFusion.blue(dark));
                    shader.setColorUniform("neutral", DockFusion.neutral(dark));
                    // createChainEffect applies its second argument first, so the shader samples a
                    // backdrop already blurred by SEARCH_BLUR_PX.
                    node.setRenderEffect(RenderEffect.createChainEffect(
                            RenderEffect.createRuntimeShaderEffect(shader, "backdrop"),
                            searchBlur));
                    // The shader draws outline, shadow and material itself, so no contour is built
                    // on this path.
                    drawNode(canvas);
                    return true;
                } catch (RuntimeException ignored) {
                    // Disables the shader for good and falls through to the contour variant in
                    // this same frame.
                    shaderFailed = true;
                }
            }
            makeContour();
            shadow(canvas, dark);
            // Replaces any shader effect left on the node with the wider neutral blur.
            node.setRenderEffect(neutralBlur);
            int restore = canvas.save();
            try {
                // The blurred crop and tint fill only the outline. The edge is drawn after the
                // restore, so its stroke isn't cut in half by the clip.
                canvas.clipPath(contour);
                drawNode(canvas);
                tint(canvas, dark);
            } finally {
                canvas.restoreToCount(restore);
            }
            edge(canvas, dark);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The first pass blends blue into neutral across the gap between the search shape and the
     * menu. Its half-width is at least 0.5 dp or 0.65 × the join. Example at density 3 with join
     * 18: range = max(1.5, 35.1) = 35.1 px, so the colour changes over about 70 px around the
     * gap's midpoint.
     */
    private void tint(Canvas canvas, boolean dark) {
        RectF searchRect = rects[searchOnLeft ? 0 : 2];
        RectF navRect = rects[1];
        float joinStrength = searchOnLeft ? leftBlend : rightBlend;
        float joinCenter = searchOnLeft ? (searchRect.right + navRect.left) * 0.5f
                : (navRect.right + searchRect.left) * 0.5f;
        float range = Math.max(0.5f * density, joinStrength * 0.65f * density);
        int neutral = DockFusion.neutral(dark);
        int blue = MiuixUi.alpha(DockFusion.blue(dark), DockFusion.SEARCH_TINT);
        brush.setColor(0xFFFFFFFF); // Shader supplies the full tint
        brush.setShader(new LinearGradient(joinCenter - range, 0f, joinCenter + range, 0f,
                searchOnLeft ? blue : neutral, searchOnLeft ? neutral : blue,
                Shader.TileMode.CLAMP));
        canvas.drawPath(contour, brush);
        brush.setShader(null);
        // The second pass overlays a vertical light-to-dark wash over the combined height.
        float top = Math.min(rects[0].top, Math.min(navRect.top, rects[2].top));
        float bottom = Math.max(rects[0].bottom, Math.max(navRect.bottom, rects[2].bottom));
        brush.setShader(new LinearGradient(0f, top, 0f, bottom,
                new int[]{0x38FFFFFF, 0x06FFFFFF, 0x17003980},
                new float[]{0f, 0.39f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(contour, brush);
        brush.setShader(null);
    }
    private void drawNode(Canvas canvas) {
        int restore = canvas.save();
        try {
            canvas.translate(-pad, -pad);
            canvas.drawRenderNode(node);
        } finally {
            canvas.restoreToCount(restore);
        }
    }

    /**
     * The lazily built objects stay, so the next draw records fresh content into them.
     */
    void clear() {
        if (backdrop != null) {
            backdrop.clear();
        }
        if (node != null) {
            node.discardDisplayList();
        }
    }

    /**
     * Signed distance in dp from (x, y) to shape index: negative inside, positive outside.
     */
    private float sd(float x, float y, int index) {
        float[] shape = shapes[index];
        return DockFusion.distance(x, y, shape[0], shape[1], shape[2], shape[3]);
    }

    /**
     * Java version of the shader's field: the menu is smooth-joined to each side with its own
     * width, then the two pairs are united by min. A negative result means the point is inside the
     * fused outline.
     */
    private float field(float x, float y) {
        float menu = sd(x, y, 1);
        float left = DockFusion.smoothMin(sd(x, y, 0), menu, leftBlend);
        return Math.min(left, DockFusion.smoothMin(sd(x, y, 2), menu, rightBlend));
    }

    /**
     * With both joins at 0, the result is three separate round rects with fully round ends.
     * Otherwise the outline is traced in dp columns no more than 0.8 dp apart. Each column that
     * meets the shape adds a top-boundary point moving right. The first column that misses closes
     * the open segment by walking back along the bottom boundary. Example: a 200 dp span gives 250
     * samples with step 0.8.
     */
    private void makeContour() {
        contour.reset();
        if (leftBlend == 0f && rightBlend == 0f) {
            for (RectF rect : rects) {
                float radius = Math.min(rect.width(), rect.height()) * 0.5f;
                contour.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
            return;
        }
        // The 1 dp margin left and right makes the end columns fall outside. The 8 dp margin top
        // and bottom is outside too, since smooth-min pushes the outline out by at most 24 × 0.25
        // = 6 dp.
        float left = (rects[0].left - density) / density;
        float right = (rects[2].right + density) / density;
        float top = Math.min(rects[0].top, Math.min(rects[1].top, rects[2].top)) / density - 8f;
        float bottom = Math.max(rects[0].bottom, Math.max(rects[1].bottom, rects[2].bottom))
                / density + 8f;
        int samples = Math.max(1, (int) Math.ceil((right - left) / 0.8f));
        // Index of the first sample of the currently open segment, or -1 when none is open.
        int start = -1;
        float step = (right - left) / samples;
        // <= includes the right end column, which closes the last segment.
        for (int i = 0; i <= samples; i++) {
            float x = left + i * step;
            float inside = insideAt(x);
            // NaN means no probe in this column is inside the outline.
            if (Float.isNaN(inside)) {
                if (start >= 0) {
                    for (int j = i - 1; j >= start; j--) {
                        float outsideX = left + j * step;
                        contour.lineTo(outsideX * density,
                                boundary(outsideX, insideAt(outsideX), bottom) * density);
                    }
                    contour.close();
                    start = -1;
                }
                continue;
            }
            // The top boundary is found by bisecting from the inside point toward the upper
            // margin.
            float edge = boundary(x, inside, top);
            if (start < 0) {
                contour.moveTo(x * density, edge * density);
                start = i;
            } else {
                contour.lineTo(x * density, edge * density);
            }
        }
    }

    /**
     * Probes five rows: the three shape centres and the midpoints between the menu and each side.
     * Returns the row with the most negative field, or NaN when none is inside.
     */
    private float insideAt(float x) {
        float bestField = 0f;
        float bestY = Float.NaN;
        for (int probe = 0; probe < 5; probe++) {
            float y = probe < 3 ? shapes[probe][1]
                    : 0.5f * (shapes[1][1] + shapes[probe == 3 ? 0 : 2][1]);
            float value = field(x, y);
            if (value < bestField) {
                bestField = value;
                bestY = y;
            }
        }
        return bestY;
    }

    /**
     * Expects field(x, inside) < 0 and field(x, outside) >= 0. Eight halvings narrow a 40 dp span
     * to about 0.16 dp.
     */
    private float boundary(float x, float inside, float outside) {
        float low = inside;
        float high = outside;
        for (int i = 0; i < 8; i++) {
            float mid = (low + high) * 0.5f;
            if (field(x, mid) < 0f) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) * 0.5f;
    }
}
