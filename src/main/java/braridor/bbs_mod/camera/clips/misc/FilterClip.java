/*
 * Turns a clip's color filters into shader passes on each tick and keeps them in the clip context
 * so a renderer can read them later. applyClip scales each filter's strength by the clip's own
 * strength and its envelope. It drops filters that would have no effect and stores the resulting
 * list under this clip in a shared map, and getFilters then joins the lists of all clips. When the
 * clip is shifted or split, the keyframe tracks of the filters and of strength move with it.
 */
package braridor.bbs_mod.camera.clips.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.camera.clips.CameraClip;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.film.filters.ColorFilter;
import braridor.bbs_mod.film.filters.ColorFilters;
import braridor.bbs_mod.settings.values.base.BaseKeyframeFactoryValue;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;
import braridor.bbs_mod.utils.keyframes.AnimationEvaluator;

public class FilterClip extends CameraClip
{
    public final ValueFloat strength = new ValueFloat("strength", 1F);
    public final ColorFilters filters = new ColorFilters("filters");

    /**
     * The map lives in the context's clip data under "filter_data" and uses LinkedHashMap::new as
     * its factory. getFilters therefore yields clips in the order they first stored passes, and a
     * later put for the same clip keeps its place.
     */
    private static Map<FilterClip, List<FilterPass>> getPasses(ClipContext context)
    {
        return context.clipData.get("filter_data", LinkedHashMap::new);
    }

    public static List<FilterPass> getFilters(ClipContext context)
    {
        List<FilterPass> filters = new ArrayList<>();

        for (List<FilterPass> passes : getPasses(context).values())
        {
            filters.addAll(passes);
        }

        return filters;
    }

    public FilterClip()
    {
        this.add(this.strength);
        this.add(this.filters);
    }

    @Override
    public void shiftLeft(int tick)
    {
        // The offset is the clip's current tick minus the given one. For example, a clip at tick
        // 40 shifted to 30 moves its keyframes by 10.
        this.shiftTracks(this.tick.get() - tick);
    }

    @Override
    protected void breakDownClip(Clip original, int offset)
    {
        super.breakDownClip(original, offset);
        // Tracks move back by the split offset, so an offset of 20 moves every key 20 ticks
        // earlier.
        this.shiftTracks(-offset);
    }

    private void shiftTracks(int offset)
    {
        List<BaseKeyframeFactoryValue<?>> properties = AnimationEvaluator.collectTracked(this.filters);

        // Strength joins the filter tracks from collectTracked only when it has a track of its
        // own.
        if (this.strength.hasTrack())
        {
            properties.add(this.strength);
        }

        for (BaseKeyframeFactoryValue<?> property : properties)
        {
            property.getTrack().moveX(offset);
        }
    }

    @Override
    protected void applyClip(ClipContext context, Position position)
    {
        List<FilterPass> passes = new ArrayList<>();
        // Example: a clip strength of 0.5 with an envelope factor of 1 and a filter strength of 2
        // gives a pass strength of 1.
        float factor = this.strength.get() * this.envelope.factorEnabled(this.duration.get(), context.relativeTick + context.transition);

        for (ColorFilter filter : this.filters.getList())
        {
            float strength = factor * filter.getStrength();

            // Disabled or neutral filters are skipped, and so is any zero, NaN or infinite
            // product, so only passes with a usable strength reach the shader.
            if (filter.isActive() && Float.isFinite(strength) && strength != 0F)
            {
                passes.add(new FilterPass(
                    filter.getType().shaderId,
                    filter.getParameter(0),
                    filter.getParameter(1),
                    filter.getParameter(2),
                    strength
                ));
            }
        }

        // Replaces this clip's previous list, and an empty list is still stored.
        getPasses(context).put(this, passes);
    }

    @Override
    protected Clip create()
    {
        return new FilterClip();
    }

    /**
     * type holds the filter type's shaderId and first to third are parameters 0 to 2, which read 0
     * where the type has fewer. strength is the combined factor.
     */
    public static record FilterPass(int type, float first, float second, float third, float strength)
    {}
}
