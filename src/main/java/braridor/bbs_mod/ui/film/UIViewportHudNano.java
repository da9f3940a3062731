/*
 * Draws a two-line label over the film preview: the name of the point-of-view mode, and below it
 * the cursor, the film id and the selected replay's name. render builds a key from the POV mode
 * and that second line and asks the NanoFlaeche to repaint only when the key changes. The surface
 * calls zeichnen as its paint callback. afterResizeApplied places the element to the right of the
 * preview's werkzeuge toolbar.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Viewport HUD: mode + target labels, gezeichnet über eine {@link NanoFlaeche}.
 */
public class UIViewportHudNano extends UIElement {
    private final UIFilmPreview preview;
    private final NanoFlaeche flaeche;
    private String stand = "";

    public UIViewportHudNano(UIFilmPreview preview) {
        this.preview = preview;

        // The surface fills this element and paints through zeichnen, so the drawing re-reads the
        // panel state each time it is repainted.
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        this.flaeche.setEnabled(false);
        this.setEnabled(false);
        this.add(this.flaeche);
    }

    @Override
    public void afterResizeApplied() {
        super.afterResizeApplied();

        // The HUD starts 7 units past the toolbar's right edge. With the toolbar ending at 50 and
        // the preview at 300, x is 57 and w is 203. The width keeps 40 units free at the preview's
        // right and is clamped to 0 when the toolbar sits near that edge.
        this.area.x = this.preview.werkzeuge.area.ex() + 7;
        this.area.w = Math.max(0, this.preview.area.ex() - this.area.x - 40);
    }

    /**
     * Das aktuell offene Film-Panel, oder {@code null}.
     */
    private static UIFilmPanel filmPanel() {
        // A panel is returned only when a dashboard exists and its current panel is a UIFilmPanel.
        return BBSModClient.getDashboard() != null
                && BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
    }

    /** Erneuern, nur wenn sich Text oder Modus geandert haben, nichts sonst pro Frame **/
    @Override
    public void render(UIContext context) {
        UIFilmPanel panel = filmPanel();
        // The key looks like "<mode>|(120) <film id>  ·  <replay>". Without a panel it is just the
        // text, which is then empty.
        String jetzt = (panel == null ? "" : panel.getController().getPovMode() + "|") + this.text();

        // stand starts empty, so when no panel or film is open the key never differs and no
        // repaint is requested.
        if (!jetzt.equals(this.stand)) {
            this.stand = jetzt;
            this.flaeche.neuMalen();
        }

        super.render(context);
    }

    /** Zweite Zeile: Cursor, Film-ID und gewähltes Replay **/
    private String text() {
        UIFilmPanel panel = filmPanel();
        Film film = panel == null ? null : panel.getData();

        if (film == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder("(").append(panel.getCursor()).append(") ");
        sb.append(film.getId());

        Replay replay = panel.replayEditor == null ? null : panel.replayEditor.getReplay();

        if (replay != null) {
            sb.append("  ·  ").append(replay.getName());
        }

        return sb.toString();
    }

    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f) {
        // The scale is clamped to at least 1, so the labels never render smaller than their base
        // sizes.
        float k = Math.max(1F, f.skala());
        String zweite = this.text();

        // An empty second line means there is no panel or no film. Returning here is also what
        // guarantees panel is non-null for the switch below.
        if (zweite.isEmpty()) {
            return;
        }

        UIFilmPanel panel = filmPanel();
        String erste = switch (panel.getController().getPovMode()) {
            case UIFilmController.POV_CAMERA -> "Camera Perspective";
            case UIFilmController.POV_FIRST_PERSON -> "First Person";
            case UIFilmController.POV_THIRD_PERSON_BACK -> "Third Person Back";
            case UIFilmController.POV_THIRD_PERSON_FRONT -> "Third Person Front";
            default -> "User Perspective";
        };

        /* Modus: fett, weiß - Name: dezent darunter, beide mit Schatten */
        NanoStifte.text(vg, "bold", 11F * k, 1F * k, 12F * k + 1F * k, 0x0A0A0A, erste, null);
        NanoStifte.text(vg, "bold", 11F * k, 0F, 12F * k, 0xFFFFFF, erste, null);
        NanoStifte.text(vg, "sans", 10F * k, 1F * k, 24F * k + 1F * k, 0x0A0A0A, zweite, null);
        NanoStifte.text(vg, "sans", 10F * k, 0F, 24F * k, 0xC8D2DC, zweite, null);
    }
}
