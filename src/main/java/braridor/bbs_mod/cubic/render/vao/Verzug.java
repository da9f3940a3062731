package braridor.bbs_mod.cubic.render.vao;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;

/**
 * Verzerrungsziele eines einzelnen Modells.
 * <p>
 * Das Ergebnis ist {@code basis + Σ_k w_k · delta_k}. Jede Komponente
 * speichert nur ihre Indizes mit Differenz ungleich null; vor jedem Mischen
 * werden nur die zuvor berührten Werte auf die Basis zurückgesetzt, sodass der
 * Aufwand mit den tatsächlich verschobenen Werten skaliert, nicht mit der
 * Modellgröße. Das Ergebnis liegt in einem direkten Buffer.
 */
final class Verzug implements AutoCloseable
{
    /**
     * The array is held without copying and must not change while this object is used, because
     * every reset reads from it.
     */
    private final float[] basis;

    /** Komponenten nach Zielname. */
    private final Map<String, Bahn> bahnen = new HashMap<>();

    /** Markiert Indizes, die bereits in {@link #beruehrt} stehen. */
    private final boolean[] markiert;

    /** Berührte Indizes; nie mehr als {@link #markiert} Einträge. */
    private final int[] beruehrt;
    private int beruehrtZahl;

    /** Arbeitsbuffer, auf den das aggregierte Ergebnis geschrieben wird. */
    private ByteBuffer roh;
    private final FloatBuffer werte;

    /**
     * Each target array needs at least basis.length entries, since Bahn.aus reads it at every
     * basis index.
     */
    Verzug(float[] basis, Map<String, float[]> ziele)
    {
        this.basis = basis;
        this.markiert = new boolean[basis.length];

        int summe = 0;

        for (Map.Entry<String, float[]> e : ziele.entrySet())
        {
            Bahn bahn = Bahn.aus(basis, e.getValue());

            this.bahnen.put(e.getKey(), bahn);
            summe += bahn.index.length;
        }

        // Each index enters beruehrt at most once per call, so the total number of changed indices
        // and the basis length both bound it. For example, 1000 values with components of 30 and
        // 50 changes give 80 slots.
        this.beruehrt = new int[Math.min(summe, basis.length)];
        // This is native memory outside the heap; only close frees it.
        this.roh = MemoryUtil.memAlloc(basis.length * Float.BYTES)
            .order(ByteOrder.nativeOrder());
        this.werte = this.roh.asFloatBuffer();
        this.werte.put(0, basis);
    }

    /**
     * Mischt die Komponenten ein und liefert, ob mindestens eine bekannte
     * Komponente ein Gewicht ungleich null hat. Unbekannte Namen und
     * {@code null}-Gewichte wirken wie Null.
     */
    boolean anwenden(Map<String, Float> gewichte)
    {
        // Vorangegangene Einmischung zurücknehmen
        for (int k = 0; k < this.beruehrtZahl; k++)
        {
            int i = this.beruehrt[k];

            // Absolute put and get leave the buffer position at 0.
            this.werte.put(i, this.basis[i]);
            this.markiert[i] = false;
        }

        this.beruehrtZahl = 0;

        boolean wirkt = false;

        for (Map.Entry<String, Float> e : gewichte.entrySet())
        {
            Bahn bahn = this.bahnen.get(e.getKey());
            float wert = e.getValue() == null ? 0F : e.getValue();

            if (bahn == null || wert == 0F)
            {
                continue;
            }

            wirkt = true;

            int[] index = bahn.index;
            float[] differenz = bahn.differenz;

            for (int j = 0; j < index.length; j++)
            {
                int i = index[j];

                if (!this.markiert[i])
                {
                    this.markiert[i] = true;
                    this.beruehrt[this.beruehrtZahl++] = i;
                }

                // Weighted differences add up. For example, basis 1.0 with +0.5 at weight 0.4 and
                // −1.0 at weight 0.5 gives 1.0 + 0.2 − 0.5 = 0.7.
                this.werte.put(i, this.werte.get(i) + wert * differenz[j]);
            }
        }

        return wirkt;
    }

    ByteBuffer daten()
    {
        // The same buffer is returned on every call. Its contents change on the next anwenden, and
        // after close it must not be used.
        return this.roh;
    }

    @Override
    public void close()
    {
        if (this.roh != null)
        {
            MemoryUtil.memFree(this.roh);
            this.roh = null;
        }
    }

    /** Indizes und Differenzen ungleich null einer Komponente. */
    private record Bahn(int[] index, float[] differenz)
    {
        static Bahn aus(float[] basis, float[] ziel)
        {
            // The first pass only counts, so both arrays are allocated at their exact length.
            int n = 0;

            for (int i = 0; i < basis.length; i++)
            {
                if (ziel[i] - basis[i] != 0F)
                {
                    n++;
                }
            }

            int[] index = new int[n];
            float[] differenz = new float[n];
            int j = 0;

            for (int i = 0; i < basis.length; i++)
            {
                float d = ziel[i] - basis[i];

                if (d != 0F)
                {
                    index[j] = i;
                    differenz[j] = d;
                    j++;
                }
            }

            return new Bahn(index, differenz);
        }
    }
}
