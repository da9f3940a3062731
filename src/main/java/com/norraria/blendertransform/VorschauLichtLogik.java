package com.norraria.blendertransform;

import com.norraria.bbstools.client.util.PreviewPassState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licht-Override der Vorschau.
 */
public final class VorschauLichtLogik {
    private VorschauLichtLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/light-override");

    private static boolean gemeldet;

    /**
     * {@code null}, solange die Vorschau-Passage nicht aktiv ist — der Welt-Licht-Pfad des Spiels arbeitet
     * dann unveraendert. {@code Integer} mit {@code 15728880} = MAX_LIGHT_COORDINATE (15 Block-/15 Himmellicht)
     * sonst.
     */
    public static Integer volleHelligkeit() {
        if (!PreviewPassState.PREVIEW_PASS_ACTIVE) return null;
        // The info line is written only on the first active call, not every frame.
        if (!gemeldet) {
            gemeldet = true;
            LOG.info("Light override ENGAGED — preview pass returning MAX_LIGHT_COORDINATE");
        }
        // 15728880 is (15 << 20) | (15 << 4), the packed full block and sky light.
        return 15728880;
    }
}
