/*
 * Holds the selected keyframes of one sheet as indices into its channel's keyframe list. The
 * indices sit in a sorted set, so getSelected returns them in list order. Indices are checked
 * against the list when added and again when read, because the channel can shrink or reorder.
 * After a reorder the caller captures the keyframes with getSelected and restores them with
 * setSelected, which looks each one up again with indexOf.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * The selected keyframes of one channel, by index in the channel's list.
 */
public class KeyframeSelection
{
    private final UIKeyframeSheet sheet;
    private final TreeSet<Integer> indices = new TreeSet<>();

    public KeyframeSelection(UIKeyframeSheet sheet)
    {
        this.sheet = sheet;
    }

    public void add(int index)
    {
        // Out-of-range indices are dropped without notice, including the -1 that indexOf gives for
        // a keyframe not in the channel; a duplicate collapses in the set.
        if (this.sheet.channel != null && index >= 0 && index < this.sheet.channel.getKeyframes().size())
        {
            this.indices.add(index);
        }
    }

    /** Selects the keyframe if it belongs to this sheet's channel. */
    public void add(Keyframe keyframe)
    {
        if (keyframe != null && this.sheet.channel != null)
        {
            this.add(this.sheet.channel.getKeyframes().indexOf(keyframe));
        }
    }

    public boolean has(int index)
    {
        return this.indices.contains(index);
    }

    public boolean has(Keyframe keyframe)
    {
        // A keyframe that is not in the channel maps to -1, which is never stored, so the answer
        // is false.
        return this.sheet.channel != null && this.has(this.sheet.channel.getKeyframes().indexOf(keyframe));
    }

    public boolean isEmpty()
    {
        return this.indices.isEmpty();
    }

    public void clear()
    {
        this.indices.clear();
    }

    /** The selected keyframes in tick order. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Keyframe> getSelected()
    {
        KeyframeChannel channel = this.sheet.channel;
        List<Keyframe> list = new ArrayList<>();

        if (channel == null)
        {
            return list;
        }

        List<Keyframe> keyframes = channel.getKeyframes();

        for (int index : this.indices)
        {
            // Skips indices left past the end after keyframes were removed from the channel.
            if (index < keyframes.size())
            {
                list.add(keyframes.get(index));
            }
        }

        return list;
    }

    /** Selects exactly these keyframes (after the channel's order changed). */
    public void setSelected(List<Keyframe> keyframes)
    {
        // Clearing first means any keyframe no longer in the channel simply ends up unselected.
        this.indices.clear();

        for (Keyframe keyframe : keyframes)
        {
            this.add(keyframe);
        }
    }
}
