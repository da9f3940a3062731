package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.ui.framework.UIContext;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Zeichnet Item-Stapel skaliert und mittig in ein Rechteck.
 */
public final class UISymbol
{
    /** Kantenlänge eines Item-Symbols in Pixeln. */
    public static final int GROESSE = 16;

    private UISymbol()
    {}

    /**
     * Zeichnet {@code stapel} mittig in das Rechteck {@code x1,y1}-{@code x2,y2}.
     * Die kürzere Seite des Rechtecks bestimmt die Skalierung, {@code skalierung}
     * ist ein zusätzlicher Faktor darauf. {@code stapel} == null oder leer ist
     * ein No-Op, ebenso ein fehlender Zeichenkontext.
     */
    public static void mittig(UIContext context, ItemStack stapel, int x1, int y1, int x2, int y2, float skalierung)
    {
        if (stapel == null || stapel.isEmpty())
        {
            return;
        }

        GuiGraphicsExtractor zeichner = context.batcher.getContext();

        if (zeichner == null)
        {
            return;
        }

        // The shorter side decides. For example, a 32x24 rectangle gives kasten 24 and faktor 1.5
        // at skalierung 1.
        float kasten = Math.min(x2 - x1, y2 - y1);
        // The 0.01 floor keeps the scale positive for empty or inverted rectangles.
        float faktor = Math.max((kasten / GROESSE) * skalierung, 0.01F);
        float mitteX = (x1 + x2) / 2F;
        float mitteY = (y1 + y2) / 2F;
        Matrix3x2fStack pose = zeichner.pose();

        // push/pop keeps the translate and scale from leaking into later drawing.
        pose.pushMatrix();
        pose.translate(mitteX, mitteY);
        pose.scale(faktor, faktor);

        /* 16x16 um den Zellenmittelpunkt zentriert. */
        zeichner.item(stapel, -GROESSE / 2, -GROESSE / 2);
        pose.popMatrix();
    }
}
