package braridor.bbs_mod.forms;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import braridor.bbs_mod.graphics.UiLicht;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

/**
 * Zeigt, welcher Sammler gerade offen ist, damit eine Form ihre Geometrie
 * in den meldet, in dem sie gefragt hat.
 */
public final class FormSammler
{
    /**
     * Holds one collector at a time, and null means none is open. pflicht throws while it is null.
     */
    private static SubmitNodeCollector aktiv;

    /** Hält fest, dass das Hauptziel bereits gemeldet wurde. */
    private static boolean zielGemeldet;

    public static void anmelden(SubmitNodeCollector sammler)
    {
        // Overwrites without keeping the previous collector. Nested use should go through
        // mitSammler, which restores it.
        aktiv = sammler;
    }

    public static void abmelden()
    {
        aktiv = null;
    }

    public static SubmitNodeCollector aktiv()
    {
        return aktiv;
    }

    /**
     * Sammelt in einem eigenen Sammler und zeichnet dessen Inhalt danach
     * sofort mit dem Oberflaechen-Licht.
     */
    public static void mitEigenemSammler(Runnable zeichnen)
    {
        SubmitNodeStorage eigener = new SubmitNodeStorage();

        // Collecting finishes and the previous collector is restored before the collected content
        // is drawn.
        FormSammler.mitSammler(eigener, zeichnen);
        FormSammler.zeichnenLassen(eigener);
    }

    /**
     * Setzt den Sammler fuer die Dauer des Aufrufs und stellt danach den
     * vorherigen wieder her.
     */
    public static void mitSammler(SubmitNodeCollector sammler, Runnable zeichnen)
    {
        SubmitNodeCollector vorheriger = aktiv;

        aktiv = sammler;

        try
        {
            zeichnen.run();
        }
        finally
        {
            // Runs even if zeichnen throws, so a failing form never leaves its collector active
            // for later callers.
            aktiv = vorheriger;
        }
    }

    private static void zeichnenLassen(SubmitNodeStorage eigener)
    {
        zielMelden();

        // The current shader lights are saved before UiLicht replaces them. They are restored even
        // if drawing throws.
        GpuBufferSlice gesichertesLicht = RenderSystem.getShaderLights();

        UiLicht.ansichtLoeschen();
        UiLicht.setzen();

        try
        {
            Minecraft.getInstance().gameRenderer.featureRenderDispatcher().renderAllFeatures(eigener);
        }
        finally
        {
            RenderSystem.setShaderLights(gesichertesLicht);
        }
    }

    /**
     * Meldet die Ausgabeziele einmalig.
     */
    private static void zielMelden()
    {
        if (zielGemeldet)
        {
            return;
        }

        // Set before logging and never reset, so the report is printed once at most, even when
        // building it throws.
        zielGemeldet = true;

        try
        {
            Minecraft m = Minecraft.getInstance();
            RenderTarget haupt = m.gameRenderer.mainRenderTarget();

            // The main target may have no depth texture, hence the null check.
            System.err.println("[ziel] hauptziel farbe=" + haupt.getColorTexture().getWidth(0) + "x" + haupt.getColorTexture().getHeight(0)
                + " tiefe=" + (haupt.getDepthTexture() == null ? "KEINE" : haupt.getDepthTexture().getWidth(0) + "x" + haupt.getDepthTexture().getHeight(0))
                + " | fenster=" + m.getWindow().getWidth() + "x" + m.getWindow().getHeight()
                + " | umleitung farbe=" + (RenderSystem.outputColorTextureOverride == null ? "keine" : "gesetzt")
                + " tiefe=" + (RenderSystem.outputDepthTextureOverride == null ? "keine" : "gesetzt"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Der Sammler, ohne den eine Form keinen Bauplan ablegen kann. Wirft,
     * wenn keiner angemeldet ist.
     */
    public static SubmitNodeCollector pflicht()
    {
        if (aktiv == null)
        {
            throw new IllegalStateException(
                "Kein Sammler angemeldet. Formen koennen nur WAEHREND eines Weltdurchgangs"
                    + " einreichen; die Oberflaechen-Wege (renderInUI) muessen einen eigenen"
                    + " Durchgang oeffnen statt nach dem Weltsammler zu greifen."
            );
        }

        return aktiv;
    }

    private FormSammler()
    {
    }
}
