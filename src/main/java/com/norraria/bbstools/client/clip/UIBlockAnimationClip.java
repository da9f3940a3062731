/*
 * Editor panel for a block animation clip. registerUI builds trackpads for the region's min and
 * max corners, a three-axis offset and the duration. registerPanels lays them out in labelled
 * sections, and fillData copies the clip's current values into them. registerPanels and fillData
 * read the fields that registerUI assigns, so registerUI has to run first or they would meet null
 * trackpads. Every edit goes through editor.editMultiple rather than being written straight to the
 * clip.
 */
package com.norraria.bbstools.client.clip;

import com.norraria.bbstools.clip.BlockAnimationActionClip;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.actions.UIActionClip;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.utils.UI;

public class UIBlockAnimationClip extends UIActionClip<BlockAnimationActionClip>
{
    private UITrackpad minX;
    private UITrackpad minY;
    private UITrackpad minZ;
    private UITrackpad maxX;
    private UITrackpad maxY;
    private UITrackpad maxZ;
    private UITrackpad offsetX;
    private UITrackpad offsetY;
    private UITrackpad offsetZ;
    private UITrackpad seconds;

    /**
     * Builds a localization key under bbs.ui.actions.block_animation; for example, key("min")
     * gives bbs.ui.actions.block_animation.min.
     */
    private static IKey key(String suffix)
    {
        return BBSModClient.getL10n().getKey("bbs.ui.actions.block_animation." + suffix);
    }

    public UIBlockAnimationClip(BlockAnimationActionClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    /**
     * Makes an integer trackpad for a block coordinate. The entered number is cut by intValue
     * before it is stored, so 4.9 would become 4.
     */
    private UITrackpad coordinate(ValueInt value)
    {
        UITrackpad trackpad = new UITrackpad((v) -> this.editor.editMultiple(value, (f) -> f.set(v.intValue())));
        trackpad.integer();

        return trackpad;
    }

    private UITrackpad number(ValueFloat value)
    {
        // Float counterpart of coordinate, used for the offsets and the duration, with no integer
        // mode.
        return new UITrackpad((v) -> this.editor.editMultiple(value, (f) -> f.set(v.floatValue())));
    }

    @Override
    protected void registerUI()
    {
        super.registerUI();

        this.minX = this.coordinate(this.clip.minX);
        this.minY = this.coordinate(this.clip.minY);
        this.minZ = this.coordinate(this.clip.minZ);
        this.maxX = this.coordinate(this.clip.maxX);
        this.maxY = this.coordinate(this.clip.maxY);
        this.maxZ = this.coordinate(this.clip.maxZ);
        this.offsetX = this.number(this.clip.offsetX);
        this.offsetY = this.number(this.clip.offsetY);
        this.offsetZ = this.number(this.clip.offsetZ);
        this.seconds = this.number(this.clip.animDuration);
        // Holds the duration between 0.1 and 30 seconds in the editor.
        this.seconds.limit(0.1, 30D);
    }

    @Override
    protected void registerPanels()
    {
        super.registerPanels();

        this.panels.add(this.section(key("min"), UI.row(this.minX, this.minY, this.minZ)));
        this.panels.add(this.section(key("max"), UI.row(this.maxX, this.maxY, this.maxZ)));
        this.panels.add(this.section(key("offset"), UI.row(this.offsetX, this.offsetY, this.offsetZ)));
        this.panels.add(this.section(key("seconds"), this.seconds));
    }

    @Override
    public void fillData()
    {
        super.fillData();

        // Integer values are passed as ints and float values as floats, so each widget shows
        // exactly what the clip currently stores.
        this.minX.setValue(this.clip.minX.get().intValue());
        this.minY.setValue(this.clip.minY.get().intValue());
        this.minZ.setValue(this.clip.minZ.get().intValue());
        this.maxX.setValue(this.clip.maxX.get().intValue());
        this.maxY.setValue(this.clip.maxY.get().intValue());
        this.maxZ.setValue(this.clip.maxZ.get().intValue());
        this.offsetX.setValue(this.clip.offsetX.get().floatValue());
        this.offsetY.setValue(this.clip.offsetY.get().floatValue());
        this.offsetZ.setValue(this.clip.offsetZ.get().floatValue());
        this.seconds.setValue(this.clip.animDuration.get().floatValue());
    }
}
