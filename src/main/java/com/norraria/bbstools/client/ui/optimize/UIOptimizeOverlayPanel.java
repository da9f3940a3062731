/*
 * Builds an overlay that lists one toggle per known render feature and switches features on or off
 * through their IFeatureDebugger, recording each choice in BBSToolsConfig. The names in
 * RENDER_SCHALTER are looked up in Messregister.HALTER.aktiv when the panel is built, and a name
 * with no registered feature gets no toggle. Each toggle starts at the feature's current state,
 * and a single change is applied and saved at once. The two buttons run the same steps over all
 * toggles and save once at the end.
 */
package com.norraria.bbstools.client.ui.optimize;

import com.norraria.bbstools.config.BBSToolsConfig;
import com.norraria.bbstools.debug.IFeatureDebugger;
import com.norraria.bbstools.sonden.Messregister;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.UI;

/**
 * Overlay mit einem Schalter pro registriertem Render-Feature und zwei Knoepfen,
 * die alle Schalter auf einmal ab- oder anschalten. Jede Aenderung wird in der
 * {@link BBSToolsConfig} gemerkt und gespeichert.
 */
public class UIOptimizeOverlayPanel extends UIOverlayPanel {
    /**
     * Insertion order is kept, so toggles appear in the order listed; each key must equal a
     * feature's getName value, and each value becomes that toggle's tooltip.
     */
    private static final Map<String, String> RENDER_SCHALTER = new LinkedHashMap<>();

    static {
        RENDER_SCHALTER.put("paused-bone-cache", "Ueberspringt den mesh-neubau bei pause. Flackernde replays -> AUS.");
        RENDER_SCHALTER.put("static-paused", "Zeichnet pausierte replays aus einem batch. Haengt an paused-bone-cache.");
        RENDER_SCHALTER.put("paused-cache", "Cached matrizen bei pause. Falsche posen im standbild -> AUS.");
        RENDER_SCHALTER.put("frustum-cull", "Blendet replays ausserhalb der kamera aus. Fehlende actors -> AUS.");
        RENDER_SCHALTER.put("replay-fast-path", "Kuerzerer render-pfad fuer replays.");
        RENDER_SCHALTER.put("parallel-animator", "Rechnet posen auf mehreren threads. Zuckende actors -> AUS.");
        RENDER_SCHALTER.put("async-mesh", "Baut meshes nebenlaeufig. Kurz fehlende modelle -> AUS.");
        RENDER_SCHALTER.put("shadow-skip", "Laesst schatten-durchgaenge aus. Fehlende schatten -> AUS.");
        RENDER_SCHALTER.put("crowd-draw", "Sammel-zeichnen fuer crowds.");
        RENDER_SCHALTER.put("crowdgpu", "Crowd-posen auf der GPU.");
        RENDER_SCHALTER.put("occluder", "Verdeckte objekte weglassen. Fehlende objekte -> AUS.");
        RENDER_SCHALTER.put("mipmap", "Kleinere texturen in der ferne. Flimmernde texturen -> AN.");
        RENDER_SCHALTER.put("bindless", "Bindless-texturen. Falsche/schwarze texturen -> AUS.");
        RENDER_SCHALTER.put("atlas", "Texturen in einem atlas buendeln.");
        RENDER_SCHALTER.put("upload-thread", "GPU-uploads auf eigenem thread.");
        RENDER_SCHALTER.put("worker-pool", "Hintergrund-threads fuer render-arbeit.");
        RENDER_SCHALTER.put("world-gpu", "Welt-geometrie auf der GPU halten.");
        RENDER_SCHALTER.put("accelrender", "Beschleunigter renderer (AcceleratedRendering).");
        RENDER_SCHALTER.put("molang", "Molang-ausdruecke cachen. Stehende animationen -> AUS.");
        RENDER_SCHALTER.put("keyframes", "Keyframe-auswertung optimieren. Falsche werte -> AUS.");
        RENDER_SCHALTER.put("park-reapply", "Geparkte replays neu anwenden.");
        RENDER_SCHALTER.put("perfhud", "Zeigt die render-zaehler oben links im HUD.");
    }

    public final UIButton allesSicher;
    public final UIButton allesAn;
    public final UIScrollView liste;

    /**
     * schalter keeps the toggles in display order for the bulk buttons, and namen maps each toggle
     * back to its feature name.
     */
    private final List<UIToggle> schalter = new ArrayList<>();
    private final Map<UIToggle, String> namen = new LinkedHashMap<>();

    public UIOptimizeOverlayPanel() {
        super(IKey.constant("Optimize"));

        // Alles sicher turns every listed toggle off, and Alles an turns every one on.
        this.allesSicher = new UIButton(IKey.constant("Alles sicher"), b -> this.alleSetzen(false));
        this.allesSicher.tooltip(IKey.constant(
                "Schaltet alle render-eingriffe ab. Kostet FPS, aber das bild stimmt.\n" +
                "Erster griff, wenn etwas flackert oder fehlt."));
        this.allesAn = new UIButton(IKey.constant("Alles an"), b -> this.alleSetzen(true));
        this.allesAn.tooltip(IKey.constant("Schaltet alle optimierungen an — der zustand, den der start-sweep herstellt."));
        this.liste = UI.scrollView(3, 4);

        for (Map.Entry<String, String> eintrag : RENDER_SCHALTER.entrySet()) {
            // Features missing from the register are skipped, so the list can be shorter than
            // RENDER_SCHALTER.
            IFeatureDebugger feature = sucheFeature(eintrag.getKey());
            if (feature == null) {
                continue;
            }
            UIToggle toggle = new UIToggle(IKey.constant(eintrag.getKey()),
                    (t) -> this.schalte(eintrag.getKey(), t.getValue()));
            // Starts from the feature's live state rather than a stored config value.
            toggle.setValue(sicherAktiv(feature));
            toggle.h(16);
            toggle.tooltip(IKey.constant(eintrag.getValue()));
            this.schalter.add(toggle);
            this.namen.put(toggle, eintrag.getKey());
            this.liste.add(toggle);
        }

        // The two buttons split the top row in half side by side; the scroll list fills the space
        // below from 28 px down, with 6 px left free on the left, right and bottom.
        this.allesSicher.relative(this.content).x(6).y(6).w(0.5F, -9).h(16);
        this.allesAn.relative(this.content).x(0.5F, 3).y(6).w(0.5F, -9).h(16);
        this.liste.relative(this.content).x(6).y(28).w(1.0F, -12).h(1.0F, -34);

        this.content.add(this.allesSicher, this.allesAn, this.liste);
    }

    private static IFeatureDebugger sucheFeature(String name) {
        // Linear scan by exact name that returns the first match, or null when none matches.
        for (IFeatureDebugger f : Messregister.HALTER.aktiv.alle()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    private void schalte(String name, boolean an) {
        // Looked up again on each change rather than kept from construction.
        IFeatureDebugger feature = sucheFeature(name);
        if (feature != null) {
            try {
                feature.setEnabled(an);
            } catch (Throwable x) {}
        }
        // Recorded even when no feature is found, then written out straight away.
        BBSToolsConfig.merkeFeature(name, an);
        BBSToolsConfig.save();
    }

    private void alleSetzen(boolean an) {
        for (UIToggle toggle : this.schalter) {
            String name = this.namen.get(toggle);
            // Makes the shown toggle state match before the feature itself is changed.
            toggle.setValue(an);
            IFeatureDebugger feature = sucheFeature(name);
            if (feature != null) {
                try {
                    feature.setEnabled(an);
                } catch (Throwable x) {}
            }
            BBSToolsConfig.merkeFeature(name, an);
        }
        // Written once after the loop instead of once per toggle.
        BBSToolsConfig.save();
    }

    /**
     * Reads a feature's state for a toggle's starting value and treats any error as off.
     */
    private static boolean sicherAktiv(IFeatureDebugger f) {
        try {
            return f.isEnabled();
        } catch (Throwable x) {
            return false;
        }
    }
}
