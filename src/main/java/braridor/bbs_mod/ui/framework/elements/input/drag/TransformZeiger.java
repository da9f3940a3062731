package braridor.bbs_mod.ui.framework.elements.input.drag;

import java.nio.ByteBuffer;

import braridor.bbs_mod.graphics.window.Window;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;

/**
 * Setzt den Mauszeiger passend zur laufenden Transformation und wechselt ihn nur, wenn sich der
 * Modus ändert.
 */
public final class TransformZeiger
{
    /**
     * NORMAL ist der Standardpfeil, die übrigen entsprechen Verschieben, Skalieren und Drehen.
     */
    public enum Modus
    {
        NORMAL, MOVE, SCALE, ROTATE
    }

    /**
     * Mirrors the last mode passed to glfwSetCursor here. setzen skips the GLFW call while the
     * mode is unchanged.
     */
    private static Modus aktuellerModus = Modus.NORMAL;

    /**
     * Die Zeiger werden erst angelegt, wenn sie verlangt werden.
     */
    private static long moveCursor;
    /**
     * A value of 0 means not created yet. Once created, a handle is reused and never destroyed
     * here.
     */
    private static long scaleCursor;
    private static long rotateCursor;

    private TransformZeiger()
    {}

    public static Modus aktuellerModus()
    {
        return aktuellerModus;
    }

    /** Setzt den Zeiger für die gegebene Operation; null stellt den normalen Zeiger her. */
    public static void setzen(TransformOp op)
    {
        // Every operation other than TRANSLATE and SCALE gets the rotate cursor.
        Modus modus = op == null ? Modus.NORMAL
            : op == TransformOp.TRANSLATE ? Modus.MOVE
            : op == TransformOp.SCALE ? Modus.SCALE
            : Modus.ROTATE;

        if (modus == aktuellerModus)
        {
            return;
        }

        aktuellerModus = modus;

        long cursor = switch (modus)
        {
            case NORMAL -> 0L; /* 0 stellt den Standardpfeil her. */
            case MOVE -> moveCursor();
            case SCALE -> scaleCursor();
            case ROTATE -> rotateCursor();
        };

        GLFW.glfwSetCursor(Window.getWindow(), cursor);
    }

    /** Stellt den normalen Zeiger wieder her. */
    public static void zuruecksetzen()
    {
        setzen(null);
    }

    private static long moveCursor()
    {
        if (moveCursor == 0)
        {
            // GLFW returns 0 on failure, so a failed creation is tried again on the next call.
            moveCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_ALL_CURSOR);
        }

        return moveCursor;
    }

    private static long scaleCursor()
    {
        if (scaleCursor == 0)
        {
            /* Waagerechter Doppelpfeil aus GLFWs Standardzeigern. */
            scaleCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_EW_CURSOR);
        }

        return scaleCursor;
    }

    private static long rotateCursor()
    {
        if (rotateCursor != 0)
        {
            return rotateCursor;
        }

        // 24 px square with its centre at 11.5, so pixel centres sit symmetrically around it.
        int groesse = 24;
        int[] bild = new int[groesse * groesse];
        float mitte = (groesse - 1) / 2f;

        for (int y = 0; y < groesse; y++)
        {
            for (int x = 0; x < groesse; x++)
            {
                float dx = x - mitte;
                float dy = y - mitte;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                double winkel = Math.toDegrees(Math.atan2(dy, dx));
                // Ring radius runs from 6.6 to 9.4 px, about three pixels thick.
                boolean ring = r > 6.6f && r < 9.4f;
                // Screen y points down. Angles within 28 degrees of the horizontal axis are cut
                // out, leaving an upper and a lower arc.
                boolean luecke = Math.abs(winkel) < 28 || Math.abs(winkel) > 152;

                if (ring && !luecke)
                {
                    bild[y * groesse + x] = 0xffffffff;
                }
            }
        }

        /* Pfeilspitzen an beiden Enden des Rings: rechts nach unten, links nach oben. */
        pfeilspitze(bild, groesse, (int) (mitte + 8), (int) mitte, true);
        pfeilspitze(bild, groesse, (int) (mitte - 8), (int) mitte, false);

        // The outline runs after the heads are drawn, so they get a border too.
        rand(bild, groesse);

        // 4 bytes per pixel, RGBA.
        ByteBuffer pixel = BufferUtils.createByteBuffer(groesse * groesse * 4);

        /* GLFW erwartet RGBA in Bytes, das Bild liegt als ARGB-Ints vor. */
        for (int argb : bild)
        {
            pixel.put((byte) ((argb >> 16) & 0xff))
                .put((byte) ((argb >> 8) & 0xff))
                .put((byte) (argb & 0xff))
                .put((byte) ((argb >> 24) & 0xff));
        }

        // Resets the position to 0 so GLFW reads the bytes just written.
        pixel.flip();

        GLFWImage abbild = GLFWImage.create();

        abbild.set(groesse, groesse, pixel);

        /* Der Hotspot liegt in der Mitte des Bildes. */
        rotateCursor = GLFW.glfwCreateCursor(abbild, groesse / 2, groesse / 2);

        return rotateCursor;
    }

    private static void pfeilspitze(int[] bild, int groesse, int sx, int sy, boolean nachUnten)
    {
        for (int i = 0; i < 5; i++)
        {
            int breite = 4 - i;
            int y = sy + (nachUnten ? i : -i);

            for (int x = sx - breite; x <= sx + breite; x++)
            {
                if (x >= 0 && x < groesse && y >= 0 && y < groesse)
                {
                    bild[y * groesse + x] = 0xffffffff;
                }
            }
        }
    }

    /** Umrandet das Bild: jeder leere Pixel neben einem weißen Pixel wird schwarz. */
    private static void rand(int[] bild, int groesse)
    {
        // Checks read this copy, so the outline depends only on the drawn white shape.
        int[] kopie = bild.clone();

        for (int y = 0; y < groesse; y++)
        {
            for (int x = 0; x < groesse; x++)
            {
                if (kopie[y * groesse + x] != 0)
                {
                    continue;
                }

                search: for (int oy = -1; oy <= 1; oy++)
                {
                    for (int ox = -1; ox <= 1; ox++)
                    {
                        int nx = x + ox;
                        int ny = y + oy;

                        if (nx >= 0 && nx < groesse && ny >= 0 && ny < groesse && kopie[ny * groesse + nx] == 0xffffffff)
                        {
                            bild[y * groesse + x] = 0xff000000;

                            break search;
                        }
                    }
                }
            }
        }
    }
}
