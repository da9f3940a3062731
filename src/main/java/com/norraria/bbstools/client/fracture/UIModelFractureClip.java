/*
 * Editor panel for a model fracture action clip: it builds one input widget per clip setting,
 * sorts them under headed sections, and copies the clip's stored values back into the widgets.
 * Every widget callback writes straight into the matching property of the shared clip, so each
 * edit lands in the clip as soon as it is made, with no separate apply step. registerUI creates
 * the widgets, registerPanels places them and needs them to exist already, and fillData refreshes
 * them from the clip. Float settings cross with floatValue and integer settings with intValue in
 * both directions, so the panel and the clip hold values of the same shape.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.actions.UIActionClip;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.utils.UI;

/**
 * Widget fields are public handles. Each one is paired with a clip property of the same name, and
 * the pairing is kept by hand in registerUI and fillData.
 */
public class UIModelFractureClip extends UIActionClip<ModelFractureActionClip>
{
    /**
     * Its callback stores the raw text, so clearing the box stores an empty group name rather than
     * leaving the old one.
     */
    public UITextbox groupName;
    /**
     * The button's label doubles as the display of the current trigger mode. It starts as manual
     * and is rewritten by each click and by fillData.
     */
    public UIButton  triggerMode;
    public UITrackpad forceJitter;
    public UIToggle  inheritVelocity;
    public UITrackpad lifetime;
    public UITrackpad velocityDropThreshold;
    /* Physics tuning */
    public UITrackpad gravity;
    public UITrackpad linearDamping;
    public UITrackpad angularDamping;
    public UITrackpad groundBounce;
    public UITrackpad angularJitter;
    /* Visual effects */
    public UIToggle enableImpactDust;
    public UIToggle enableImpactSound;
    public UIToggle enableSmokeTrail;
    /* Impulse */
    public UITrackpad impulseX;
    public UITrackpad impulseY;
    public UITrackpad impulseZ;
    public UITrackpad velocityMultiplier;
    /* Pieces */
    public UITrackpad pieceCount;
    public UIToggle   enableCameraShake;
    /* Ragdoll mode */
    public UITrackpad jointStiffness;
    /* Slow-motion */
    public UITrackpad slowMotion;
    /* Block shatter */
    public UIToggle   enableBlockShatter;
    public UITrackpad blockShatterCount;
    /* Radial impact propagation */
    public UIToggle   enablePropagation;
    public UITrackpad propagationRadius;
    public UITrackpad propagationSpeed;
    /* Actual block destruction */
    public UIToggle   destroyBlocks;

    /**
     * Only hands the clip and the editor delegate to the base action clip; no widgets are created
     * in the constructor.
     */
    public UIModelFractureClip(ModelFractureActionClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    @Override
    protected void registerUI()
    {
        super.registerUI();

        // Each text change overwrites the clip value, so partially typed names are stored too.
        this.groupName = new UITextbox(64, (t) -> this.clip.groupName.set(t));
        this.groupName.tooltip(IKey.constant(
            "Fracture group name from the model's fracture_groups.json. " +
            "Empty = whole model."
        ));

        /* Trigger mode is a button-cycle: 'manual' → 'on_collision' →
         * 'on_velocity_drop' → 'manual' … */
        this.triggerMode = new UIButton(IKey.constant("manual"), (b) ->
        {
            // A null mode is handled in the first branch like manual. A clip with no mode stored
            // therefore moves to on_collision on its first click.
            String cur = this.clip.triggerMode.get();
            String next;
            // Any string other than manual or on_collision falls into the final else. Both
            // on_velocity_drop and an unknown stored value reset to manual, and three clicks
            // starting from manual come back to manual.
            if (cur == null || "manual".equals(cur))         next = "on_collision";
            else if ("on_collision".equals(cur))              next = "on_velocity_drop";
            else                                              next = "manual";
            this.clip.triggerMode.set(next);
            // The label is not bound to the clip property, so it is set by hand here. Without this
            // line the button would keep showing the previous mode after a click.
            this.triggerMode.label = IKey.constant(next);
        });
        this.triggerMode.tooltip(IKey.constant(
            "Click to cycle: manual → on_collision → on_velocity_drop"
        ));

        // Range 0 to 2 with a 0.05 step; the value reaches the clip as a float.
        this.forceJitter = new UITrackpad((v) -> this.clip.forceJitter.set(v.floatValue()));
        this.forceJitter.tooltip(IKey.constant("Random force scatter added to each fragment (0..2)"));
        this.forceJitter.limit(0D, 2D).increment(0.05F);

        this.inheritVelocity = new UIToggle(
            IKey.constant("Inherit Velocity"),
            (b) -> this.clip.inheritVelocity.set(b.getValue())
        );
        this.inheritVelocity.tooltip(IKey.constant(
            "Fragments inherit the actor's keyframe velocity at trigger tick"
        ));

        // intValue truncates toward zero, so a value of 3.9 would be stored as 3. The extra true
        // argument to limit is passed on every integer trackpad in this panel and on none of the
        // float ones.
        this.lifetime = new UITrackpad((v) -> this.clip.lifetime.set(v.intValue()));
        this.lifetime.tooltip(IKey.constant("Seconds before fragments auto-despawn (1..120)"));
        this.lifetime.limit(1D, 120D, true).increment(1D);

        this.velocityDropThreshold = new UITrackpad((v) -> this.clip.velocityDropThreshold.set(v.floatValue()));
        this.velocityDropThreshold.tooltip(IKey.constant(
            "Velocity drop threshold for on_velocity_drop mode (blocks/tick)"
        ));
        // The range starts at 0.05 rather than 0. The lower bound mixes a float literal with a
        // double upper bound.
        this.velocityDropThreshold.limit(0.05F, 5D).increment(0.05F);

        /* Physics tuning ----------------------------------------------------- */
        this.gravity = new UITrackpad(v -> this.clip.gravity.set(v.floatValue()));
        this.gravity.tooltip(IKey.constant("Per-tick downward gravity acceleration (default 0.04 = vanilla MC)"));
        // Fine 0.005 step over 0 to 0.5; the 0.04 named in the tooltip lies inside this range.
        this.gravity.limit(0D, 0.5D).increment(0.005F);

        this.linearDamping = new UITrackpad(v -> this.clip.linearDamping.set(v.floatValue()));
        this.linearDamping.tooltip(IKey.constant("Linear velocity multiplier per tick (1=no drag, 0.99=light drag, 0.9=heavy)"));
        // Both damping trackpads share the range 0.5 to 1 with a 0.005 step, so the tooltip's
        // no-drag value of 1 is the upper bound.
        this.linearDamping.limit(0.5D, 1D).increment(0.005F);

        this.angularDamping = new UITrackpad(v -> this.clip.angularDamping.set(v.floatValue()));
        this.angularDamping.tooltip(IKey.constant("Rotation velocity multiplier per tick — lower = faster spin slow-down"));
        this.angularDamping.limit(0.5D, 1D).increment(0.005F);

        this.groundBounce = new UITrackpad(v -> this.clip.groundBounce.set(v.floatValue()));
        this.groundBounce.tooltip(IKey.constant("Y-velocity multiplier on ground hit (0 = no bounce, 0.5 = bouncy)"));
        // Range 0 to 1 in 0.05 steps; 0 is the tooltip's no-bounce setting.
        this.groundBounce.limit(0D, 1.0D).increment(0.05F);

        this.angularJitter = new UITrackpad(v -> this.clip.angularJitter.set(v.floatValue()));
        this.angularJitter.tooltip(IKey.constant("Random initial spin magnitude — higher = pieces tumble faster"));
        this.angularJitter.limit(0D, 1.0D).increment(0.05F);

        /* Visual effects ----------------------------------------------------- */
        this.enableImpactDust = new UIToggle(IKey.constant("Impact Dust"), b -> this.clip.enableImpactDust.set(b.getValue()));
        this.enableImpactDust.tooltip(IKey.constant("Spawn block-textured dust burst on hard ground hits"));

        this.enableImpactSound = new UIToggle(IKey.constant("Impact Sound"), b -> this.clip.enableImpactSound.set(b.getValue()));
        this.enableImpactSound.tooltip(IKey.constant("Play surface-correct thud on first ground hit"));

        this.enableSmokeTrail = new UIToggle(IKey.constant("Smoke Trail"), b -> this.clip.enableSmokeTrail.set(b.getValue()));
        this.enableSmokeTrail.tooltip(IKey.constant("Smoke particle trail behind fast-moving pieces"));

        /* Impulse ------------------------------------------------------------ */
        this.impulseX = new UITrackpad(v -> this.clip.impulseX.set(v.floatValue()));
        this.impulseX.tooltip(IKey.constant("Initial-velocity X impulse added to every fragment (blocks/tick)"));
        // The three impulse trackpads are the only signed ranges in this panel, -10 to 10 in 0.1
        // steps, so fragments can be pushed either way along each axis.
        this.impulseX.limit(-10D, 10D).increment(0.1F);

        this.impulseY = new UITrackpad(v -> this.clip.impulseY.set(v.floatValue()));
        this.impulseY.tooltip(IKey.constant("Initial-velocity Y impulse — positive launches pieces upward"));
        this.impulseY.limit(-10D, 10D).increment(0.1F);

        this.impulseZ = new UITrackpad(v -> this.clip.impulseZ.set(v.floatValue()));
        this.impulseZ.tooltip(IKey.constant("Initial-velocity Z impulse"));
        this.impulseZ.limit(-10D, 10D).increment(0.1F);

        this.velocityMultiplier = new UITrackpad(v -> this.clip.velocityMultiplier.set(v.floatValue()));
        this.velocityMultiplier.tooltip(IKey.constant(
            "Multiplier on inherited actor velocity (1=normal, 2=explosion-out, 0.3=fall-in-place)"));
        // Range 0 to 5, so the multiplier can zero out the inherited velocity but cannot reverse
        // it.
        this.velocityMultiplier.limit(0D, 5D).increment(0.1F);

        /* Pieces ------------------------------------------------------------- */
        this.pieceCount = new UITrackpad(v -> this.clip.pieceCount.set(v.intValue()));
        this.pieceCount.tooltip(IKey.constant(
            "Pieces per bone (1=just the bone, 8=bone + 7 debris chunks per bone). " +
            "Higher = more spectacular crash, more particles."));
        // The lower bound is 1, not 0. By the tooltip, 1 means the bone alone with no extra
        // debris.
        this.pieceCount.limit(1D, 30D, true).increment(1D);

        this.enableCameraShake = new UIToggle(IKey.constant("Camera Shake"), b -> this.clip.enableCameraShake.set(b.getValue()));
        this.enableCameraShake.tooltip(IKey.constant("Cinematic camera-shake on heavy fragment impacts (off by default)"));

        /* Ragdoll mode ------------------------------------------------------- */
        this.jointStiffness = new UITrackpad(v -> this.clip.jointStiffness.set(v.floatValue()));
        this.jointStiffness.tooltip(IKey.constant(
            "Ragdoll mode: 0=fly apart freely, 0.5=soft ragdoll, 1.0=rigid chain. " +
            "Use 0.5-0.8 for humanoid actor falls; 0 for vehicle crashes."));
        // Range 0 to 1 in 0.05 steps, matching the tooltip's 0 to 1.0 scale.
        this.jointStiffness.limit(0D, 1D).increment(0.05F);

        /* Slow-motion -------------------------------------------------------- */
        this.slowMotion = new UITrackpad(v -> this.clip.slowMotion.set(v.floatValue()));
        this.slowMotion.tooltip(IKey.constant(
            "Slow-mo / fast-forward physics speed. " +
            "1.0=real time, 0.25=bullet-time, 0.1=extreme bullet-time, 2.0=fast-forward. " +
            "Affects ONLY fracture pieces — rest of world stays at normal speed."));
        // Range 0.05 to 3. Like the velocity drop threshold, the lower bound sits above zero.
        this.slowMotion.limit(0.05F, 3D).increment(0.05F);

        /* Block shatter ----------------------------------------------------- */
        this.enableBlockShatter = new UIToggle(
            IKey.constant("Block Shatter"),
            b -> this.clip.enableBlockShatter.set(b.getValue())
        );
        this.enableBlockShatter.tooltip(IKey.constant(
            "Walls/floors that bone bodies impact spawn PhysicsMod debris matching " +
            "their material. Block stays put — purely visual."
        ));

        this.blockShatterCount = new UITrackpad(v -> this.clip.blockShatterCount.set(v.intValue()));
        this.blockShatterCount.tooltip(IKey.constant(
            "How many debris chunks per block-impact event. " +
            "0=off; 6=default; 20=very intense"
        ));
        // Unlike pieces per bone, this count may be 0, which the tooltip treats as off.
        this.blockShatterCount.limit(0D, 30D, true).increment(1D);

        /* Radial impact propagation ----------------------------------------- */
        this.enablePropagation = new UIToggle(
            IKey.constant("Impact propagation"),
            b -> this.clip.enablePropagation.set(b.getValue())
        );
        this.enablePropagation.tooltip(IKey.constant(
            "On hard impact, fragment surrounding blocks in a radial wave (BFS expanding " +
            "outward). Tree/wall cracks block-by-block from the impact site."
        ));

        this.propagationRadius = new UITrackpad(v -> this.clip.propagationRadius.set(v.intValue()));
        this.propagationRadius.tooltip(IKey.constant("Manhattan radius the propagation wave can reach (1-20 blocks)"));
        // Integer radius from 1 to 20; it is truncated with intValue on the way into the clip.
        this.propagationRadius.limit(1D, 20D, true).increment(1D);

        this.propagationSpeed = new UITrackpad(v -> this.clip.propagationSpeed.set(v.intValue()));
        this.propagationSpeed.tooltip(IKey.constant(
            "Blocks per tick the wave processes. 1=very slow cascade, 4=default, 30=near-instant burst."
        ));
        // Integer rate from 1 to 30 per tick, also truncated with intValue.
        this.propagationSpeed.limit(1D, 30D, true).increment(1D);

        /* Actual block destruction ------------------------------------------ */
        this.destroyBlocks = new UIToggle(
            IKey.constant("Actually destroy blocks"),
            b -> this.clip.destroyBlocks.set(b.getValue())
        );
        this.destroyBlocks.tooltip(IKey.constant(
            "Snapshot + remove blocks during cinematic; restored on rewind / fracture-clear / world unload. " +
            "Singleplayer only."
        ));
    }

    @Override
    protected void registerPanels()
    {
        // Rows are appended after the base clip's panels in the order written here, which differs
        // from the field and registration order. For example, the velocity multiplier is shown
        // above impulse X but registered after impulse Z.
        super.registerPanels();

        // A labelled setting goes in as a label and its widget in one add call. Only this first
        // label gets a 12 top margin; later rows use 8.
        this.panels.add(UI.label(IKey.constant("Group name")).marginTop(12), this.groupName);
        this.panels.add(UI.label(IKey.constant("Trigger mode")).marginTop(8), this.triggerMode);
        this.panels.add(UI.label(IKey.constant("Force jitter")).marginTop(8), this.forceJitter);
        // Toggles carry their own label text, so they are added alone without a separate label.
        this.panels.add(this.inheritVelocity.marginTop(8));
        this.panels.add(UI.label(IKey.constant("Lifetime (s)")).marginTop(8), this.lifetime);
        this.panels.add(UI.label(IKey.constant("Velocity drop threshold")).marginTop(8), this.velocityDropThreshold);

        /* --- Physics tuning ---------------------------------------------- */
        this.panels.add(UI.label(IKey.constant("§7PHYSICS  TUNING")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Gravity")).marginTop(8), this.gravity);
        this.panels.add(UI.label(IKey.constant("Linear damping")).marginTop(8), this.linearDamping);
        this.panels.add(UI.label(IKey.constant("Angular damping")).marginTop(8), this.angularDamping);
        this.panels.add(UI.label(IKey.constant("Ground bounce")).marginTop(8), this.groundBounce);
        this.panels.add(UI.label(IKey.constant("Angular jitter")).marginTop(8), this.angularJitter);

        /* --- Effects ----------------------------------------------------- */
        this.panels.add(UI.label(IKey.constant("§7EFFECTS")).marginTop(16));
        this.panels.add(this.enableImpactDust.marginTop(8));
        // A toggle placed directly under another toggle uses a tighter top margin of 4.
        this.panels.add(this.enableImpactSound.marginTop(4));
        this.panels.add(this.enableSmokeTrail.marginTop(4));

        /* --- Impulse ----------------------------------------------------- */
        this.panels.add(UI.label(IKey.constant("§7IMPULSE")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Velocity multiplier")).marginTop(8), this.velocityMultiplier);
        this.panels.add(UI.label(IKey.constant("Impulse X")).marginTop(8), this.impulseX);
        this.panels.add(UI.label(IKey.constant("Impulse Y")).marginTop(8), this.impulseY);
        this.panels.add(UI.label(IKey.constant("Impulse Z")).marginTop(8), this.impulseZ);

        /* --- Pieces ------------------------------------------------------ */
        this.panels.add(UI.label(IKey.constant("§7EXTRA  DEBRIS")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Pieces per bone")).marginTop(8), this.pieceCount);
        // The camera shake toggle sits under the extra debris heading, next to pieces per bone.
        this.panels.add(this.enableCameraShake.marginTop(8));

        /* --- Ragdoll mode ------------------------------------------------ */
        this.panels.add(UI.label(IKey.constant("§7RAGDOLL  MODE")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Joint stiffness")).marginTop(8), this.jointStiffness);

        /* --- Slow-motion ------------------------------------------------- */
        this.panels.add(UI.label(IKey.constant("§7TIME")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Slow motion")).marginTop(8), this.slowMotion);

        /* --- Block shatter ----------------------------------------------- */
        this.panels.add(UI.label(IKey.constant("§7BLOCK  SHATTER")).marginTop(16));
        // The block shatter heading also covers the propagation settings and the block destruction
        // toggle, down to the end of the panel.
        this.panels.add(this.enableBlockShatter.marginTop(8));
        this.panels.add(UI.label(IKey.constant("Chunks per impact")).marginTop(8), this.blockShatterCount);
        this.panels.add(this.enablePropagation.marginTop(8));
        this.panels.add(UI.label(IKey.constant("Propagation radius")).marginTop(8), this.propagationRadius);
        this.panels.add(UI.label(IKey.constant("Propagation speed")).marginTop(8), this.propagationSpeed);
        this.panels.add(this.destroyBlocks.marginTop(8));
    }

    @Override
    public void fillData()
    {
        // The base fields are filled first, then every widget created in registerUI is loaded from
        // its clip property.
        super.fillData();
        // Values move from clip to widget in the same shape the callbacks write them: floats
        // through floatValue, integer settings through intValue, and booleans directly.
        this.groupName.setText(this.clip.groupName.get());
        // The trigger button's label is rebuilt from the stored string. This is what replaces its
        // initial manual text when an existing clip is opened.
        this.triggerMode.label = IKey.constant(this.clip.triggerMode.get());
        this.forceJitter.setValue(this.clip.forceJitter.get().floatValue());
        this.inheritVelocity.setValue(this.clip.inheritVelocity.get());
        this.lifetime.setValue(this.clip.lifetime.get().intValue());
        this.velocityDropThreshold.setValue(this.clip.velocityDropThreshold.get().floatValue());
        this.gravity.setValue(this.clip.gravity.get().floatValue());
        this.linearDamping.setValue(this.clip.linearDamping.get().floatValue());
        this.angularDamping.setValue(this.clip.angularDamping.get().floatValue());
        this.groundBounce.setValue(this.clip.groundBounce.get().floatValue());
        this.angularJitter.setValue(this.clip.angularJitter.get().floatValue());
        this.enableImpactDust.setValue(this.clip.enableImpactDust.get());
        this.enableImpactSound.setValue(this.clip.enableImpactSound.get());
        this.enableSmokeTrail.setValue(this.clip.enableSmokeTrail.get());
        this.impulseX.setValue(this.clip.impulseX.get().floatValue());
        this.impulseY.setValue(this.clip.impulseY.get().floatValue());
        this.impulseZ.setValue(this.clip.impulseZ.get().floatValue());
        this.velocityMultiplier.setValue(this.clip.velocityMultiplier.get().floatValue());
        this.pieceCount.setValue(this.clip.pieceCount.get().intValue());
        this.enableCameraShake.setValue(this.clip.enableCameraShake.get());
        this.jointStiffness.setValue(this.clip.jointStiffness.get().floatValue());
        this.slowMotion.setValue(this.clip.slowMotion.get().floatValue());
        this.enableBlockShatter.setValue(this.clip.enableBlockShatter.get());
        this.blockShatterCount.setValue(this.clip.blockShatterCount.get().intValue());
        this.enablePropagation.setValue(this.clip.enablePropagation.get());
        this.propagationRadius.setValue(this.clip.propagationRadius.get().intValue());
        this.propagationSpeed.setValue(this.clip.propagationSpeed.get().intValue());
        // This is the last of the clip properties wired up in registerUI. A new setting needs a
        // line here as well as a widget and a panel row.
        this.destroyBlocks.setValue(this.clip.destroyBlocks.get());
    }
}
