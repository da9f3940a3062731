/*
 * Places the property panel of the chosen camera clip into the replay keyframe editor and keeps it
 * in fremdesPanel. Each call to zeige first removes the panel from the previous call, then may
 * build a new one.
 */
package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Setzt den Editor der Kamera-Clips in die Kanal-Leiste der Replays
 */
public final class KameraClipDock
{
    private KameraClipDock()
    {}

    /**
     * Zeigt den Editor des gewählten Clips, oder räumt auf, ist keiner da
     */
    public static void zeige(UIElement editor, UIKeyframeEditor keyframeEditor, UIFilmPanel panel, Clip clip)
    {
        if (keyframeEditor == null || panel == null)
        {
            return;
        }

        // Clearing first means a null clip or a disabled setting leaves no stale panel behind.
        weg(keyframeEditor);

        if (clip == null || !KameraSpuren.an())
        {
            return;
        }

        UIClip eigenschaften = UIClip.createPanel(clip, panel.cameraEditor);

        eigenschaften.setUndoId("clip_panel");

        UIElement ziel = keyframeEditor.getTarget();
        int oben = panel.getEditPanelTopOffsetPx();

        // Without a target, the panel is a 160-pixel column on the right edge of editor; with one,
        // it fills the target below the top offset, so an offset of 20 gives y 20 and a height 20
        // less than the target.
        if (ziel == null)
        {
            eigenschaften.relative(editor).x(1F, -160).w(160).h(1F);
        }
        else
        {
            eigenschaften.relative(ziel).x(0).y(0F, oben).w(1F).h(1F, -oben);
        }

        editor.add(eigenschaften);

        keyframeEditor.fremdesPanel = eigenschaften;

        // The layout is resized before fillData, so the new panel already has its size when it is
        // filled.
        editor.resize();
        eigenschaften.fillData();
        eigenschaften.setVisible(keyframeEditor.isPropertiesVisible());
    }

    /**
     * Wirft den aufgesetzten Editor weg
     */
    public static void weg(UIKeyframeEditor keyframeEditor)
    {
        if (keyframeEditor == null || keyframeEditor.fremdesPanel == null)
        {
            return;
        }

        keyframeEditor.fremdesPanel.removeFromParent();
        keyframeEditor.fremdesPanel = null;
    }
}
