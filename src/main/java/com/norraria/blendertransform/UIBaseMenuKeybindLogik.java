/*
 * Registers the mod's editor shortcuts on a base menu. It creates a holder element whose key map
 * carries one callback per action: the keybind editor, undo history, replay dock, undo, redo,
 * settings and launch pad. It then attaches that holder to the menu's root through the mixin
 * accessor, so the shortcuts are handled by that menu.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.keybinds.BBSToolsKeys;
import com.norraria.bbstools.client.keybinds.UIKeybindEditor;
import com.norraria.bbstools.client.mixin.UIBaseMenuAccessor;
import com.norraria.bbstools.client.ui.launcher.UIBBSToolsLaunchPad;
import com.norraria.bbstools.client.ui.replays.UIBBSReplayDock;
import com.norraria.bbstools.client.ui.settings.UIBBSToolsSettingsOverlay;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;

import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;

public final class UIBaseMenuKeybindLogik {

    private UIBaseMenuKeybindLogik() {}

    public static void wireKeybindEditor(UIBaseMenu self) {
        BBSToolsKeys.touch();
        // The cast works only on a UIBaseMenu that carries the accessor mixin; otherwise it throws
        // ClassCastException.
        UIBaseMenuAccessor acc = (UIBaseMenuAccessor) self;
        UIElement holder = new UIElement();
        // Each press builds a new editor at offset 40,40 and shows it as an overlay in this menu's
        // context.
        holder.keys().register(BBSToolsKeys.KEYBIND_EDITOR_OPEN, () -> {
            UIKeybindEditor editor = new UIKeybindEditor();
            editor.setInitialOffset(40, 40);
            UIOverlay.addOverlay(self.context, editor);
        });
        holder.keys().register(BBSToolsKeys.UNDO_HISTORY_OPEN, () -> UIBBSToolsUndoOverlay.open());
        holder.keys().register(BBSToolsKeys.REPLAY_DOCK_OPEN, () -> UIBBSReplayDock.open());
        holder.keys().register(BBSToolsKeys.UNDO_STEP, () -> BBSToolsUndoStack.undo());
        holder.keys().register(BBSToolsKeys.REDO_STEP, () -> BBSToolsUndoStack.redo());
        holder.keys().register(BBSToolsKeys.SETTINGS_OPEN, () -> UIBBSToolsSettingsOverlay.open());
        holder.keys().register(BBSToolsKeys.LAUNCHPAD_OPEN, () -> UIBBSToolsLaunchPad.open());
        // Added only after every key is registered, so the holder joins the root with its full set
        // of shortcuts.
        acc.bbstools$getRoot().add(holder);
    }
}
