/*
 * Draws and drives a bottom tab bar. It has a marker that slides between cells, an optional glass
 * backdrop and a floating capsule style. Taps and horizontal drags move the marker and call the
 * supplied IntConsumer. Vertical drags that start on the bar are replayed into a scroll target.
 * While glass is on, a gravity sensor turns the backdrop shader's light angle, and over a WebView
 * a throttled PixelCopy of a band just above the bar picks light or dark ink. Shared state
 * (selected, marker, the drag flags, glass, webDark) is read by onDraw and dispatchDraw, and every
 * change ends in an invalidate.
 */
package cyou.guojiale.blog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Bottom navigation with a sliding selection indicator and an optional glass backdrop. */
final class SwitchableNav extends LinearLayout {
    /**
     * Theme darkness from the constructor; used whenever no web sample overrides it.
     */
    private final boolean night;
    /**
     * Fixed at construction: glass can only ever be on when this is true.
     */
    private final boolean glassEnabled;
    /**
     * Last value passed to setGlassAllowed; also forwarded to the COUI surface drawing.
     */
    private boolean pageAllowsBackdrop = true;
    /**
     * Live glass state, always glassEnabled && pageAllowsBackdrop after a setGlassAllowed call.
     */
    private boolean glass;
    private final boolean floating;
    private final boolean md;
    private final boolean coui;
    /**
     * Number of cells actually built: 3 in COUI style, otherwise all tabs; the arrays below are
     * sized for all tabs, so slots past tabCount stay null.
     */
    private final int tabCount;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final RectF box = new RectF();
    private final RectF pill = new RectF();
    /**
     * Cell, icon and label views share an index with the logical tab order, not the on-screen
     * order.
     */
    private final View[] cells = new View[BlogNavigation.TABS.length];
    private final ImageView[] icons = new ImageView[BlogNavigation.TABS.length];
    private final TextView[] titles = new TextView[BlogNavigation.TABS.length];
    private final IntConsumer choose;
    private final int[] colors;
    /**
     * Horizontal inset, and vertical inset after systemInset; subtracted before marker positions
     * are computed from x.
     */
    private final int pad;
    private final int slop;
    private NovaGlass nova;
    private LinearGradient rim;
    /**
     * Gesture state for the floating style: pending means a down was seen and no axis is chosen
     * yet, taking and dragging mean a horizontal tab drag owns the gesture, and scrolling means
     * events go to gestureScroll.
     */
    private float downX;
    private float downY;
    private boolean pending;
    private boolean dragging;
    private boolean taking;
    private boolean scrolling;
    private View page;
    private View scrollTarget;
    private View gestureScroll;
    /**
     * Reused 24x2 target for every contrast sample; sampleBusy keeps a second copy from writing
     * into it while one is in flight.
     */
    private Bitmap contrast;
    private final Runnable checkContrast;
    private SensorManager sensors;
    private boolean sensing;
    private boolean sampleBusy;
    private final ViewTreeObserver.OnScrollChangedListener onScroll;
    /**
     * Ink choice from the last web sample: true means the page under the bar reads dark.
     */
    private boolean webDark;
    /**
     * True while a delayed sample is queued; cleared when it runs or is cancelled.
     */
    private boolean samplePending;
    private ElasticCapsule elastic;
    private ValueAnimator spring;
    private ValueAnimator motion;
    private int systemInset;
    /**
     * -1 until the constructor's select(0) runs.
     */
    private int selected = -1;
    /**
     * Marker position in visual cell units, where 0 is the leftmost cell centre band; a negative
     * value means it has never been placed, so the first move jumps instead of animating.
     */
    private float marker = -1f;
    /**
     * Press progress and indicator stretch, both 0..1, animated by press() and read by onDraw and
     * dispatchDraw.
     */
    private float pressed;
    private float stretch;
    /**
     * COUI drag highlight; -1 means tint follows the committed selection instead.
     */
    private int iconSelection = -1;
    /**
     * MIN_VALUE cannot match any rounded angle bucket, so the first sensor reading always applies.
     */
    private int gravityBucket = Integer.MIN_VALUE;

    /**
     * Default light angle pointing straight down the screen, the same value the fallback reading
     * of (0, -1) produces.
     */
    private float gravityAngle = (float) (-Math.PI / 2);

    /**
     * Turns gravity readings into a light angle. Changes smaller than one bucket are dropped, so
     * most events cause no redraw.
     */
    private final SensorEventListener gravity = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            // The y axis is flipped so that an upright device gives a vector pointing down the
            // screen.
            float y = -event.values[1];
            // Gravity is in m/s², so a squared in-plane magnitude under 0.96 means the device lies
            // nearly flat. The direction would then be noise, so it falls back to straight down.
            if (x * x + y * y < 0.96f) {
                x = 0f;
                y = -1f;
            }
            // Sensor axes follow the panel; the shader is drawn in display coordinates.
            int rotation = getDisplay() == null ? 0 : getDisplay().getRotation();
            // Rotates the vector into display axes. Example: at ROTATION_90 a reading of (0, -1)
            // becomes (-1, 0).
            if (rotation == Surface.ROTATION_90) {
                float tmp = x;
                x = y;
                y = -tmp;
            } else if (rotation == Surface.ROTATION_180) {
                x = -x;
                y = -y;
            } else if (rotation == Surface.ROTATION_270) {
                float tmp = x;
                x = -y;
                y = tmp;
            }
            // Pointer drift below three degrees would only burn frames.
            int bucket = (int) Math.round(Math.atan2(y, x) * 60 / Math.PI);
            if (bucket == gravityBucket) return;
            gravityBucket = bucket;
            gravityAngle = (float) (bucket * Math.PI / 60);
            refreshBackdrop();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * style 1 selects md and style 2 selects COUI; the palette is cloned, so later edits to the
     * caller's array do not reach the colors.
     */
    SwitchableNav(
            Context context,
            boolean darkAppearance,
            int style,
            boolean floatingNav,
            boolean liquidGlassEnabled,
            int[] palette,
            IntConsumer choose) {
        super(context);
        night = darkAppearance;
        md = style == 1;
        coui = style == 2;
        // COUI builds only the first three tabs.
        tabCount = coui ? 3 : BlogNavigation.TABS.length;
        floating = floatingNav;
        // Glass also needs Appearance to accept this style, SDK level and floating mode; otherwise
        // no later call can turn it on.
        glassEnabled = liquidGlassEnabled && Appearance.liquidGlassEnabled(style, Build.VERSION.SDK_INT, floatingNav);
        glass = glassEnabled;
        colors = palette.clone();
        this.choose = choose;
        float density = context.getResources().getDisplayMetrics().density;
        checkContrast = this::sampleWebContrast;
        onScroll = this::refreshBackdrop;
        // The shader helper exists only when glass starts on and the style is not COUI; every
        // later use checks for null.
        if (glass && !coui) nova = new NovaGlass(density);
        // onDraw paints the background, so the layout must not skip drawing.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Non-floating bars have no side inset, so marker math uses the full width.
        pad = floatingNav ? dp(coui ? 12 : 4) : 0;
        setPadding(pad, floatingNav ? dp(4) : 0, pad, floatingNav ? dp(4) : 0);
        if (floatingNav) {
            // The capsule draws its own outline; drop the default elevation shadow.
            setElevation(0f);
            setOutlineProvider(null);
        }
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        String[] labels = BlogNavigation.TABS;
        for (int i = 0; i < tabCount; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(coui ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
            if (coui) item.setPadding(0, dp(4), 0, 0);
            item.setContentDescription(labels[i]);
            item.setFocusable(true);
            final int index = i;
            // Clicks and key activation go through request, so they reset the same drag state as a
            // finished drag.
            item.setOnClickListener(button -> request(index));
            cells[i] = item;
            // Equal weights give every cell the same width, which the marker math in onDraw and
            // Appearance.drag assumes.
            LayoutParams itemParams = new LayoutParams(0, coui ? dp(48) : ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (coui && i > 0) itemParams.setMarginStart(dp(8));
            addView(item, itemParams);

            ImageView icon = new ImageView(context);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            icons[i] = icon;
            item.addView(icon, new LayoutParams(dp(md || coui ? 24 : 26), dp(md || coui ? 24 : 26)));

            TextView label = new TextView(context);
            label.setText(labels[i]);
            label.setTextSize(coui ? 10 : 12);
            if (coui) {
                label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                if (Build.VERSION.SDK_INT >= 28) label.setLineHeight(
                        Math.round(
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
                                                .getDisplayMetrics())));
                label.setEllipsize(TextUtils.TruncateAt.END);
            }
            label.setSingleLine(true);
            label.setIncludeFontPadding(false);
            label.setGravity(Gravity.CENTER);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(coui ? 2 : md ? 5 : 4);
            item.addView(label, labelParams);
            titles[i] = label;
            // A focused cell gets a translucent background made from palette[4], which shows
            // keyboard focus.
            item.setOnFocusChangeListener(
                    (view, focused) -> view.setBackground(
                            focused ? MiuixUi.flat(
                                    context,
                                    MiuixUi.alpha(palette[4], 0.15f),
                                    16) : null));
        }
        // Sets selected to 0 and places the marker without animation, because marker is still
        // negative.
        select(0);
    }

    /**
     * Floating bars ignore the system bottom inset. Docked ones pad their content above it, and
     * onDraw keeps the inset out of the indicator's vertical centring.
     */
    void systemInset(int bottom) {
        int next = floating ? 0 : Math.max(0, bottom);
        if (systemInset == next) return;
        systemInset = next;
        // Replaces all padding, so the vertical padding set in the constructor becomes pad from
        // here on.
        setPadding(pad, pad, pad, pad + systemInset);
        invalidate();
    }

    private boolean rtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    int dp(float value) {
        return MiuixUi.dp(getContext(), value);
    }

    /**
     * Ends any drag and clears the COUI highlight before acting. Choosing the current tab animates
     * the marker back under it, for example after a drag that drifted but landed on the same tab.
     * Any other tab is handed to the callback, and the marker does not move until select is
     * called.
     */
    private void request(int index) {
        taking = dragging = pending = false;
        iconSelection = -1;
        updateTabColors();
        if (index == selected) {
            move(visual(index));
        } else choose.accept(index);
    }

    /** Geometry follows layout direction; the logical tab order stays untouched. */
    private float visual(int index) {
        // Example with four tabs in RTL: logical index 0 is drawn at visual slot 3.
        return rtl() ? tabCount - 1 - index : index;
    }

    /**
     * Records the committed tab and retints. The marker moves only on a real change, or during a
     * drag, when it may sit away from the selection.
     */
    void select(int index) {
        boolean changed = index != selected;
        selected = index;
        updateTabColors();
        if (!changed && !dragging) return;
        move(visual(index));
    }

    /**
     * Web-adaptive mode: glass over a WebView scroll target, where the sampled webDark picks the
     * ink.
     */
    private boolean webGlass() {
        return glass && scrollTarget instanceof WebView;
    }

    private void updateTabColors() {
        boolean web = webGlass();
        // Over a web page the ink is fixed light or dark by webDark; otherwise palette[2] is used.
        int adaptive = web ? webDark ? 0xfffcfcfc : 0xff161616 : colors[2];
        for (int i = 0; i < tabCount; i++) {
            // During a COUI drag the highlighted cell is drawn active, while setSelected still
            // marks the committed tab.
            boolean active = iconSelection < 0 ? selected == i : iconSelection == i;
            cells[i].setSelected(selected == i);
            int tint;
            if (web) {
                tint = MiuixUi.alpha(adaptive, active ? 1f : 0.83f);
            } else if (coui) {
                tint = MiuixUi.alpha(night ? Color.WHITE : Color.BLACK, (active ? 230f : 184f) / 255f);
            } else tint = md ? active ? adaptive : colors[3] :
                    MiuixUi.alpha(adaptive, active ? 1f : glass ? 0.68f : 0.4f);
            icons[i].setImageDrawable(
                    new MiuixUi.Icon(
                            i == BlogNavigation.PROJECTS_TAB ? MiuixUi.Icon.FOLDER
                                    : i == BlogNavigation.PROFILE_TAB ? MiuixUi.Icon.PROFILE : i + 1,
                            tint,
                            active));
            titles[i].setTextColor(tint);
        }
    }

    /**
     * Cancels the running slide and animates the marker from its current value, so a move during a
     * slide starts from where the marker is. It jumps when the marker was never placed, animators
     * are off, or there is no layout yet to animate in.
     */
    private void move(float position) {
        if (motion != null) motion.cancel();
        if (marker < 0 || !ValueAnimator.areAnimatorsEnabled() || !isLaidOut()) {
            marker = position;
            invalidate();
            return;
        }
        motion = ValueAnimator.ofFloat(marker, position);
        motion.setDuration(coui ? 360 : 260);
        motion.setInterpolator(
                coui
                        ? DockMotion::release
                        : glass
                                ? f -> f >= 1f
                                        ? 1f
                                        : (float) (1 - (8 * f + 1) * Math.exp(-8 * f))
                                : new PathInterpolator(0.2f, 0.75f, 0.22f, 1f));
        motion.addUpdateListener(
                animator -> {
                    marker = (float) animator.getAnimatedValue();
                    invalidate();
                });
        motion.start();
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // The visual slot of the same logical tab changes with direction, so the marker slides to
        // it.
        if (selected >= 0) move(visual(selected));
    }

    /**
     * Turning glass off tears down the sensor, pending samples and the press spring first.
     * watchTilt does nothing once glass is false, so it must be unregistered before the flag
     * flips, and it can only be registered after the flag is set.
     */
    void setGlassAllowed(boolean allowed) {
        // COUI surfaces read pageAllowsBackdrop directly, so they are refreshed even when glass
        // itself does not change.
        if (pageAllowsBackdrop != allowed) {
            pageAllowsBackdrop = allowed;
            if (coui) refreshShortcutSurfaces(true);
        }
        boolean next = glassEnabled && allowed;
        if (glass == next) return;
        if (!next) {
            watchTilt(false);
            removeCallbacks(checkContrast);
            samplePending = false;
            if (spring != null) spring.cancel();
            pressed = stretch = 0f;
            if (nova != null) nova.dropFrame();
        }
        glass = next;
        // Start from the stable appearance; the next sample decides.
        webDark = night;
        updateTabColors();
        if (glass && isAttachedToWindow()) watchTilt(getWindowVisibility() == VISIBLE);
        if (!next) dropCouiFrames();
        refreshBackdrop();
        invalidate();
        refreshShortcutSurfaces(false);
    }

    /** The view that vertical drags over the navigation are handed to. */
    void scrollTarget(View target) {
        if (target == scrollTarget) return;
        scrollTarget = target;
        // A new attachment inherits the stable appearance only; the next sampled ink decides.
        webDark = night;
        if (glass) updateTabColors();
        refreshBackdrop();
    }

    /**
     * A new backdrop view invalidates any frame captured from the old one.
     */
    void backdrop(View view) {
        if (page != view) {
            page = view;
            if (nova != null) nova.dropFrame();
            dropCouiFrames();
            refreshBackdrop();
        }
    }

    /**
     * COUI delegates all backdrop work to the parent dock. Other styles only redraw when glass is
     * on, and they ask for a new contrast sample at the same time, so scrolling keeps the ink
     * current.
     */
    void refreshBackdrop() {
        if (coui) {
            refreshShortcutSurfaces(false);
            return;
        }
        if (!glass) return;
        scheduleWebContrast();
        postInvalidateOnAnimation();
    }

    private void refreshShortcutSurfaces(boolean drop) {
        // Only reaches the parent when it is a BlogDock; any other parent is ignored.
        if (coui && getParent() instanceof BlogDock dock) dock.refreshShortcutSurfaces(drop);
    }

    private void dropCouiFrames() {
        refreshShortcutSurfaces(true);
    }

    /**
     * The backdrop is offered only when the page allows it and the scroll target is not a WebView.
     */
    void drawCouiSurface(
            CouiDockSurface surface,
            Canvas canvas,
            View dock,
            RectF search,
            RectF nav,
            RectF suggest,
            boolean searchLeft) {
        int corner = Math.round(nav.height() / 2f);
        surface.draw(canvas, dock, page, search, nav, suggest, night, pageAllowsBackdrop && !(scrollTarget instanceof WebView), corner, searchLeft);
    }

    /**
     * Reports this view's bounds in the parent's coordinates after the elastic transform in
     * draw(). Example: width 300 at scale 1.02 grows by 3 on each side.
     */
    void visualBounds(RectF out) {
        float x = elastic == null ? 0f : elastic.getX();
        float y = elastic == null ? 0f : elastic.getY();
        float inflateX = elastic == null ? 0f : getWidth() * (elastic.getScaleX() - 1f) / 2f;
        float inflateY = elastic == null ? 0f : getHeight() * (elastic.getScaleY() - 1f) / 2f;
        out.set(
                getLeft() + x - inflateX,
                getTop() + y - inflateY,
                getRight() + x + inflateX,
                getBottom() + y + inflateY);
    }

    /**
     * Elastic change callback: redraws this view and the parent's shortcut surfaces that follow
     * it.
     */
    private void redrawElastic() {
        postInvalidateOnAnimation();
        refreshShortcutSurfaces(false);
    }

    private void scheduleWebContrast() {
        // Sample at most once per 110ms, and never enqueue another copy behind an in-flight one.
        if (!webGlass() || !isShown() || samplePending || sampleBusy) return;
        // postDelayed reports whether the runnable was queued, so a failed post leaves the flag
        // clear and a later scroll can retry.
        samplePending = postDelayed(checkContrast, 110);
    }

    /**
     * Copies a band of the window just above the bar, scaled into the 24x2 bitmap, and counts dark
     * pixels. It is skipped while the bar is shifted down more than 4dp, or when the context is
     * not an Activity, since PixelCopy needs the window.
     */
    private void sampleWebContrast() {
        samplePending = false;
        if (!webGlass() || !isShown() || !isLaidOut() || getTranslationY() > dp(4)) return;
        if (!(getContext() instanceof Activity activity)) return;
        View target = scrollTarget;
        Window window = activity.getWindow();
        View source = window.peekDecorView();
        if (source == null) return;
        int[] origin = new int[2];
        getLocationInWindow(origin);
        // Sample a thin band of the page just above the dock.
        int top = origin[1] - dp(5);
        // The band is 4dp tall, ends 5dp above the bar and is inset 12dp from each side, clamped
        // to the decor view; a band pushed off the top comes out empty and is skipped.
        Rect sample = new Rect(
                Math.max(0, origin[0] + dp(12)),
                Math.max(0, top - dp(4)),
                Math.min(source.getWidth(), origin[0] + getWidth() - dp(12)),
                Math.min(source.getHeight(), top));
        if (sample.isEmpty()) return;
        if (contrast == null) contrast = Bitmap.createBitmap(24, 2, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = contrast;
        sampleBusy = true;
        try {
            PixelCopy.request(
                    window,
                    sample,
                    bitmap,
                    result -> {
                        sampleBusy = false;
                        if (target != scrollTarget) {
                            scheduleWebContrast();
                            return;
                        }
                        if (!webGlass() || !isAttachedToWindow()
                                || result != PixelCopy.SUCCESS) return;
                        int dark = 0;
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            for (int y = 0; y < bitmap.getHeight(); y++) {
                                int color = bitmap.getPixel(x, y);
                                // Rec. 709 luma weights scaled by 10,000. The cut-off is 144 when
                                // already dark and 112 when light, which gives hysteresis: a grey
                                // of luma 130 keeps a dark bar dark but does not turn a light one
                                // dark.
                                if ((Color.red(color) * 2126
                                                + Color.green(color) * 7152
                                                + Color.blue(color) * 722)
                                                / 10_000
                                        < (webDark ? 144 : 112)) dark++;
                            }
                        }
                        // Two rows give 48 samples; more than one row's worth of dark pixels flips the dock.
                        boolean nextDark = dark > bitmap.getWidth();
                        if (nextDark != webDark) {
                            webDark = nextDark;
                            updateTabColors();
                            invalidate();
                        }
                    },
                    getHandler());
        } catch (RuntimeException ignored) {
            sampleBusy = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh ElasticCapsule is made on every attach, only for floating COUI, and is closed
        // and cleared on detach.
        if (coui && floating) elastic = new ElasticCapsule(
                getResources().getDisplayMetrics().density,
                this::redrawElastic);
        getViewTreeObserver().addOnScrollChangedListener(onScroll);
        // Tilt is watched only while attached and the window is visible, which the visibility
        // callback below keeps in step.
        watchTilt(getWindowVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnScrollChangedListener(onScroll);
        if (motion != null) motion.cancel();
        if (spring != null) spring.cancel();
        watchTilt(false);
        removeCallbacks(checkContrast);
        samplePending = false;
        if (elastic != null) {
            elastic.close();
            elastic = null;
        }
        if (nova != null) nova.dropFrame();
        dropCouiFrames();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        watchTilt(visibility == VISIBLE && isAttachedToWindow());
    }

    /**
     * Registers the gravity listener at most once and only for glass on API 33 or later; sensing
     * records whether registration succeeded, so a later call can retry.
     */
    private void watchTilt(boolean needed) {
        if (!glass || Build.VERSION.SDK_INT < 33) return;
        if (!needed) {
            if (sensing && sensors != null) sensors.unregisterListener(gravity);
            sensing = false;
            return;
        }
        if (sensing) return;
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor != null) sensing = sensors.registerListener(gravity, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The elastic sees every event, even ones a child consumes, except while a vertical drag
        // is being forwarded.
        if (elastic != null && !scrolling) { elastic.touch(event, getWidth(), getHeight()); }
        if (floating) {
            switch (event.getActionMasked()) {
                // Floating bars animate press on down and release on up or cancel, regardless of
                // which child takes the event.
                case MotionEvent.ACTION_DOWN -> press(1f);
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(0f);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Animates pressed and stretch from their current values toward target with one linear 0..1
     * animator; both snap to target when animators are off.
     */
    private void press(float target) {
        if (!floating) return;
        // Over 385ms: a critically damped curve for the press, an underdamped one for the stretch.
        if (spring != null) spring.cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) {
            pressed = stretch = target;
            invalidate();
            return;
        }
        final float startPress = pressed, startStretch = stretch;
        spring = ValueAnimator.ofFloat(0f, 1f);
        spring.setDuration(385);
        spring.setInterpolator(new LinearInterpolator());
        spring.addUpdateListener(
                animator -> {
                    float t = (float) animator.getAnimatedValue();
                    // t is mapped onto 0..0.385 seconds. At 0.1 s the press curve is 1 -
                    // 4.16e^-3.16 ≈ 0.82 and the stretch curve ≈ 0.61, so the press leads and the
                    // stretch overshoots later.
                    double time = 0.385f * t;
                    float fast = (float) (1 - (31.62 * time + 1) * Math.exp(-31.62 * time));
                    float bouncy = (float) (1 - Math.exp(-9.49 * time) * (Math.cos(12.65 * time) + 0.75 * Math.sin(12.65 * time)));
                    // The final frame assigns target exactly, since neither curve is exactly 1 at
                    // 0.385 s.
                    pressed = t >= 1f ? target : startPress + (target - startPress) * fast;
                    stretch = t >= 1f ? target : startStretch + (target - startStretch) * bouncy;
                    invalidate();
                });
        spring.start();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The rim shader has absolute coordinates, so it is rebuilt for each size; it runs
        // diagonally across 72% of the width and is null with no height.
        rim = height <= 0
                ? null
                : new LinearGradient(
                        0,
                        0,
                        width * 0.72f,
                        height,
                        new int[] {
                            0xb3ffffff, 0x1affffff, 0x0dffffff, 0x75ffffff
                        },
                        new float[] {0f, 0.32f, 0.69f, 1f},
                        Shader.TileMode.CLAMP);
        refreshBackdrop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the floating style intercepts gestures; a docked bar lets its cells handle touches
        // normally.
        if (!floating) return super.onInterceptTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = event.getX();
                downY = event.getY();
                pending = true;
                // Every new gesture clears the previous drag, scroll and COUI highlight state.
                scrolling = dragging = taking = false;
                gestureScroll = null;
                iconSelection = -1;
            }
            case MotionEvent.ACTION_MOVE -> {
                // Absorb the dock only after it has declared a horizontal tab drag. A vertical
                // drag hands the original gesture to the scroll target.
                if (!pending) return false;
                // Axis 1 turns the gesture into a tab drag and axis 2 hands it to the scroll
                // target; anything else keeps waiting.
                int axis = DockGesture.axis(event.getX() - downX, event.getY() - downY, slop);
                if (axis == 1) {
                    taking = dragging = true;
                    if (motion != null) motion.cancel();
                    follow(event.getX());
                    return true;
                }
                // A vertical drag is handed off only if a visible scroll target exists; otherwise
                // the bar keeps waiting.
                if (axis == 2
                        && scrollTarget != null
                        && scrollTarget.isShown()) {
                    press(0f);
                    if (elastic != null) elastic.release();
                    gestureScroll = scrollTarget;
                    scrolling = true;
                    // The scroll target never saw the down, so one is rebuilt with the original
                    // down time and position before the current move, giving it a complete
                    // gesture.
                    MotionEvent down = MotionEvent.obtain(
                            event.getDownTime(),
                            event.getDownTime(),
                            MotionEvent.ACTION_DOWN,
                            downX,
                            downY,
                            event.getMetaState());
                    try {
                        forwardToScroll(down);
                    } finally {
                        down.recycle();
                    }
                    forwardToScroll(event);
                    return true;
                }
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pending = false;
            default -> {
            }
        }
        return false;
    }

    /**
     * Moves the event from this view's coordinates into the target's by the difference of their
     * window origins, on a copy, so the caller's event is unchanged.
     */
    private void forwardToScroll(MotionEvent event) {
        if (gestureScroll == null) return;
        int[] dockOrigin = new int[2];
        int[] scrollOrigin = new int[2];
        getLocationInWindow(dockOrigin);
        gestureScroll.getLocationInWindow(scrollOrigin);
        MotionEvent local = MotionEvent.obtain(event);
        try {
            local.offsetLocation(dockOrigin[0] - scrollOrigin[0], dockOrigin[1] - scrollOrigin[1]);
            gestureScroll.dispatchTouchEvent(local);
        } finally {
            local.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a vertical hand-off every event goes to the scroll target until up or cancel ends
        // the gesture.
        if (scrolling) {
            forwardToScroll(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pending = scrolling = false;
                gestureScroll = null;
            }
            return true;
        }
        // Without a claimed horizontal drag, touches use the default LinearLayout handling.
        if (!taking) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE -> follow(event.getX());
            case MotionEvent.ACTION_UP -> {
                follow(event.getX());
                // COUI commits the highlighted cell; other styles commit the cell under the marker.
                request(coui ? (iconSelection < 0 ? selected : iconSelection)
                        : Appearance.target(marker, tabCount, rtl()));
            }
            case MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag commits nothing and slides the marker back to the committed
                // tab.
                pending = dragging = taking = false;
                iconSelection = -1;
                updateTabColors();
                move(visual(selected));
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Appearance.drag turns x, measured from the inner padding edge, into a marker position over
     * tabCount cells. Non-COUI styles move the marker with the finger.
     */
    private void follow(float x) {
        float next = Appearance.drag(x - pad, getWidth() - pad * 2, tabCount);
        if (coui) {
            // COUI highlights the cell under the finger; the selection is committed on lift.
            for (int i = 0; i < tabCount; i++) {
                // Cell bounds are in this view's coordinates, the same space as x. A finger in a
                // gap or margin leaves the previous highlight.
                if (x < cells[i].getLeft() || x >= cells[i].getRight()) continue;
                if (i != iconSelection) { iconSelection = i; updateTabColors(); }
                break;
            }
        } else marker = next;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Without an elastic the normal draw path is used. Otherwise the whole bar, background and
        // children, is translated and scaled about its centre, and visualBounds reports the same
        // transform.
        if (elastic == null) { super.draw(canvas); return; }
        int checkpoint = canvas.save();
        try {
            canvas.translate(elastic.getX(), elastic.getY());
            canvas.scale(elastic.getScaleX(), elastic.getScaleY(), getWidth() / 2f, getHeight() / 2f);
            super.draw(canvas);
        } finally { canvas.restoreToCount(checkpoint); }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted before layout gives the view a size, and floating COUI paints no
        // background or indicator here.
        if (getWidth() == 0 || getHeight() == 0) return;
        if (coui && floating) return;
        float width = getWidth();
        // The inset area below the content is left out so the capsule and indicator centre on the
        // visible part.
        float height = getHeight() - systemInset;
        float radius = floating ? height / 2f : 0f;
        if (floating) {
            // Non-COUI capsules sit 1dp inside the edges so the stroke is not cut off; the radius
            // of half the box height makes a full pill.
            float inset = coui ? 0f : dp(1);
            box.set(inset, inset, width - inset, height - inset);
            radius = box.height() / 2f;
        } else {
            // A docked bar fills the whole height, including the system inset area.
            box.set(0, 0, width, getHeight());
        }
        boolean dark = webGlass() ? webDark : night;
        int base = WindowLayout.dockColor(md, colors[1], colors[0]);
        // Follow the sampled page contrast when it differs from the app theme.
        if (webGlass() && webDark != night) base = webDark ? 0xff222222 : 0xfff5f5f5;
        // The shader backdrop is skipped over a WebView.
        boolean drawn = false;
        // The shader backdrop is tried only for non-web glass. If it reports nothing drawn, the
        // translucent solid fill below takes its place.
        if (glass && nova != null && !(scrollTarget instanceof WebView)) {
            nova.angle(gravityAngle);
            drawn = nova.base(canvas, this, page, box, base);
        }
        if (!drawn) {
            paint.setColor(glass ? MiuixUi.alpha(base, dark ? 0.30f : 0.25f) : base);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
        // The outline is drawn when the glass shader did not paint, or below API 33; on glass it
        // takes the rim gradient, and the paint is restored to fill for later draws.
        if (floating && (!glass || !drawn || Build.VERSION.SDK_INT < 33)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(coui ? 0.5f : 0.65f));
            paint.setColor(glass ? 0x80ffffff : night ? 0x26ffffff : 0x88ffffff);
            if (glass) paint.setShader(rim);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
        }
        // Cleared first so dispatchDraw skips the pressed glass whenever no indicator is drawn
        // this frame.
        pill.setEmpty();
        if (DockGeometry.showsInnerIndicator(coui ? 2 : md ? 1 : 0) && marker >= 0 && (floating || md)) {
            // Example: width 400 and pad 4 give cells of 98; marker 1 centres at 4 + 1.5 × 98 =
            // 151. A floating pill then spans 0.44 × 98 ≈ 43 each side, and 11% more at full
            // stretch.
            float cell = (width - pad * 2f) / tabCount;
            float center = pad + (marker + 0.5f) * cell;
            float left = center - Math.min(dp(32), cell * 0.43f);
            float centerY = height / 2f;
            if (!floating) centerY -= dp(10);
            if (floating) left = center - cell * 0.46f;
            float right = center + Math.min(dp(32), cell * 0.43f);
            // Top and bottom are half-heights measured from centreY, so the pill stays symmetric.
            float top = floating ? height * 0.41f : dp(16);
            float bottom = top;
            if (md) {
                float widthScale = 1f + stretch * 0.10f;
                float heightScale = 1f + stretch * 0.06f;
                left = center - cell * 0.38f * widthScale;
                right = center + cell * 0.38f * widthScale;
                top = dp(17) * heightScale;
                bottom = top;
                centerY -= dp(7);
            } else if (floating) {
                float widthScale = 1f + stretch * 0.11f;
                float heightScale = 1f + stretch * 0.09f;
                left = center - cell * 0.44f * widthScale;
                right = center + cell * 0.44f * widthScale;
                top = dp(24) * heightScale;
                bottom = top;
            }
            pill.set(left, centerY - top, right, centerY + bottom);
            // md always uses palette[5]; other styles use a faint tint that depends on glass and
            // darkness.
            int pillColor = glass ? dark ? 0x1affffff : 0x1a000000 : md ? colors[5] : night ? 0x22ffffff : 0x11000000;
            if (md) pillColor = colors[5];
            paint.setColor(pillColor);
            int layer = canvas.save();
            clip.reset();
            clip.addRoundRect(box, radius, radius, Path.Direction.CW);
            // The pill is clipped to the bar's rounded box, so a stretched pill at an end cell
            // never pokes past the capsule.
            canvas.clipPath(clip);
            canvas.drawRoundRect(pill, top, bottom, paint);
            canvas.restoreToCount(layer);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Pressed glass is drawn only for non-COUI glass with a shader, outside a WebView, and
        // only when onDraw placed a pill this frame.
        if (coui || !glass || nova == null || scrollTarget instanceof WebView || pill.isEmpty()) return;
        // Clip the pressed glass and the redrawn children to the capsule.
        int layer = canvas.save();
        clip.reset();
        clip.addRoundRect(box, box.height() / 2f, box.height() / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        try {
            // The helper gets a callback that draws the children again into its canvas, so icons
            // and labels appear inside the pressed glass as well as above it.
            nova.pressed(canvas, box, pill, pressed, webGlass() ? webDark : night, lensCanvas -> super.dispatchDraw(lensCanvas));
        } finally { canvas.restoreToCount(layer); }
    }
}
