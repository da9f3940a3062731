/*
 * Collects the packed ARGB colour constants and spacing sizes that the widgets draw with. It also
 * has helpers that build, fade and classify such colours.
 */
package com.norraria.bbstools.client.ui.theme;

public final class BBSToolsTheme {

    public static final int BG_DEEP        = -15855855;
    public static final int BG_PANEL       = -15197667;
    public static final int BG_ELEVATED    = -14605272;
    public static final int BG_OVERLAY     = -13947084;
    public static final int BG_FIELD       = -15460838;
    public static final int BG_HOVER       = -13749446;
    public static final int BG_ACTIVE      = -12959673;

    public static final int BORDER         = -13749961;
    public static final int BORDER_STRONG  = -12762550;
    public static final int BORDER_HOVER   = -8738848;
    public static final int BORDER_FOCUS   = -11690753;

    public static final int TEXT           = -1907222;
    public static final int TEXT_DIM       = -7696231;
    public static final int TEXT_FAINT     = -10525331;
    public static final int TEXT_ACCENT    = -11690753;

    public static final int ACCENT_PRIMARY    = -11690753;
    public static final int ACCENT_CAMERA     = -11615745;
    public static final int ACCENT_FREEFLY    = -39356;
    public static final int ACCENT_DESTRUCTIVE= -2074536;
    public static final int ACCENT_PAINT      = -3117088;
    public static final int ACCENT_OK         = -9450641;

    public static final int RADIUS_PANEL  = 0;
    public static final int RADIUS_BUTTON = 2;
    public static final int RADIUS_CHIP   = 1;

    public static final int PAD_TIGHT  = 2;
    public static final int PAD_SMALL  = 4;
    public static final int PAD_MEDIUM = 8;
    public static final int PAD_LARGE  = 12;

    /**
     * Height of a section header; BBSToolsSection uses it for both the clickable strip and the
     * accent underline on the header's last pixel row.
     */
    public static final int SECTION_HEADER_H = 14;
    public static final int ROW_H = 16;

    private BBSToolsTheme() {}

    /**
     * Each component is masked to 8 bits before shifting, so argb(255, 300, 0, 0) packs red as 300
     * & 0xFF = 44 instead of spilling into alpha.
     */
    public static int argb(int a, int r, int g, int b) {
        return ((a & 0xFF) << 24)
            |  ((r & 0xFF) << 16)
            |  ((g & 0xFF) << 8)
            |  ( b & 0xFF);
    }

    /**
     * Scales only the alpha byte, clamped to 0..255, and keeps RGB. An alpha of 200 with mult 0.5
     * gives 100, and a mult above 1 saturates at 255.
     */
    public static int withAlpha(int argb, float mult) {
        int a = (argb >>> 24) & 0xFF;
        int newA = Math.round(a * mult);
        if (newA < 0) newA = 0;
        if (newA > 255) newA = 255;
        return (newA << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * True for dark, near-grey colours: the brightest channel must be at most 80 and the spread
     * between channels at most 20, with alpha ignored. For example, RGB (30, 35, 40) qualifies but
     * (30, 35, 90) does not.
     */
    public static boolean looksLikeBackground(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8)  & 0xFF;
        int b = (argb)       & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        if (max > 80) return false;
        int min = Math.min(r, Math.min(g, b));
        return (max - min) <= 20;
    }
}
