/*
 * Builds the app's controls in code: dp and alpha helpers, two eight-color palettes, a line-icon
 * drawable, a rounded icon button and a three-tab bottom bar. The bar owns one Icon per tab and
 * replaces it whenever selection or press state changes, tinting icon and label with the same
 * alpha-scaled ink color. Sizes are given in dp and turned into pixels through dp() against the
 * display density.
 */
package cyou.guojiale.blog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Small MIUIX-style views and drawables. */
final class MiuixUi {
    static final int TOP_BAR = 52;
    static final int TITLE_SIZE = 32;
    static final int CARD_RADIUS = 16;
    static final int NAV_HEIGHT = 64;
    /**
     * Edge of a bar icon in dp, converted with dp() for the icon's layout params.
     */
    static final int NAV_ICON = 26;
    /**
     * Bar label size, passed unconverted to TextView.setTextSize, which reads it as scaled pixels.
     */
    static final int NAV_LABEL = 12;
    /**
     * Light palette; DARK keeps eight slots in the same order, so either array can be indexed by
     * the same position.
     */
    static final int[] LIGHT = {
        0xFFF7F7F7, 0xFFFFFFFF, 0xFF000000, 0x99000000,
        0xFF3482FF, 0xFFEAF2FF, 0xFFE0E0E0, 0xFFF0F0F0
    };
    static final int[] DARK = {
        0xFF000000, 0xFF242424, 0xFFF2F2F2, 0x80FFFFFF,
        0xFF277AF7, 0xFF2B3B54, 0xFF393939, 0xFF434343
    };

    /**
     * Rounds dp to the nearest whole pixel; at density 2.75, 11 dp is 30.25 and becomes 30 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales only the top alpha byte and keeps RGB: 0xFF000000 at .4 gives 255 × .4 = 102, so
     * 0x66000000. The shift and & both bind tighter than |, so the expression needs no extra
     * parentheses.
     */
    static int alpha(int color, float factor) {
        return Math.round((color >>> 24) * factor) << 24 | color & 0x00FFFFFF;
    }

    /** Line icons drawn on a 24-unit grid. */
    static class Icon extends Drawable {
        /**
         * Bar depends on HOME, SERIES and PROFILE being 1, 2 and 3, since tab index + 1 picks the
         * icon.
         */
        static final int BACK = 0, HOME = 1, SERIES = 2, PROFILE = 3, MORE = 4,
                CHECK = 5, FOLDER = 6, SEARCH = 7;
        /**
         * Paint and path are reused across draw calls, so draw resets the path and every paint
         * setting it uses before each shape.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        private final int type;
        private final int color;
        /**
         * When true, HOME, SERIES, PROFILE and FOLDER are filled instead of outlined; the other
         * shapes ignore it.
         */
        private final boolean on;

        Icon(int type, int color, boolean on) {
            this.type = type;
            this.color = color;
            this.on = on;
        }

        @Override
        public void draw(Canvas canvas) {
            // Maps the 24-unit grid onto the bounds, so 48 × 48 px bounds double every coordinate
            // and the 1.75 stroke draws 3.5 px wide; restoreToCount later undoes both transforms.
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24F, bounds.height() / 24F);
            path.reset();
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.75F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (type) {
                case BACK -> {
                    path.moveTo(10F, 5F);
                    path.lineTo(3F, 12F);
                    path.lineTo(10F, 19F);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(3.5F, 12F, 21F, 12F, paint);
                }
                case HOME -> {
                    path.moveTo(3.5F, 10F);
                    path.lineTo(12F, 3.3F);
                    path.lineTo(20.5F, 10F);
                    path.lineTo(20.5F, 20F);
                    path.lineTo(14.5F, 20F);
                    path.lineTo(14.5F, 14.5F);
                    path.lineTo(9.5F, 14.5F);
                    path.lineTo(9.5F, 20F);
                    path.lineTo(3.5F, 20F);
                    path.close();
                    if (on) paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
                case SERIES -> {
                    if (on) {
                        paint.setStyle(Paint.Style.FILL);
                        // Even-odd filling turns the three inner bars into holes cut out of the
                        // filled card.
                        path.setFillType(Path.FillType.EVEN_ODD);
                        path.addRoundRect(4.3F, 3.5F, 19.7F, 20.5F, 2F, 2F,
                                Path.Direction.CW);
                        path.addRoundRect(7.6F, 8F, 16.4F, 9.6F, .8F, .8F,
                                Path.Direction.CW);
                        path.addRoundRect(7.6F, 12.1F, 16.4F, 13.7F, .8F, .8F,
                                Path.Direction.CW);
                        path.addRoundRect(7.6F, 16.2F, 13F, 17.8F, .8F, .8F,
                                Path.Direction.CW);
                        canvas.drawPath(path, paint);
                        // Path.reset keeps the fill type, so it is restored here or the next shape
                        // drawn from this path would also fill even-odd.
                        path.setFillType(Path.FillType.WINDING);
                    } else {
                        canvas.drawRoundRect(4.3F, 3.5F, 19.7F, 20.5F, 2F, 2F,
                                paint);
                        canvas.drawLine(8F, 9F, 16F, 9F, paint);
                        canvas.drawLine(8F, 13F, 16F, 13F, paint);
                        canvas.drawLine(8F, 17F, 13F, 17F, paint);
                    }
                }
                case PROFILE -> {
                    if (on) paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12F, 7.7F, 3.5F, paint);
                    path.moveTo(4.5F, 20F);
                    path.cubicTo(4.4F, 13.4F, 19.6F, 13.4F, 19.5F, 20F);
                    // Closing joins the curve's end to its start, giving the shoulders a flat base
                    // at y 20.
                    path.close();
                    canvas.drawPath(path, paint);
                }
                case SEARCH -> {
                    canvas.drawCircle(10.4F, 10.4F, 5.8F, paint);
                    canvas.drawLine(14.6F, 14.6F, 20.3F, 20.3F, paint);
                }
                case MORE -> {
                    paint.setStyle(Paint.Style.FILL);
                    for (int dot = 0; dot < 3; dot++) {
                        // Dots land at x 5, 12 and 19, centered on the grid.
                        canvas.drawCircle(dot * 7 + 5, 12F, 1.35F, paint);
                    }
                }
                case CHECK -> {
                    path.moveTo(5F, 12F);
                    path.lineTo(10F, 17F);
                    path.lineTo(19F, 7.5F);
                    canvas.drawPath(path, paint);
                }
                case FOLDER -> {
                    path.moveTo(3F, 6.3F);
                    path.lineTo(10F, 6.3F);
                    path.lineTo(12F, 8.5F);
                    path.lineTo(21F, 8.5F);
                    path.lineTo(21F, 19.5F);
                    path.lineTo(3F, 19.5F);
                    path.close();
                    if (on) paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
                // Unknown ids draw nothing instead of failing.
                default -> { }
            }
            canvas.restoreToCount(save);
        }
        /**
         * Alpha and color filters are ignored; tint comes only from the constructor, so changing
         * color means creating a new Icon.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Intrinsic size is 24 px, one grid unit per pixel when no other bounds are set.
         */
        @Override public int getIntrinsicWidth() { return 24; }
        @Override public int getIntrinsicHeight() { return 24; }
    }

    /**
     * Solid rounded rectangle whose radius is given in dp.
     */
    static Drawable flat(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Icon button with a 12 dp rounded background, 11 dp padding around an outlined icon scaled to
     * fit, the label as its spoken description, and a click that runs open.
     */
    static ImageButton action(Context context, int iconType, int iconColor,
            int backgroundColor, String label, Runnable open) {
        ImageButton button = new ImageButton(context);
        button.setBackground(flat(context, backgroundColor, 12));
        button.setImageDrawable(new Icon(iconType, iconColor, false));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dp(context, 11F);
        button.setPadding(pad, pad, pad, pad);
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setOnClickListener(v -> open.run());
        return button;
    }

    /** Three-destination bottom navigation bar. */
    static final class Bar extends LinearLayout {
        /**
         * Parallel arrays indexed by tab position 0 to 2: the clickable container, its label and
         * its icon.
         */
        private final View[] destinations = new View[3];
        private final TextView[] texts = new TextView[3];
        private final ImageView[] icons = new ImageView[3];
        private final int ink;
        /**
         * Starts at -1 so the constructor's select(0) is not skipped by select's early return.
         */
        private int selected = -1;

        Bar(Context context, int backgroundColor, int ink, int dividerColor,
                IntConsumer open) {
            super(context);
            this.ink = ink;
            setOrientation(VERTICAL);
            setBackgroundColor(backgroundColor);
            View divider = new View(context);
            divider.setBackgroundColor(dividerColor);
            // At least one pixel, since 0.5 dp rounds to zero on any density below 1.
            addView(divider, new LinearLayout.LayoutParams(-1,
                    Math.max(1, dp(context, .5F))));

            LinearLayout row = new LinearLayout(context);
            // Zero height with weight 1 lets the row take all the height left below the divider.
            addView(row, new LayoutParams(-1, 0, 1F));
            final String[] labels = {"首页", "文章", "我的"};
            for (int index = 0; index < 3; index++) {
                final int position = index;
                LinearLayout destination = new LinearLayout(context);
                destinations[position] = destination;
                destination.setOrientation(VERTICAL);
                destination.setGravity(Gravity.CENTER);
                destination.setContentDescription(labels[position]);
                destination.setFocusable(true);
                destination.setDefaultFocusHighlightEnabled(false);
                // Taps on the already selected tab are dropped; clicking never changes the bar's
                // own selection, so whoever handles open must call select.
                destination.setOnClickListener(v -> {
                    if (position != selected) open.accept(position);
                });
                destination.setBackground(flat(context, android.graphics.Color.TRANSPARENT, 0));
                // Keyboard focus shows an 8% ink wash with 8 dp corners in place of the default
                // focus highlight.
                destination.setOnFocusChangeListener((v, focused) -> v.setBackground(flat(
                        context, focused ? alpha(ink, .08F) : android.graphics.Color.TRANSPARENT,
                        8)));
                row.addView(destination, new LayoutParams(0, -1, 1F));

                ImageView icon = new ImageView(context);
                icons[position] = icon;
                // Icon and label are kept out of accessibility because the container already
                // carries the label as its description.
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                destination.addView(icon, new LayoutParams(dp(context, NAV_ICON),
                        dp(context, NAV_ICON)));

                TextView text = new TextView(context);
                texts[position] = text;
                text.setText(labels[position]);
                text.setTextSize(NAV_LABEL);
                text.setGravity(Gravity.CENTER);
                text.setIncludeFontPadding(false);
                text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams label = new LayoutParams(-1, -2);
                label.topMargin = dp(context, 4F);
                destination.addView(text, label);
                // Only repaints pressed and released colors; returning false leaves the event to
                // normal click handling.
                destination.setOnTouchListener((v, event) -> {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN -> setItem(position, true);
                        case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                                setItem(position, false);
                        default -> { }
                    }
                    return false;
                });
            }
            select(0);
        }

        /**
         * Replaces the icon each time, since Icon ignores later tinting. Selected tabs use full
         * ink, half when pressed; others use 40%, rising to 60% when pressed.
         */
        private void setItem(int index, boolean pressed) {
            boolean selectedItem = index == selected;
            int color = alpha(ink, selectedItem ? (pressed ? .5F : 1F)
                    : (pressed ? .6F : .4F));
            icons[index].setImageDrawable(new Icon(index + 1, color, selectedItem));
            texts[index].setTextColor(color);
        }

        /**
         * Ignores repeats; otherwise updates every tab's selected flag and repaints all three
         * unpressed, which also clears a pressed color left on any tab.
         */
        void select(int index) {
            if (selected == index) return;
            selected = index;
            for (int position = 0; position < 3; position++) {
                destinations[position].setSelected(position == index);
                setItem(position, false);
            }
        }
    }
}
