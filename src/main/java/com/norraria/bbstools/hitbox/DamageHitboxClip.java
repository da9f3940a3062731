/*
 * Samples a keyframed hitbox position, size and damage at the current clip time and publishes each
 * sample to FilmHitboxBridge.activeBoxes. The constructor registers all seven channels with the
 * clip, and applyClip reads them and appends one seven-value array per call.
 */
package com.norraria.bbstools.hitbox;

import braridor.bbs_mod.camera.clips.CameraClip;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;

/**
 * Clip im Film-Editor: positioniert & skaliert eine Hitbox ueber Keyframe-Kanaele
 * (3 Position + 3 Groesse + Schaden).
 */
public class DamageHitboxClip extends CameraClip
{
    public final KeyframeChannel<Double> posX = new KeyframeChannel<>("posX", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> posY = new KeyframeChannel<>("posY", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> posZ = new KeyframeChannel<>("posZ", KeyframeFactories.DOUBLE);

    public final KeyframeChannel<Double> sizeX = new KeyframeChannel<>("sizeX", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> sizeY = new KeyframeChannel<>("sizeY", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> sizeZ = new KeyframeChannel<>("sizeZ", KeyframeFactories.DOUBLE);
    public final KeyframeChannel<Double> damage = new KeyframeChannel<>("damage", KeyframeFactories.DOUBLE);

    public DamageHitboxClip()
    {
        this.add(this.posX);
        this.add(this.posY);
        this.add(this.posZ);
        this.add(this.sizeX);
        this.add(this.sizeY);
        this.add(this.sizeZ);
        this.add(this.damage);
    }

    @Override
    protected void applyClip(ClipContext context, Position position)
    {
        // Samples every channel at the relative tick plus context.transition, so all seven values
        // share one time.
        float tick = context.relativeTick + context.transition;

        double x = this.posX.interpolate(tick, 0D);
        double y = this.posY.interpolate(tick, 0D);
        double z = this.posZ.interpolate(tick, 0D);

        // The second argument is the fallback value: size falls back to 1 per axis, damage to 4,
        // and position above to 0.
        double sx = this.sizeX.interpolate(tick, 1D);
        double sy = this.sizeY.interpolate(tick, 1D);
        double sz = this.sizeZ.interpolate(tick, 1D);
        double dmg = this.damage.interpolate(tick, 4D);

        // Each apply appends a new array, so the element order must stay x, y, z, sx, sy, sz,
        // damage to match the bridge's documented layout.
        FilmHitboxBridge.activeBoxes.add(new double[]{ x, y, z, sx, sy, sz, dmg });
    }

    @Override
    protected Clip create()
    {
        // Returns a new instance whose constructor registers its own seven channels.
        return new DamageHitboxClip();
    }
}
