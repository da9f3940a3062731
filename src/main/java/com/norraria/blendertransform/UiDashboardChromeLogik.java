/*
 * Stacks a 20 px header at the top of the dashboard's main element and, at the bottom, a 22 px
 * page navigator above a 16 px status bar, then re-anchors the dashboard's "panels" field, read
 * through MixinBruecke, into the band left between them. Choosing a navigator page calls
 * seiteZeigen, which switches to a matching dashboard panel. Any exception during injection is
 * logged and ends the method.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.ui.chrome.BBSToolsBrandHeader;
import com.norraria.bbstools.client.ui.chrome.BBSToolsPageNavigator;
import com.norraria.bbstools.client.ui.chrome.BBSToolsStatusBar;

import java.util.List;
import java.util.Locale;

import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanels;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fuegt Kopfleiste, Seitennavigator und Statusleiste in das Dashboard ein.
 */
public final class UiDashboardChromeLogik {

    private UiDashboardChromeLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/dashboard-chrome");

    public static void injectChrome(Object self, UIElement main) {
        try {
            // Oben: Markenleiste, 20 px hoch.
            BBSToolsBrandHeader header = new BBSToolsBrandHeader();
            header.relative(main).x(0).y(0).w(1f).h(20);

            // Unten: Seitennavigator, 22 px hoch, direkt ueber der Statusleiste.
            BBSToolsPageNavigator navigator = new BBSToolsPageNavigator();
            // Anchored 38 px above the bottom, so the 22 px navigator ends exactly where the 16 px
            // status bar begins.
            navigator.relative(main).x(0).y(1f, -38).w(1f).h(22);
            navigator
                .addPage("films",     "Films",     0xFF4D9CFF)
                .addPage("models",    "Models",    0xFF4D9CFF)
                .addPage("replays",   "Replays",   0xFF4EC1FF)
                .addPage("particles", "Particles", 0xFF4D9CFF)
                .addPage("audio",     "Audio",     0xFFFF6644)
                .addPage("texture",   "Texture",   0xFFD06FE0)
                .addPage("scene",    "Scene",    0xFF6FCB6F)
                .setActive("films")
                .onSelect(id -> seiteZeigen(self, id));

            // Statusleiste ganz unten, 16 px hoch.
            BBSToolsStatusBar status = new BBSToolsStatusBar();
            status.relative(main).x(0).y(1f, -16).w(1f).h(16);

            // Die Dashboard-Panels zwischen Kopf- und Fussbereich einpassen.
            int topReserved = 20;
            // 38 is the navigator's 22 plus the status bar's 16; with a main height of 300 the
            // panels start at y 20 and get 242 px.
            int bottomReserved = 38;

            Object panelsObj = MixinBruecke.feldLesen(self, "panels");
            if (panelsObj instanceof UIDashboardPanels panels) {
                panels.resetFlex().relative(main)
                    .x(0).y(topReserved).w(1f).h(1f, -(topReserved + bottomReserved));
            }

            main.add(header, navigator, status);

            LOG.info("Dashboard chrome injected — header {} px / navigator {} px / status {} px",
                20, 22, 16);
        } catch (Throwable t) {
            LOG.warn("Failed to inject dashboard chrome — falling back to vanilla BBS layout", t);
        }
    }

    /**
     * Zeigt das erste Dashboard-Panel, dessen Name mit der Seiten-Id beginnt ("films" - "Films",
     * "audio" - "Audio editor"); ohne passendes Panel bleibt das aktuelle.
     */
    private static void seiteZeigen(Object self, String id) {
        // The panels field is read again on every selection instead of being captured at
        // injection; if it is not a UIDashboardPanels, nothing changes.
        if (MixinBruecke.feldLesen(self, "panels") instanceof UIDashboardPanels panels) {
            List<String> namen = panels.getNames();

            for (int i = 0; i < namen.size(); i++) {
                // Locale.ROOT keeps the lowercasing independent of the user's locale; the index i
                // is used for both the names list and the panels list, so the two must stay in the
                // same order.
                if (namen.get(i).toLowerCase(Locale.ROOT).startsWith(id)) {
                    panels.setPanel(panels.panels.get(i));
                    return;
                }
            }
        }
    }
}
