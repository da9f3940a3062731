/*
 * Debug probes that read pixels back from GPU textures or framebuffers and publish a text summary
 * in a system property. Each probe runs only while its request property is set, and it clears that
 * request so it fires once. vielleichtFarbeZaehlen reads a whole texture and counts matching,
 * coloured and visible pixels, plus the bounds of the visible content. vielleichtLesenFbo and
 * vielleichtLesen sample six heights along the middle column and share the ANFORDERUNG/ERGEBNIS
 * pair. Every reader saves the current read-framebuffer binding and restores it in finally; the
 * readers that attach a texture also create a temporary framebuffer and delete it afterwards.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.pipeline.RenderTarget;

/**
 * Liest zu Messzwecken Bildpunkte aus Puffern und Texturen, ohne etwas
 * hineinzuzeichnen.
 *
 * <p>Gesteuert ueber Systemeigenschaften:
 * <ul>
 *   <li>{@value ANFORDERUNG} fordert eine Probe an und wird dabei verbraucht</li>
 *   <li>{@value ERGEBNIS} traegt, was sie fand</li>
 * </ul>
 */
public class Pufferprobe
{
    /**
     * Both column-sampling methods check this key and clear it, so after one request only the
     * first call site to check it produces a result.
     */
    public static final String ANFORDERUNG = "bbs.pufferprobe";
    public static final String ERGEBNIS = "bbs.pufferprobe.ergebnis";

    /**
     * Fordert eine Farbzaehlung an: "1" oder "*" fuer die erste Stelle, die
     * nachfragt, sonst ein Teil des Stellennamens.
     */
    public static final String ANFORDERUNG_FARBE = "bbs.pufferprobe.farbe";
    /**
     * Holds the colour-count summary, or an error text if the read threw or the framebuffer was
     * incomplete.
     */
    public static final String ERGEBNIS_FARBE = "bbs.pufferprobe.farbe.ergebnis";

    private Pufferprobe()
    {}

    /**
     * Zaehlt, wie viele Bildpunkte einer Textur eine bestimmte Farbe tragen,
     * und wo sichtbarer Inhalt liegt.
     */
    public static void vielleichtFarbeZaehlen(int texturId, int breite, int hoehe, int r, int g, int b, int toleranz, String stelle)
    {
        // Returns before any GL work when no request is set or when the request names another call
        // site. The name test is a case-insensitive substring match, so request "vorschau" matches
        // stelle "Vorschau-Ende".
        String anforderung = System.getProperty(ANFORDERUNG_FARBE);
        if (anforderung == null) return;
        if (!anforderung.equals("1") && !anforderung.equals("*")
            && !stelle.toLowerCase().contains(anforderung.toLowerCase())) return;

        // Cleared before any GL work, so the request is consumed even if the read below fails.
        System.clearProperty(ANFORDERUNG_FARBE);

        // The previous read binding is recorded so the finally block can rebind it. The temporary
        // framebuffer exists only to attach the texture for reading.
        int vorher = org.lwjgl.opengl.GL30.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        int fbo = org.lwjgl.opengl.GL30.glGenFramebuffers();

        try
        {
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, fbo);
            org.lwjgl.opengl.GL30.glFramebufferTexture2D(
                org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0,
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texturId, 0
            );

            int status = org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER);
            if (status != org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE)
            {
                // Kein Ergebnis statt falschem: ohne lesbaren Puffer waere jede
                // Zaehlung eine erfundene.
                System.setProperty(ERGEBNIS_FARBE, stelle + ": MESSUNG UNGUELTIG — rahmenpuffer unvollstaendig (status " + status + ", texturId " + texturId + ", " + breite + "x" + hoehe + "). Die Nullen unten waeren erfunden.");

                return;
            }

            // Four bytes per RGBA pixel; for example, 256x128 needs 131072 bytes.
            java.nio.ByteBuffer puffer = org.lwjgl.BufferUtils.createByteBuffer(breite * hoehe * 4);

            // Reads from the temporary framebuffer, which has the texture as colour attachment 0.
            // GL rows start at the bottom, so py below counts upward from the bottom edge.
            org.lwjgl.opengl.GL11.glReadPixels(0, 0, breite, hoehe, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, puffer);

            // Alpha zeigt, ob ueberhaupt Inhalt da ist; ohne diese Zahl ist
            // "0 Treffer" nicht von "leere Textur" zu unterscheiden.
            int treffer = 0;
            int sichtbar = 0;
            int farbig = 0;
            // The bounds start inverted, so the first visible pixel sets all four of them; maxX
            // stays -1 only if no pixel has non-zero alpha.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -1;
            int maxY = -1;

            for (int i = 0; i < breite * hoehe; i++)
            {
                // The & 0xFF mask turns the signed byte into 0..255; for example, byte -1 becomes
                // 255.
                int pr = puffer.get(i * 4) & 0xFF;
                int pg = puffer.get(i * 4 + 1) & 0xFF;
                int pb = puffer.get(i * 4 + 2) & 0xFF;
                int pa = puffer.get(i * 4 + 3) & 0xFF;

                if (pa != 0)
                {
                    sichtbar += 1;

                    // Splits the flat index into column and row: with breite 100, i = 250 gives x
                    // 50, y 2.
                    int px = i % breite;
                    int py = i / breite;

                    if (px < minX) minX = px;
                    if (py < minY) minY = py;
                    if (px > maxX) maxX = px;
                    if (py > maxY) maxY = py;
                }

                // Counts pixels with any non-zero RGB, whatever their alpha.
                if (pr != 0 || pg != 0 || pb != 0)
                {
                    farbig += 1;
                }

                // Each channel must lie within toleranz of the target. For target 255,0,0 with
                // toleranz 2, the pixel 254,1,0 matches but 250,0,0 does not.
                if (Math.abs(pr - r) <= toleranz && Math.abs(pg - g) <= toleranz && Math.abs(pb - b) <= toleranz)
                {
                    treffer += 1;
                }
            }

            String lage = maxX < 0 ? " | inhalt: KEINER"
                : " | inhalt liegt in (" + minX + "," + minY + ")-(" + maxX + "," + maxY + ")";

            // Spaltenweise (jede vierte Zeile) pruefen, wie weit der gefuellte
            // Streifen nach rechts reicht.
            int letzteSpalte = -1;
            int ersteLeereSpalte = -1;

            for (int x = 0; x < breite; x++)
            {
                boolean voll = false;

                // Only every fourth row is tested, so a column whose content lies only in the
                // skipped rows counts as empty.
                for (int y = 0; y < hoehe; y += 4)
                {
                    if ((puffer.get((y * breite + x) * 4 + 3) & 0xFF) != 0)
                    {
                        voll = true;
                        break;
                    }
                }

                if (voll)
                {
                    letzteSpalte = x;
                }
                else if (ersteLeereSpalte < 0 && x > 0)
                {
                    // Records only the first empty column after column 0; an empty column 0 is
                    // ignored, and -1 means no empty column was found.
                    ersteLeereSpalte = x;
                }
            }

            // The fraction of the width reached: letzteSpalte 191 of 256 gives 0.746.
            // String.format uses the default locale here, so the decimal separator may be a comma.
            lage += " | letzte gefuellte spalte " + letzteSpalte + " von " + breite + " (" + String.format("%.3f", (double) letzteSpalte / breite) + ") | erste leere spalte " + ersteLeereSpalte;

            System.setProperty(ERGEBNIS_FARBE, stelle + " " + breite + "x" + hoehe + " (texturId " + texturId + ")" + lage + " | gesuchte farbe " + r + "," + g + "," + b + " (+-" + toleranz + ") = " + treffer + " punkte | RGB!=0 = " + farbig + " | alpha!=0 = " + sichtbar + " von " + (breite * hoehe));
        }
        catch (Throwable t)
        {
            System.setProperty(ERGEBNIS_FARBE, "FEHLER " + t);
        }
        finally
        {
            // Runs on every path, including the early return for an incomplete framebuffer, so the
            // caller's binding comes back and the temporary framebuffer is deleted.
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, vorher);
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(fbo);
        }
    }

    /**
     * Liest einige Bildpunkte der mittleren Spalte eines vorhandenen
     * Rahmenpuffers.
     */
    public static void vielleichtLesenFbo(int fbo, int breite, int hoehe, String stelle)
    {
        // Shares its request key with vielleichtLesen, so whichever of the two runs first after a
        // request consumes it.
        if (System.getProperty(ANFORDERUNG) == null) return;
        System.clearProperty(ANFORDERUNG);

        int vorher = org.lwjgl.opengl.GL30.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);

        try
        {
            // Binds the caller's framebuffer directly, so nothing is created or deleted here; only
            // the old binding is restored.
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, fbo);

            StringBuilder sb = new StringBuilder(stelle);
            sb.append(" ").append(breite).append("x").append(hoehe);

            // Hoehenanteile, an denen gelesen wird.
            float[] anteile = new float[]{0.95f, 0.80f, 0.60f, 0.40f, 0.20f, 0.05f};
            // Space for one RGBA pixel, cleared and reused for each sample.
            java.nio.ByteBuffer puffer = org.lwjgl.BufferUtils.createByteBuffer(4);

            for (float anteil : anteile)
            {
                puffer.clear();

                // Samples column breite / 2 at the row hoehe * anteil, truncated: with hoehe 500,
                // 0.80 reads row 400 and 0.05 reads row 25, counted from the bottom.
                org.lwjgl.opengl.GL11.glReadPixels(breite / 2, (int) (hoehe * anteil), 1, 1, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, puffer);

                sb.append(" | ")
                    .append((int) (anteil * 100)).append("%=")
                    .append(puffer.get(0) & 0xFF).append(",")
                    .append(puffer.get(1) & 0xFF).append(",")
                    .append(puffer.get(2) & 0xFF).append(",")
                    .append(puffer.get(3) & 0xFF);
            }

            System.setProperty(ERGEBNIS, sb.toString());
        }
        catch (Throwable t)
        {
            System.setProperty(ERGEBNIS, "FEHLER " + t);
        }
        finally
        {
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, vorher);
        }
    }

    /**
     * Liest einige Bildpunkte der mittleren Spalte aus der Farbtextur eines Ziels.
     */
    public static void vielleichtLesen(RenderTarget ziel, String stelle)
    {
        // Uses the same keys as vielleichtLesenFbo. The GL work sits in lesen so that its own
        // finally releases the framebuffer before the result is stored.
        if (System.getProperty(ANFORDERUNG) == null) return;
        System.clearProperty(ANFORDERUNG);

        try
        {
            System.setProperty(ERGEBNIS, lesen(ziel, stelle));
        }
        catch (Throwable t)
        {
            System.setProperty(ERGEBNIS, "FEHLER " + t);
        }
    }

    /**
     * Returns a text for a null target or an incomplete framebuffer. Other failures propagate to
     * the catch in vielleichtLesen, which stores them as FEHLER.
     */
    private static String lesen(RenderTarget ziel, String stelle)
    {
        if (ziel == null) return stelle + ": ziel ist null";

        // The cast to the OpenGL texture class yields the raw GL id. A colour texture of another
        // class throws here, and the exception ends up as a FEHLER result.
        int textur = ((com.mojang.blaze3d.opengl.GlTexture) ziel.getColorTexture()).glId();
        // Ein eigener Rahmenpuffer, damit keine fremde Bindung angefasst wird.
        int vorher = org.lwjgl.opengl.GL30.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        int fbo = org.lwjgl.opengl.GL30.glGenFramebuffers();

        try
        {
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, fbo);
            org.lwjgl.opengl.GL30.glFramebufferTexture2D(
                org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0,
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, textur, 0
            );

            int status = org.lwjgl.opengl.GL30.glCheckFramebufferStatus(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER);
            if (status != org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE)
            {
                return stelle + ": rahmenpuffer unvollstaendig (" + status + ")";
            }

            StringBuilder sb = new StringBuilder(stelle);
            sb.append(" ").append(ziel.width).append("x").append(ziel.height);

            // Dieselben Anteile wie vielleichtLesenFbo.
            int mitte = ziel.width / 2;
            float[] anteile = new float[]{0.95f, 0.80f, 0.60f, 0.40f, 0.20f, 0.05f};
            java.nio.ByteBuffer puffer = org.lwjgl.BufferUtils.createByteBuffer(4);

            for (float anteil : anteile)
            {
                puffer.clear();
                // Uses the target's own width and height rather than sizes passed in.
                org.lwjgl.opengl.GL11.glReadPixels(mitte, (int) (ziel.height * anteil), 1, 1,
                    org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, puffer);

                sb.append(" | ")
                    .append((int) (anteil * 100)).append("%=")
                    .append(puffer.get(0) & 0xFF).append(",")
                    .append(puffer.get(1) & 0xFF).append(",")
                    .append(puffer.get(2) & 0xFF).append(",")
                    .append(puffer.get(3) & 0xFF);
            }

            return sb.toString();
        }
        finally
        {
            // Restores the caller's read binding and deletes the temporary framebuffer, on both
            // the normal path and the early return.
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, vorher);
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(fbo);
        }
    }
}
