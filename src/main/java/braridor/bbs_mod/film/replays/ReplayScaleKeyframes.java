/*
 * Keeps, per entity, which scale keyframes were last applied and at what tick, so that rendering
 * code can later read a smooth body scale for that entity. apply() must run first: it stores or
 * clears the entity's entry in a shared static map. sample() and applyScale() then read that entry
 * and interpolate each axis channel at tick plus partial tick. When no entry exists, they fall
 * back to unit scale or leave the matrix as it is.
 */
package braridor.bbs_mod.film.replays;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keyframes the body scale of a replay. */
public final class ReplayScaleKeyframes extends ReplayKeyframes
{
    /**
     * Weak keys let an entity that is no longer referenced elsewhere drop out of the map. The
     * synchronized wrapper makes each get, put and remove a locked call.
     */
    private static final Map<IEntity, Sample> SAMPLES = Collections.synchronizedMap(new WeakHashMap<>());

    public final KeyframeChannel<Double> scaleX = new KeyframeChannel<>("scale_x", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> scaleY = new KeyframeChannel<>("scale_y", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> scaleZ = new KeyframeChannel<>("scale_z", KeyframeFactories.DOUBLE);

    public ReplayScaleKeyframes(String id)
    {
        super(id);

        this.add(this.scaleX);
        this.add(this.scaleY);
        this.add(this.scaleZ);
    }

    @Override
    public void apply(int tick, IEntity entity, List<String> groups)
    {
        super.apply(tick, entity, groups);

        // With all three channels empty the entry is removed, so readers see unit scale. Otherwise
        // a new Sample replaces the old one and moves the tick forward.
        if (this.scaleX.isEmpty() && this.scaleY.isEmpty() && this.scaleZ.isEmpty()) SAMPLES.remove(entity);
        else SAMPLES.put(entity, new Sample(this, tick));
    }

    /** Samples the most recently applied scale, or 1 on every axis when none was applied. */
    public static Vector3f sample(IEntity entity, float partialTick, Vector3f target)
    {
        Sample sample = SAMPLES.get(entity);

        // For example, a sample stored at tick 10, read with partialTick 0.5, is interpolated at
        // 10.5 on each axis.
        return sample == null ? target.set(1F) : target.set(sample.x(partialTick), sample.y(partialTick), sample.z(partialTick));
    }

    /** Applies the sampled body scale to a model matrix. */
    public static Matrix4f applyScale(Matrix4f matrix, IEntity entity, float partialTick)
    {
        Sample sample = SAMPLES.get(entity);

        // With no entry the matrix is returned untouched, which is the same as a scale of 1.
        if (sample != null)
        {
            matrix.scale(sample.x(partialTick), sample.y(partialTick), sample.z(partialTick));
        }

        return matrix;
    }

    /**
     * Holds the keyframes object itself, not fixed numbers, so each read interpolates the channels
     * as they are at that moment.
     */
    private record Sample(ReplayScaleKeyframes frames, int tick)
    {
        float x(float partialTick)
        {
            return frames.scaleX.interpolate(this.tick + partialTick, 1D).floatValue();
        }

        float y(float partialTick)
        {
            return frames.scaleY.interpolate(this.tick + partialTick, 1D).floatValue();
        }

        float z(float partialTick)
        {
            return frames.scaleZ.interpolate(this.tick + partialTick, 1D).floatValue();
        }
    }
}
