package com.norraria.bbstools.client.bbs.fastpath;

import com.mojang.blaze3d.opengl.GlStateManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;

/**
 * Merkt sich beim Anlegen aktive Textur-Einheit, Tiefentest und Culling und stellt
 * diese mit {@link #zurueck()} wieder her.
 */
final class Tier2hGlZustand {

    private static final int AKTIVE_EINHEIT = GL13C.GL_ACTIVE_TEXTURE;

    private final int einheit;
    private final boolean tiefeWar;
    private final boolean cullWar;

    /**
     * Queries live GL state, so it must be created on the render thread, before any of the static
     * setters below change that state.
     */
    Tier2hGlZustand() {
        this.einheit = GL11C.glGetInteger(AKTIVE_EINHEIT);
        this.tiefeWar = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        this.cullWar = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
    }

    /** Tiefentest anschalten. */
    static void tiefeAn() { GL11C.glEnable(GL11C.GL_DEPTH_TEST); }

    /** Alpha-Mischen anschalten (SRC_ALPHA, ONE_MINUS_SRC_ALPHA). */
    static void mischenAn() {
        GL11C.glEnable(GL11C.GL_BLEND);
        GL11C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Mischen abschalten. */
    static void mischenAus() { GL11C.glDisable(GL11C.GL_BLEND); }

    /** Aktive Textur-Einheit setzen. */
    static void einheit(int nummer) { GlStateManager._activeTexture(nummer); }

    /**
     * Gemerkten Zustand wiederherstellen: Tiefentest nur abschalten, wenn er vorher aus war,
     * Culling wie vorher, aktive Textur-Einheit wie vorher.
     */
    void zurueck() {
        // Depth testing is only ever switched back off; if it was on, it is left alone, since the
        // setter here only turns it on. Blending is not captured, so mischenAus must be called
        // separately.
        if (!tiefeWar) GL11C.glDisable(GL11C.GL_DEPTH_TEST);
        if (cullWar) GL11C.glEnable(GL11C.GL_CULL_FACE);
        else GL11C.glDisable(GL11C.GL_CULL_FACE);
        GlStateManager._activeTexture(einheit);
    }
}
