/*
 * Liquid glass for the floating dock. base draws a blurred copy of the page lying under the
 * capsule, bent at the rim by a lens shader lit from the tilt angle and tinted with the dock
 * colour; pressed draws a magnifying lens over the selected pill and has the caller draw its
 * children again inside it. SharedBackdrop records the page around a dock for CouiDockSurface.
 * All of it needs a hardware canvas and API 31 (RenderNode, RenderEffect), the lens API 33
 * (RuntimeShader); on any other canvas base returns false and the caller paints a flat fill.
 */
package cyou.guojiale.blog;

import android.graphics.Canvas;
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

import java.util.function.Consumer;

/** Glass backdrop and pressed lens for SwitchableNav; one instance per capsule. */
final class NovaGlass {
    /**
     * Node pixels in, backdrop pixels out: inside the rounded box the sample moves toward the
     * centre as the signed distance nears the rim (depth px at the edge), and the rim facing the
     * light is brightened.
     */
    private static final String LENS = "uniform shader backdrop;\nuniform float4 box;\nuniform float radius,depth;\nuniform float2 light;\nhalf4 main(float2 xy){\n    float2 c=(box.xy+box.zw)*.5;\n    float2 q=abs(xy-c)-(box.zw-box.xy)*.5+float2(radius);\n    float d=length(max(q,float2(0)))+min(max(q.x,q.y),0.0)-radius;\n    float edge=clamp(1.0+d/depth,0.0,1.0);\n    float2 n=normalize(xy-c+float2(.0001));\n    half4 color=backdrop.eval(xy-n*edge*edge*depth);\n    float rim=edge*edge*max(0.0,dot(n,light));\n    return half4(mix(color.rgb,half3(1.0),half(rim*.35)),color.a);\n}\n";

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF lens = new RectF();
    private final int[] hostXY = new int[2];
    private final int[] pageXY = new int[2];
    private RenderNode frame;
    private RuntimeShader shader;
    private float lightX, lightY = -1f;

    NovaGlass(float density) {
        this.density = density;
    }

    /** Light direction in radians, as the gravity sensor reports it; 0 lights from the right. */
    void angle(float radians) {
        lightX = (float) Math.cos(radians);
        lightY = (float) Math.sin(radians);
    }

    /**
     * Draws the glass under box (host coordinates) from the page's current drawing; returns false,
     * with nothing drawn, when there is no laid-out page or the canvas can't take render nodes.
     */
    boolean base(Canvas canvas, View host, View page, RectF box, int baseColor) {
        if (Build.VERSION.SDK_INT < 31 || page == null || !page.isLaidOut() || box.isEmpty()
                || !canvas.isHardwareAccelerated()) return false;
        try {
            host.getLocationInWindow(hostXY);
            page.getLocationInWindow(pageXY);
            int width = Math.round(box.width()), height = Math.round(box.height());
            float radius = box.height() / 2f;
            if (frame == null) frame = new RenderNode("NovaGlass");
            frame.setPosition(0, 0, width, height);
            RecordingCanvas recording = frame.beginRecording(width, height);
            try {
                recording.translate(pageXY[0] - hostXY[0] - box.left, pageXY[1] - hostXY[1] - box.top);
                page.draw(recording);
            } finally {
                frame.endRecording();
            }
            RenderEffect effect = RenderEffect.createBlurEffect(6f * density, 6f * density, Shader.TileMode.CLAMP);
            if (Build.VERSION.SDK_INT >= 33) {
                if (shader == null) shader = new RuntimeShader(LENS);
                shader.setFloatUniform("box", 0f, 0f, width, height);
                shader.setFloatUniform("radius", radius);
                shader.setFloatUniform("depth", 10f * density);
                shader.setFloatUniform("light", lightX, lightY);
                effect = RenderEffect.createChainEffect(RenderEffect.createRuntimeShaderEffect(shader, "backdrop"), effect);
            }
            frame.setRenderEffect(effect);
            int restore = canvas.save();
            try {
                clip.reset();
                clip.addRoundRect(box, radius, radius, Path.Direction.CW);
                canvas.clipPath(clip);
                canvas.translate(box.left, box.top);
                canvas.drawRenderNode(frame);
            } finally {
                canvas.restoreToCount(restore);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(MiuixUi.alpha(baseColor, 0.35f));
            canvas.drawRoundRect(box, radius, radius, paint);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The lens grows with press progress (0..1) up to 8% over the pill, stays inside box, and
     * shows the children, redrawn by the callback, magnified by the same amount.
     */
    void pressed(Canvas canvas, RectF box, RectF pill, float pressed, boolean dark, Consumer<Canvas> children) {
        if (pressed <= 0f || pill.isEmpty()) return;
        float scale = 1f + 0.08f * Math.min(pressed, 1f);
        float halfWidth = pill.width() * scale / 2f, halfHeight = pill.height() * scale / 2f;
        lens.set(pill.centerX() - halfWidth, pill.centerY() - halfHeight, pill.centerX() + halfWidth, pill.centerY() + halfHeight);
        if (!lens.intersect(box)) return;
        float radius = lens.height() / 2f;
        int restore = canvas.save();
        try {
            clip.reset();
            clip.addRoundRect(lens, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(MiuixUi.alpha(dark ? 0xffffffff : 0xff000000, 0.10f * pressed));
            canvas.drawRoundRect(lens, radius, radius, paint);
            canvas.scale(scale, scale, pill.centerX(), pill.centerY());
            children.accept(canvas);
        } finally {
            canvas.restoreToCount(restore);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(MiuixUi.alpha(0xffffffff, 0.55f * pressed));
        canvas.drawRoundRect(lens, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Forgets the captured page, so nothing stale is drawn after a page or glass change. */
    void dropFrame() {
        if (frame != null) frame.discardDisplayList();
    }

    /**
     * One recording of the render root around a dock, reused by every shape drawn in that frame;
     * the crop spans the dock plus pad on each side, with its corners rounded by radius + pad.
     */
    static final class SharedBackdrop {
        private final int[] dockXY = new int[2];
        private final int[] rootXY = new int[2];
        private final Path clip = new Path();
        private RenderNode node;

        boolean record(View dock, View renderRoot, int padPx, int radius) {
            if (Build.VERSION.SDK_INT < 31 || renderRoot == null || !renderRoot.isLaidOut()) return false;
            int width = dock.getWidth() + 2 * padPx, height = dock.getHeight() + 2 * padPx;
            if (width <= 2 * padPx || height <= 2 * padPx) return false;
            dock.getLocationInWindow(dockXY);
            renderRoot.getLocationInWindow(rootXY);
            if (node == null) node = new RenderNode("NovaGlass shared backdrop");
            node.setPosition(0, 0, width, height);
            RecordingCanvas recording = node.beginRecording(width, height);
            try {
                clip.reset();
                clip.addRoundRect(0f, 0f, width, height, radius + padPx, radius + padPx, Path.Direction.CW);
                recording.clipPath(clip);
                recording.translate(rootXY[0] - dockXY[0] + padPx, rootXY[1] - dockXY[1] + padPx);
                renderRoot.draw(recording);
            } finally {
                node.endRecording();
            }
            return true;
        }

        /**
         * Node (0, 0) lands on the dock origin minus pad; a dock that moved since record is
         * followed by shifting the crop the other way.
         */
        void drawCrop(RecordingCanvas canvas, int[] dockLocationInWindow) {
            if (node == null || !node.hasDisplayList()) return;
            int restore = canvas.save();
            try {
                canvas.translate(dockXY[0] - dockLocationInWindow[0], dockXY[1] - dockLocationInWindow[1]);
                canvas.drawRenderNode(node);
            } finally {
                canvas.restoreToCount(restore);
            }
        }

        void clear() {
            if (node != null) node.discardDisplayList();
        }
    }
}
