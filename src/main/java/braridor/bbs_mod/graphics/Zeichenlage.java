/*
 * Builds a one-line report of the current render state and passes it to Messpunkt.zaehle under the
 * key "lage." plus the given place. The report covers camera position and rotation, the projection
 * scales, the partial tick, whether BBSRendering.renderingWorld is set, the window and video
 * sizes, and the frame time. Every part is read through wert, so one failing lookup does not abort
 * the rest. No state is kept between calls.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.platform.Window;

import java.util.Locale;
import java.util.function.Supplier;

import braridor.bbs_mod.client.BBSRendering;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Die Lage, in der ein Bild entsteht: Kamera, Projektion, Ziel und Groessen.
 */
public final class Zeichenlage
{
    private Zeichenlage()
    {}

    /** Meldet die Lage an einer Stelle, nur wenn {@code bbs.mess} gesetzt ist. */
    public static void melden(String stelle)
    {
        // This check comes first, so without the property no strings are built and no game objects
        // are read.
        if (System.getProperty("bbs.mess") == null)
        {
            return;
        }

        StringBuilder b = new StringBuilder();
        // Each getter is passed as a method reference so that wert can catch its failure; calling
        // it directly here would let one exception drop the whole report.
        b.append("kamera=").append(wert(Zeichenlage::kamera));
        b.append(" | drehung=").append(wert(Zeichenlage::drehung));
        b.append(" | projektion=").append(wert(Zeichenlage::projektion));
        b.append(" | teilbild=").append(wert(Zeichenlage::teilbild));
        b.append(" | ziel=").append(wert(Zeichenlage::ziel));
        b.append(" | fenster=").append(wert(Zeichenlage::fenster));
        b.append(" | video=").append(wert(Zeichenlage::video));
        b.append(" | bild=").append(wert(Zeichenlage::bildnummer));

        Messpunkt.zaehle("lage." + stelle, b.toString());
    }

    private static String wert(Supplier<String> holen)
    {
        try
        {
            return holen.get();
        }
        catch (Throwable t)
        {
            // Catching Throwable turns any failure, Errors included, into a marker such as
            // <NullPointerException> in place of the value.
            return "<" + t.getClass().getSimpleName() + ">";
        }
    }

    private static String kamera()
    {
        Vec3 p = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", p.x, p.y, p.z);
    }

    private static String drehung()
    {
        Camera k = Minecraft.getInstance().gameRenderer.mainCamera();
        return String.format(Locale.ROOT, "%.2f/%.2f", k.yRot(), k.xRot());
    }

    private static String projektion()
    {
        // Nur die Skalen der Projektion.
        Matrix4f m = Projektion.lesen();
        return String.format(Locale.ROOT, "m00=%.4f m11=%.4f", m.m00(), m.m11());
    }

    private static String teilbild()
    {
        return String.format(Locale.ROOT, "%.4f", Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    private static String ziel()
    {
        return BBSRendering.renderingWorld ? "bbs-umgelenkt" : "vanilla";
    }

    private static String fenster()
    {
        Window f = Minecraft.getInstance().getWindow();
        return f.getWidth() + "x" + f.getHeight() + " gui=" + f.getGuiScale();
    }

    private static String video()
    {
        return BBSRendering.getVideoWidth() + "x" + BBSRendering.getVideoHeight();
    }

    private static String bildnummer()
    {
        // Statt einer Bildnummer wird die Bildzeit des Spiels gemeldet.
        return String.valueOf(Minecraft.getInstance().getFrameTimeNs()) + " (DAUER, keine Nr)";
    }
}
