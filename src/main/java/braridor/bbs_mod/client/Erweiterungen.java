/*
 * Holds optional hooks for a camera preview, an input barrier, a video render export and a
 * console, plus static helpers that consult them. Each helper reads its field once into a local,
 * so the null check and the call use the same object even if another thread replaces the hook in
 * between.
 */
package braridor.bbs_mod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.utils.undo.IUndo;

/**
 * Hooks for optional components, each held in a volatile field.
 *
 * <p>While a field is {@code null}, the helpers fall back to the default behaviour.</p>
 */
public final class Erweiterungen
{
    /** Camera preview viewport. */
    public static volatile Vorschau vorschau;

    /** Input barrier. */
    public static volatile Sperre sperre;

    /** Video render export. */
    public static volatile Render render;

    /** Console hook. */
    public static volatile Consumer<UIContext> konsole;

    public static boolean vorschauRendert()
    {
        Vorschau v = vorschau;

        return v != null && v.rendert();
    }

    public static boolean vorschauGehoert(UUID id)
    {
        Vorschau v = vorschau;

        return v != null && v.gehoert(id);
    }

    /**
     * Without a barrier the supplier is simply evaluated; with one, the supplier is handed to the
     * barrier, whose answer is returned instead.
     */
    public static boolean eingabe(Supplier<Boolean> eingabe)
    {
        Sperre s = sperre;

        return s == null ? eingabe.get() : s.eingabe(eingabe);
    }

    /**
     * Does nothing when no barrier is installed.
     */
    public static void undoPruefen(Film film, IUndo<ValueGroup> undo)
    {
        Sperre s = sperre;

        if (s != null)
        {
            s.undoPruefen(film, undo);
        }
    }

    /**
     * Reports false when no barrier is installed, just as vorschauRendert and vorschauGehoert do
     * when no preview is installed.
     */
    public static boolean kameraExtern()
    {
        Sperre s = sperre;

        return s != null && s.faehrtKamera();
    }

    private Erweiterungen()
    {}

    public interface Vorschau
    {
        boolean rendert();

        boolean gehoert(UUID id);

        RenderTarget ziel();

        double[] stellung();

        float blickwinkel();

        float rollen();

        void schliessen();
    }

    public interface Sperre
    {
        boolean eingabe(Supplier<Boolean> eingabe);

        void undoPruefen(Film film, IUndo<ValueGroup> undo);

        /** Whether the camera is currently driven by another component. */
        boolean faehrtKamera();
    }

    public interface Render
    {
        String[] engines();

        boolean laeuft();

        String status();

        void status(String status);

        void starten(UIFilmPanel panel, int cmd);
    }
}
