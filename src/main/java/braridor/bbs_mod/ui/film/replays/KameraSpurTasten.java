package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.keys.Keybind;

/**
 * Reicht die Tasten des Kamera-Editors an die Kamera-Spur der Replays weiter
 */
public final class KameraSpurTasten
{
    private KameraSpurTasten()
    {}

    /**
     * Ob Kamera-Clips in den Replays gezeigt werden. Fällt das Lesen der
     * Einstellung aus, gilt sie als an
     */
    public static boolean an()
    {
        // Any failure reading the setting counts as on.
        try
        {
            return BBSSettings.editorCameraClipsInReplays.get();
        }
        catch (Throwable t)
        {
            return true;
        }
    }

    /**
     * Ersetzt einen früher angehängten Tasten-Horcher durch einen neuen,
     * der die Tasten der Kamera-Clips weiterreicht
     */
    public static void anhaengen(UIElement editor, UIFilmPanel panel)
    {
        // Iterates over a copy, because removing would change the list. Only listeners made by
        // this class match, so at most one stays attached.
        for (Object kind : new ArrayList<>(editor.getChildren()))
        {
            if (kind instanceof UIElement && kind.getClass().getEnclosingClass() == KameraSpurTasten.class)
            {
                ((UIElement) kind).removeFromParent();
            }
        }

        UIElement horcher = new UIElement()
        {
            @Override
            protected boolean subKeyPressed(UIContext context)
            {
                return KameraSpurTasten.weiterreichen(panel, context);
            }
        };

        // FORMS_EDIT opens the camera editor only while camera clips are selected.
        horcher.keys().register(Keys.FORMS_EDIT, () -> panel.showPanel(panel.cameraEditor)).category(UIClips.KEYS_CATEGORY).active(() -> bereit(panel));
        editor.add(horcher);
    }

    /**
     * Reicht einen Tastendruck an die Tasten der Kamera-Clips weiter
     */
    public static boolean weiterreichen(UIFilmPanel panel, UIContext context)
    {
        if (!bereit(panel))
        {
            return false;
        }

        // The first keybind that fires consumes the key. Later ones are not tried.
        for (Keybind keybind : panel.cameraEditor.clips.keys().keybinds)
        {
            if (keybind.feuern(context.getKeyCode(), context.getKeyAction(), true))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Die Tasten greifen nur, wenn Kamera-Clips gewählt sind
     */
    private static boolean bereit(UIFilmPanel panel)
    {
        // Requires the setting, a camera editor and a non-empty camera clip selection.
        return an() && panel != null && panel.cameraEditor != null && !panel.cameraEditor.clips.getSelection().isEmpty();
    }
}
