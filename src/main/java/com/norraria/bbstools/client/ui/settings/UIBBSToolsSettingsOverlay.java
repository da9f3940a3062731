/*
 * Builds a resizable settings overlay with two sections. The editor-transparency section has a
 * slider and a reset button that write through BBSToolsTransparency. The overlays section has
 * buttons that close this panel and open other overlays. The static open, getOpened and isOpened
 * helpers go through BBSToolsOverlayHelper, and isOpened is true whenever getOpened finds an
 * instance. The slider writes the shared PANEL_BG_ALPHA on change, and render pulls that value
 * back each frame, so changes made elsewhere, such as the keyboard toggle or an undo, show up in
 * the slider while the panel is open.
 */
package com.norraria.bbstools.client.ui.settings;

import com.norraria.bbstools.client.ui.overlay.BBSToolsOverlayHelper;
import com.norraria.bbstools.client.ui.replays.UIBBSReplayDock;
import com.norraria.bbstools.client.ui.theme.BBSToolsButton;
import com.norraria.bbstools.client.ui.theme.BBSToolsSection;
import com.norraria.bbstools.client.ui.theme.BBSToolsSlider;
import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

public class UIBBSToolsSettingsOverlay extends UIOverlayPanel {
    public static void open() {
        BBSToolsOverlayHelper.open(new UIBBSToolsSettingsOverlay(), 320, 0.5F);
    }

    public static UIBBSToolsSettingsOverlay getOpened() {
        return BBSToolsOverlayHelper.getOpened(UIBBSToolsSettingsOverlay.class);
    }

    public static boolean isOpened() {
        return getOpened() != null;
    }

    public final BBSToolsSection transparencySection;
    public final BBSToolsSlider transparencySlider;
    public final BBSToolsButton resetTransparencyBtn;
    public final BBSToolsButton openKeybindsBtn;
    public final BBSToolsButton openUndoBtn;
    public final BBSToolsButton openReplayDockBtn;

    public UIBBSToolsSettingsOverlay() {
        super(IKey.constant("BBSTools Settings"));
        this.resizable();

        this.transparencySection = new BBSToolsSection("EDITOR TRANSPARENCY");
        this.transparencySection.accent = BBSToolsTheme.ACCENT_PRIMARY;
        // Positions are relative to content, with a 6 px inset on each side (w(1F, -12) is full
        // width minus 12) and a height of 74 px, which holds the header, the slider at y 20 and
        // the button at y 44 (ending at 62).
        this.transparencySection.relative(this.content).x(6).y(4).w(1F, -12).h(74);

        // The slider starts at the current shared alpha. Each pointer change calls set, which
        // clamps, records an undo entry and saves, so one drag can add several undo entries.
        this.transparencySlider = new BBSToolsSlider()
            .range(0F, 1F)
            .initial(BBSToolsTransparency.PANEL_BG_ALPHA)
            .accent(BBSToolsTheme.ACCENT_PRIMARY)
            .onChange(BBSToolsTransparency::set);
        this.transparencySlider.relative(this.transparencySection).x(6).y(20).w(1F, -12).h(18);

        this.resetTransparencyBtn = new BBSToolsButton("Reset to 100%")
            .onClick(() -> {
                // Writes the shared alpha first, then moves the slider with setValue, which does
                // not fire onChange, so the reset records a single undo entry rather than two.
                BBSToolsTransparency.set(1.0F);
                this.transparencySlider.setValue(1.0F);
            });
        this.resetTransparencyBtn.relative(this.transparencySection).x(6).y(44).w(110).h(18);

        this.transparencySection.add(this.transparencySlider, this.resetTransparencyBtn);

        BBSToolsSection shortcuts = new BBSToolsSection("OVERLAYS");
        shortcuts.accent = BBSToolsTheme.ACCENT_CAMERA;
        // Starts at y 86, which is below the transparency section (4 + 74 = 78) plus an 8 px gap.
        // The three 18 px buttons at y 18, 40 and 62 end at 80, inside the 96 px height.
        shortcuts.relative(this.content).x(6).y(86).w(1F, -12).h(96);

        // Closes this panel first and then opens the undo overlay in its place.
        this.openUndoBtn = new BBSToolsButton("Undo History  (Ctrl+H)")
            .onClick(() -> { this.close(); UIBBSToolsUndoOverlay.open(); });
        this.openUndoBtn.relative(shortcuts).x(6).y(18).w(1F, -12).h(18);

        this.openReplayDockBtn = new BBSToolsButton("Replay Dock  (Ctrl+Shift+R)")
            .onClick(() -> { this.close(); UIBBSReplayDock.open(); });
        this.openReplayDockBtn.relative(shortcuts).x(6).y(40).w(1F, -12).h(18);

        this.openKeybindsBtn = new BBSToolsButton("Keybind Editor  (Shift+F9)")
            .onClick(() -> {
                this.close();
            });
        this.openKeybindsBtn.relative(shortcuts).x(6).y(62).w(1F, -12).h(18);
        this.openKeybindsBtn.enabled(false);

        shortcuts.add(this.openUndoBtn, this.openReplayDockBtn, this.openKeybindsBtn);
        this.content.add(this.transparencySection, shortcuts);

        // These limits apply when the user resizes the panel; the minimum width equals the 320
        // passed at open.
        this.minW(320).maxW(480);
        this.minH(220).maxH(360);
    }

    @Override
    public void render(UIContext context) {
        // Resyncs the slider when the shared alpha differs from it by more than 0.005, for example
        // after Ctrl+Alt+T moves the alpha from 1.0 to 0.5. setValue does not fire the callback,
        // so this sync never records an undo entry or writes to disk.
        if (Math.abs(this.transparencySlider.getValue() - BBSToolsTransparency.PANEL_BG_ALPHA) > 0.005f) {
            this.transparencySlider.setValue(BBSToolsTransparency.PANEL_BG_ALPHA);
        }
        super.render(context);
    }
}
