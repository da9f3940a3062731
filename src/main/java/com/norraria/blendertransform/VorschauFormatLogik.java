package com.norraria.blendertransform;

/**
 * Größe der Kamera-Vorschau.
 */
public final class VorschauFormatLogik {
    private VorschauFormatLogik() {}

    /**
     * {@code float[]{breite, höhe}} des Videos oder {@code null}. Nur bei aktivem Kamera-Controller, Videogröße
     * >= 2 und wenn die angefragte Größe (sofern > 0) dem Spielfenster bis auf 1 Pixel entspricht.
     */
    public static float[] groesse(float breite, float hoehe) {
        braridor.bbs_mod.ui.dashboard.UIDashboard dash = braridor.bbs_mod.BBSModClient.getDashboardIfCreated();
        braridor.bbs_mod.ui.film.UIFilmPanel panel = (dash != null && dash.panels.panel instanceof braridor.bbs_mod.ui.film.UIFilmPanel)
                ? (braridor.bbs_mod.ui.film.UIFilmPanel) dash.panels.panel : null;
        if (panel == null || panel.getController() == null) return null;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float winW = mc.getWindow().getWidth();
        float winH = mc.getWindow().getHeight();
        // A requested size of 0 or less skips the window check; otherwise a width of 1919.5 still
        // passes against a 1920 window, while 1918 does not.
        if (breite > 0 && Math.abs(breite - winW) > 1.0f) return null;
        if (hoehe > 0 && Math.abs(hoehe - winH) > 1.0f) return null;

        int w = braridor.bbs_mod.client.BBSRendering.getVideoWidth();
        int h = braridor.bbs_mod.client.BBSRendering.getVideoHeight();
        // A video size below 2 on either axis counts as not set.
        if (w < 2 || h < 2) return null;
        return new float[] {w, h};
    }
}
