/*
 * Editor panel for a world snapshot clip, which holds a block region, a snapshot file name and
 * three flags. registerUI creates the widgets, registerPanels groups them into region and file
 * sections, and fillData loads the clip's stored values into them. The last two use fields set by
 * registerUI, so it must run before them. Each widget's callback writes its new value back into
 * the matching clip value through editor.editMultiple.
 */
package com.norraria.bbstools.client.clip;

import com.norraria.bbstools.clips.WorldSnapshotClip;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.actions.UIActionClip;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.utils.UI;

public class UIWorldSnapshotClip extends UIActionClip<WorldSnapshotClip>
{
    private UITrackpad minX;
    private UITrackpad minY;
    private UITrackpad minZ;
    private UITrackpad maxX;
    private UITrackpad maxY;
    private UITrackpad maxZ;
    private UITextbox file;
    private UIToggle capture;
    private UIToggle blockEntities;
    private UIToggle diffOnly;

    private static IKey key(String suffix)
    {
        // Keys sit under bbs.ui.actions.snapshot; for example, key("diff_only") gives
        // bbs.ui.actions.snapshot.diff_only.
        return BBSModClient.getL10n().getKey("bbs.ui.actions.snapshot." + suffix);
    }

    public UIWorldSnapshotClip(WorldSnapshotClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    /**
     * Same integer trackpad as in the block animation editor: the entered number is cut to an int,
     * so 12.7 is stored as 12.
     */
    private UITrackpad coordinate(ValueInt value)
    {
        UITrackpad trackpad = new UITrackpad((v) -> this.editor.editMultiple(value, (f) -> f.set(v.intValue())));
        trackpad.integer();

        return trackpad;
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
        // The textbox takes at most 256 characters and stores the raw text as typed, with no
        // trimming or checking of the file name.
        this.file = new UITextbox(256, (v) -> this.editor.editMultiple(this.clip.snapshotFile, (f) -> f.set(v)));
        // Each toggle stores its own on/off state into one boolean value: capture,
        // restoreBlockEntities or diffOnly.
        this.capture = new UIToggle(key("capture"), (v) -> this.editor.editMultiple(this.clip.capture, (f) -> f.set(v.getValue())));
        this.blockEntities = new UIToggle(key("block_entities"), (v) -> this.editor.editMultiple(this.clip.restoreBlockEntities, (f) -> f.set(v.getValue())));
        this.diffOnly = new UIToggle(key("diff_only"), (v) -> this.editor.editMultiple(this.clip.diffOnly, (f) -> f.set(v.getValue())));
        this.file.tooltip(key("file_hint"));
    }

    @Override
    protected void registerPanels()
    {
        super.registerPanels();

        this.panels.add(this.section(key("region_min"), UI.row(this.minX, this.minY, this.minZ)));
        this.panels.add(this.section(key("region_max"), UI.row(this.maxX, this.maxY, this.maxZ)));
        // The file section holds the textbox followed by all three toggles, in that order.
        this.panels.add(this.section(key("file"), this.file, this.capture, this.blockEntities, this.diffOnly));
    }

    @Override
    public void fillData()
    {
        super.fillData();

        this.minX.setValue(this.clip.minX.get().intValue());
        this.minY.setValue(this.clip.minY.get().intValue());
        this.minZ.setValue(this.clip.minZ.get().intValue());
        this.maxX.setValue(this.clip.maxX.get().intValue());
        this.maxY.setValue(this.clip.maxY.get().intValue());
        this.maxZ.setValue(this.clip.maxZ.get().intValue());
        this.file.setText(this.clip.snapshotFile.get());
        // Boolean values are unboxed here, so a null stored value would throw rather than show an
        // unchecked toggle.
        this.capture.setValue(this.clip.capture.get().booleanValue());
        this.blockEntities.setValue(this.clip.restoreBlockEntities.get().booleanValue());
        this.diffOnly.setValue(this.clip.diffOnly.get().booleanValue());
    }
}
