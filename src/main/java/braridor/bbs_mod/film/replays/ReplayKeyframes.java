/*
 * Holds a replay's motion as seven double keyframe channels (position x, y, z and yaw, pitch, head
 * yaw, body yaw) and writes their values at a tick onto an entity. getChannels hands out the
 * channels in the order they were added, which Recorder.applyTo relies on to pair recorded and
 * target channels by index. apply reads each channel through value, which falls back to the
 * entity's current value, so channels that are unkeyed or skipped leave the entity as it is.
 */
package braridor.bbs_mod.film.replays;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;

/**
 * Bewegung eines Replays: Position und Drehungen der Entitaet als Keyframe-Kanaele.
 */
public class ReplayKeyframes extends ValueGroup
{
    public final KeyframeChannel<Double> x = new KeyframeChannel<>("x", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> y = new KeyframeChannel<>("y", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> z = new KeyframeChannel<>("z", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> yaw = new KeyframeChannel<>("yaw", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> pitch = new KeyframeChannel<>("pitch", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> headYaw = new KeyframeChannel<>("head_yaw", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> bodyYaw = new KeyframeChannel<>("body_yaw", KeyframeFactories.DOUBLE);

    public ReplayKeyframes(String id)
    {
        super(id);

        // The order of these adds fixes the order getChannels returns, so two groups pair up
        // channel to channel by position.
        this.add(this.x);
        this.add(this.y);
        this.add(this.z);
        this.add(this.yaw);
        this.add(this.pitch);
        this.add(this.headYaw);
        this.add(this.bodyYaw);
    }

    /**
     * Alle Keyframe-Kanaele dieser Gruppe in ihrer Reihenfolge.
     */
    public List<KeyframeChannel<?>> getChannels()
    {
        List<KeyframeChannel<?>> channels = new ArrayList<>();

        for (BaseValue value : this.getAll())
        {
            if (value instanceof KeyframeChannel<?> channel)
            {
                channels.add(channel);
            }
        }

        return channels;
    }

    public void apply(int tick, IEntity entity)
    {
        this.apply(tick, entity, null);
    }

    /**
     * Setzt Position und Drehungen der Entitaet auf die Werte am Tick. Kanaele ohne Keyframes und
     * Kanaele, deren Kennung in {@code groups} steht (z. B. gerade live aufgezeichnete), bleiben
     * unberuehrt.
     */
    public void apply(int tick, IEntity entity, List<String> groups)
    {
        if (entity == null)
        {
            return;
        }

        // All three axes are read before setPosition, and each defaults to the entity's current
        // coordinate; with only y keyed to 64, for example, the entity moves to (its x, 64, its
        // z).
        double x = this.value(this.x, tick, groups, entity.getX());
        double y = this.value(this.y, tick, groups, entity.getY());
        double z = this.value(this.z, tick, groups, entity.getZ());

        entity.setPosition(x, y, z);
        entity.setYaw((float) this.value(this.yaw, tick, groups, entity.getYaw()));
        entity.setPitch((float) this.value(this.pitch, tick, groups, entity.getPitch()));
        entity.setHeadYaw((float) this.value(this.headYaw, tick, groups, entity.getHeadYaw()));
        entity.setBodyYaw((float) this.value(this.bodyYaw, tick, groups, entity.getBodyYaw()));
    }

    private double value(KeyframeChannel<Double> channel, int tick, List<String> groups, double current)
    {
        // A null groups list skips no channel; the id compared is the channel's own id, such as
        // head_yaw.
        if (channel.isEmpty() || (groups != null && groups.contains(channel.getId())))
        {
            return current;
        }

        return channel.interpolate(tick, current);
    }
}
