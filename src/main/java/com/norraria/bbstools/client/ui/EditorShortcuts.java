/*
 * Registers /bbsdebug, whose subcommands report on the editor UI or open its overlays from chat.
 * The handlers read the current menu through UIScreen.getCurrentMenu and the static undo-stack and
 * transparency state, and reply with feedback lines. The subcommands that open an overlay go
 * through open, which refuses with an error and result 0 when no menu is shown. The int each
 * handler returns is the command's result.
 */
package com.norraria.bbstools.client.ui;

import com.norraria.bbstools.client.ui.replays.UIBBSReplayDock;
import com.norraria.bbstools.client.ui.settings.UIBBSToolsSettingsOverlay;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoEntry;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;

import java.util.List;

import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * /bbsdebug: the UI overhaul's state and its overlays from chat. ui-info, transparency (toggles it
 * like Ctrl+Alt+T), overlays (the open overlay panels), undo-history (lists the steps and opens the
 * undo overlay), replay-dock and settings (open those overlays). The overlays need an editor menu
 * on screen.
 */
public final class EditorShortcuts
{
    private EditorShortcuts()
    {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
        {
            dispatcher.register(ClientCommands.literal("bbsdebug")
                .then(ClientCommands.literal("ui-info").executes((c) -> uiInfo(c.getSource())))
                .then(ClientCommands.literal("transparency").executes((c) ->
                {
                    // Toggles first, so the message below shows the value after the change.
                    BBSToolsTransparency.toggle();
                    c.getSource().sendFeedback(Component.literal("[bbsdebug] panel background alpha " + percent()));

                    return 1;
                }))
                .then(ClientCommands.literal("overlays").executes((c) -> overlays(c.getSource())))
                .then(ClientCommands.literal("undo-history").executes((c) -> undoHistory(c.getSource())))
                .then(ClientCommands.literal("replay-dock").executes((c) -> open(c.getSource(), UIBBSReplayDock::open)))
                .then(ClientCommands.literal("settings").executes((c) -> open(c.getSource(), UIBBSToolsSettingsOverlay::open))));
        });
    }

    private static String percent()
    {
        // The alpha is multiplied by 100 and rounded, e.g. 0.856 becomes "86%".
        return Math.round(BBSToolsTransparency.PANEL_BG_ALPHA * 100) + "%";
    }

    private static int uiInfo(FabricClientCommandSource source)
    {
        UIBaseMenu menu = UIScreen.getCurrentMenu();

        // Counts only children of type UIOverlay in the menu's overlay layer; without a menu it
        // prints "none" and 0.
        source.sendFeedback(Component.literal("[bbsdebug] menu: " + (menu == null ? "none" : menu.getClass().getSimpleName())
            + ", overlays: " + (menu == null ? 0 : menu.overlay.getChildren(UIOverlay.class).size())));
        source.sendFeedback(Component.literal("[bbsdebug] transparency " + percent()
            + ", undo " + BBSToolsUndoStack.size() + ", redo " + BBSToolsUndoStack.redoSize()));

        return 1;
    }

    private static int overlays(FabricClientCommandSource source)
    {
        UIBaseMenu menu = UIScreen.getCurrentMenu();
        // An empty list when no menu is shown lets the count and loop below run unchanged.
        List<UIOverlay> overlays = menu == null ? List.of() : menu.overlay.getChildren(UIOverlay.class);

        source.sendFeedback(Component.literal("[bbsdebug] " + overlays.size() + " overlay(s) open"));

        for (UIOverlay overlay : overlays)
        {
            UIOverlayPanel panel = overlay.getPanel();

            // An overlay without a panel is listed as "?".
            source.sendFeedback(Component.literal("  " + (panel == null ? "?" : panel.getClass().getSimpleName())));
        }

        // The result is the number of open overlays, so 0 when none are open.
        return overlays.size();
    }

    private static int undoHistory(FabricClientCommandSource source)
    {
        // The labels are printed in the snapshot's order.
        List<BBSToolsUndoEntry> entries = BBSToolsUndoStack.snapshot();

        source.sendFeedback(Component.literal("[bbsdebug] undo history: " + entries.size() + " step(s), redo " + BBSToolsUndoStack.redoSize()));

        for (BBSToolsUndoEntry entry : entries)
        {
            source.sendFeedback(Component.literal("  " + entry.label));
        }

        // The history is printed even without a menu; only opening the overlay depends on open's
        // check, which then makes the result 0.
        return open(source, UIBBSToolsUndoOverlay::open);
    }

    private static int open(FabricClientCommandSource source, Runnable opener)
    {
        // This only checks that some menu is on screen, not which one.
        if (UIScreen.getCurrentMenu() == null)
        {
            source.sendError(Component.literal("[bbsdebug] open the BBS dashboard first"));

            return 0;
        }

        opener.run();

        return 1;
    }
}
