/*
 * Produces an eight-entry color array and injects it into a page as CSS custom properties. palette
 * resolves the request through mode, then returns a copy of the base table, system wallpaper
 * colors, or that copy tinted toward a seed via mix. css maps indices 0–3, 5 and 6 to variables,
 * and apply tags the html element with app-colors and inserts the style.
 */
package cyou.guojiale.blog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/** Builds Material or Miuix color token arrays and injects them as CSS. */
final class ThemeColors {
    static final String[] MODES = {"默认", "青绿", "海蓝", "淡紫", "暖橙", "壁纸取色"};
    static final int WALLPAPER = 5;
    private static final int[] SEEDS = {0, 0xff098576, 0xff246ac5, 0xff7652a1, 0xffac541f};

    /**
     * Invalid or disallowed requests fall back to 0: mode(9, true, 33) and mode(5, false, 33) both
     * return 0.
     */
    static int mode(int requested, boolean material, int sdk) {
        int mode = requested >= 0 && requested < MODES.length ? requested : 0;
        if (mode == WALLPAPER && !allowsWallpaper(material, sdk)) mode = 0;
        return mode;
    }

    static int[] palette(Context context, boolean material, boolean dark, int requested) {
        int mode = mode(requested, material, Build.VERSION.SDK_INT);
        // Cloned so the tinting below leaves the shared tables unchanged.
        int[] base = (material ? (dark ? Appearance.MD_DARK : Appearance.MD_LIGHT)
            : (dark ? MiuixUi.DARK : MiuixUi.LIGHT)).clone();
        if (mode == WALLPAPER) {
            try { return wallpaper(context, dark); }
            catch (Resources.NotFoundException ignored) { return base; }
        }
        if (mode == 0) return base;
        int seed = SEEDS[mode];
        // In dark mode the seed is lightened 60% toward white, in light mode darkened 12% toward
        // black; only the Material style also tints indices 0, 1 and 6.
        base[4] = dark ? mix(seed, 0xffffffff, .60) : mix(seed, 0xff000000, .12);
        base[5] = dark ? mix(0xff232029, seed, .35) : mix(0xffffffff, seed, .16);
        if (material) {
            base[0] = dark ? mix(0xff121217, seed, .07) : mix(0xffffffff, seed, .036);
            base[1] = dark ? mix(0xff22212a, seed, .13) : mix(0xffffffff, seed, .085);
            base[6] = dark ? mix(0xff42404a, seed, .13) : mix(0xffe5e0e9, seed, .10);
            base[7] = base[1];
        }
        return base;
    }

    private static int[] wallpaper(Context c, boolean dark) {
        // These system palette resources exist from API 31, which allowsWallpaper checks.
        int surface = c.getColor(dark ? android.R.color.system_neutral1_900
            : android.R.color.system_neutral1_10);
        int card = c.getColor(dark ? android.R.color.system_neutral2_800
            : android.R.color.system_neutral2_50);
        int ink = c.getColor(dark ? android.R.color.system_neutral1_100
            : android.R.color.system_neutral1_900);
        int muted = c.getColor(dark ? android.R.color.system_neutral2_300
            : android.R.color.system_neutral2_700);
        int action = c.getColor(dark ? android.R.color.system_accent1_200
            : android.R.color.system_accent1_600);
        int tint = c.getColor(dark ? android.R.color.system_accent2_700
            : android.R.color.system_accent2_100);
        int divide = c.getColor(dark ? android.R.color.system_neutral2_700
            : android.R.color.system_neutral2_200);
        return new int[]{surface, card, ink, muted, action, tint, divide, card};
    }

    /** Blends the RGB channels of two colors; the result is always opaque. */
    static int mix(int color, int other, double amount) {
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            // At amount 0.5, channels 0x00 and 0xff give round(127.5) = 128, that is 0x80.
            int value = (int) Math.round(((color >> shift) & 0xff) * (1 - amount)
                + ((other >> shift) & 0xff) * amount);
            out |= (value & 0xff) << shift;
        }
        return out;
    }

    static String rgb(int color) { return String.format(Locale.ROOT, "#%06x", color & 0xffffff); }

    static String css(int[] c, int green) {
        // The doubled class raises specificity; --green comes from the green argument, not c[4].
        return "<style>html.app-colors.app-colors{--surface:" + rgb(c[0]) + ";--bg:" + rgb(c[0])
            + ";--card:" + rgb(c[1]) + ";--ink:" + rgb(c[2]) + ";--muted:" + rgb(c[3])
            + ";--green:" + rgb(green) + ";--tint:" + rgb(c[5]) + ";--stroke:" + rgb(c[6])
            + ";--line:" + rgb(c[6]) + ";}</style>";
    }

    static String apply(String html, int[] colors, int green) {
        // Relies on the html tag having a class attribute; the style then goes after whichever of
        // </head> or a </style> just before <body> comes first.
        return html.replaceFirst("(<html[\\s\\S]*?class=['\"])", "$1app-colors ")
            .replaceFirst("</head>|</style>(?=\\s*<body)", "$0" + css(colors, green));
    }

    /** Whether wallpaper-derived colors are available for this style and SDK level. */
    static boolean allowsWallpaper(boolean material, int sdk) {
        return material && sdk >= 31;
    }
}
