package com.norraria.blendertransform;

import com.norraria.bbstools.client.campreview.UIClipPreviewLayer;
import com.norraria.bbstools.client.mixin.UIBaseMenuAccessor;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Haengt die Kamera-Vorschauebene in das Dashboard ein.
 */
public final class UiDashboardCamPreviewLogik {

    private UiDashboardCamPreviewLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/mount");

    /**
     * Each call adds a new UIClipPreviewLayer, so calling it twice mounts two layers. Failures are
     * only logged and never reach the caller.
     */
    public static void wireCamPreviewOverlay(UIDashboard self) {
        try {
            // Bevorzugt an {@code main} anhaengen; ist es null, an das Root-Element.
            UIElement attachTarget = self.main;
            if (attachTarget == null) {
                // The root is read through the UIBaseMenuAccessor cast and is only used when main
                // is null.
                attachTarget = ((UIBaseMenuAccessor) self).bbstools$getRoot();
            }
            if (attachTarget == null) {
                LOG.error("UIDashboard main + root both null — alt-camera preview layer NOT mounted");
                return;
            }

            attachTarget.add(new UIClipPreviewLayer());

            // The log names the target by comparing it with self.main by identity.
            LOG.info("Alt-camera preview layer mounted to UIDashboard.{} (Phase 15 v7.2)",
                attachTarget == self.main ? "main" : "root");
        } catch (Throwable t) {
            // Catches Throwable, so even errors thrown by the layer constructor do not break
            // dashboard setup.
            LOG.error("Alt-camera preview layer mount FAILED: " + t, t);
        }
    }
}
