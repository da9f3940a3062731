/*
 * Editor panel for the ragdoll proxy action clip. It adds no input widgets: after the base clip
 * panels it appends only a grey heading and a run of grey description labels.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelRagdollProxyActionClip;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.actions.UIActionClip;
import braridor.bbs_mod.ui.utils.UI;

public class UIModelRagdollProxyClip extends UIActionClip<ModelRagdollProxyActionClip>
{
    public UIModelRagdollProxyClip(ModelRagdollProxyActionClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    @Override
    protected void registerPanels()
    {
        super.registerPanels();

        // The 16 top margin matches the section headings of the fracture panel. The description is
        // split across single-line labels.
        this.panels.add(UI.label(IKey.constant("§7ENTITY-PROXY  RAGDOLL")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("§7Spawns invisible villager at the actor's")));
        this.panels.add(UI.label(IKey.constant("§7position + kills it. PhysicsMod ragdolls")));
        this.panels.add(UI.label(IKey.constant("§7it; we map ragdoll body transforms onto")));
        this.panels.add(UI.label(IKey.constant("§7the actor's BOBJ bones (head, body,")));
        this.panels.add(UI.label(IKey.constant("§7arm_left/right, leg_left/right).")));
        // Only this final note gets extra margin, and it adds §o for italics.
        this.panels.add(UI.label(IKey.constant("§7§oSingleplayer only.")).marginTop(8));
    }
}
