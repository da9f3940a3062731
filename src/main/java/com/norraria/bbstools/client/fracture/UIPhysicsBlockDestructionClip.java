/*
 * Builds the editor panel for a physics block-destruction clip, binding each clip value to a
 * trackpad, toggle, textbox or cycle button whose callback writes straight into the clip.
 * registerUI creates the widgets, registerPanels lays them out in titled sections, and fillData
 * copies the stored clip values back into them. Because registerPanels and fillData dereference
 * the widget fields, they depend on registerUI having run first. The crosshair capture, WorldEdit
 * import and replay picker each write both the clip value and the matching widget so the two stay
 * in step. The wireframe overlay is pushed to BlockDestructionWireframe from the toggle, from
 * registerUI and from fillData.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.actions.UIActionClip;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIStringOverlayPanel;
import braridor.bbs_mod.ui.utils.UI;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * UI for configuring a {@link PhysicsBlockDestructionActionClip}.
 *
 * "Capture from crosshair" buttons set corner/impact values from the
 * block currently under the player's view ray (via
 * {@link Minecraft#hitResult}). Runs on the client only.
 */
public class UIPhysicsBlockDestructionClip extends UIActionClip<PhysicsBlockDestructionActionClip>
{
    /**
     * Region corner trackpads, built by intInput: X and Z are limited to plus or minus 30,000,000
     * and Y to -64..320, and each stores an integer on the clip.
     */
    public UITrackpad minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Impact point trackpads, using the same integer ranges as the corners.
     */
    public UITrackpad impactX, impactY, impactZ;
    /**
     * scatterForce stores a float, while propagationSpeed, maxRadius and chunksPerBlock store
     * integers through intValue().
     */
    public UITrackpad scatterForce, propagationSpeed, maxRadius, chunksPerBlock;
    /* Force controls */
    public UITrackpad upwardForce;
    /**
     * Direction vector components, each stored on the clip as a float in -10..10.
     */
    public UITrackpad directionX, directionY, directionZ;
    /**
     * Strength applied along the direction vector, limited to 0..30 in steps of 0.5.
     */
    public UITrackpad directionForce;
    public UITrackpad scatterJitter;
    public UITrackpad gravityBias;
    /**
     * Writes the toggle's current boolean into clip.destroyBlocks.
     */
    public UIToggle destroyBlocks;
    /**
     * Each capture button calls setFromLook with exactly one flag set, so it fills only its own
     * triplet.
     */
    public UIButton setMinFromLook;
    public UIButton setMaxFromLook;
    public UIButton setImpactFromLook;
    /**
     * Imports both corners from WorldEditBridge in one click, and may also fill the impact point.
     */
    public UIButton useWorldEditSelection;
    /**
     * Holds the replay name as typed; pickImpactReplay fills it from a list instead.
     */
    public UITextbox impactReplayName;
    public UIButton pickImpactReplay;
    /* Enhancement controls */
    public UITrackpad tickInterval;
    public UIToggle showWireframe;
    /**
     * Label always shows the mode string stored on the clip; each click advances it through
     * cycleDestructionMode.
     */
    public UIButton destructionMode;
    /* Block mode (PhysicsMod debris shape override) */
    public UIButton blockMode;
    /* Per-clip physics scale, debris lifetime, inter-collision toggle */
    public UITrackpad physicsScale;
    public UITrackpad debrisLifetime;
    public UIToggle noInterCollision;

    /**
     * Only hands the clip and editor to the base class; every widget field stays null until
     * registerUI runs.
     */
    public UIPhysicsBlockDestructionClip(PhysicsBlockDestructionActionClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    @Override
    protected void registerUI()
    {
        // Called first so the base action-clip widgets exist before this subclass adds its own.
        super.registerUI();

        /* Min corner */
        this.minX = intInput((v) -> this.clip.minX.set(v.intValue()), -30_000_000, 30_000_000);
        this.minY = intInput((v) -> this.clip.minY.set(v.intValue()), -64, 320);
        this.minZ = intInput((v) -> this.clip.minZ.set(v.intValue()), -30_000_000, 30_000_000);

        /* Max corner */
        this.maxX = intInput((v) -> this.clip.maxX.set(v.intValue()), -30_000_000, 30_000_000);
        this.maxY = intInput((v) -> this.clip.maxY.set(v.intValue()), -64, 320);
        this.maxZ = intInput((v) -> this.clip.maxZ.set(v.intValue()), -30_000_000, 30_000_000);

        /* Impact point */
        this.impactX = intInput((v) -> this.clip.impactX.set(v.intValue()), -30_000_000, 30_000_000);
        this.impactY = intInput((v) -> this.clip.impactY.set(v.intValue()), -64, 320);
        this.impactZ = intInput((v) -> this.clip.impactZ.set(v.intValue()), -30_000_000, 30_000_000);

        /* Scatter (radial outward push) */
        this.scatterForce = new UITrackpad((v) -> this.clip.scatterForce.set(v.floatValue()));
        this.scatterForce.tooltip(IKey.constant("Radial outward scatter from impact point. 0=soft drift, 1=brisk, 3=explosive, 10=BFG-blast"));
        // Limited to 0..10, stepping by 0.1 per increment.
        this.scatterForce.limit(0.0, 10.0).increment(0.1F);

        /* Upward and directional force */
        this.upwardForce = new UITrackpad((v) -> this.clip.upwardForce.set(v.floatValue()));
        this.upwardForce.tooltip(IKey.constant("Vertical kick added to every chunk. Positive=lift up (ground-katapult effect), negative=collapse downward"));
        // The range is asymmetric at -5..10, so a downward push can reach only half the strength
        // of an upward one.
        this.upwardForce.limit(-5.0, 10.0).increment(0.1F);

        this.directionX = new UITrackpad((v) -> this.clip.directionX.set(v.floatValue()));
        this.directionX.tooltip(IKey.constant("Force direction X (extra velocity vector pushed onto every chunk regardless of position)"));
        this.directionX.limit(-10.0, 10.0).increment(0.1F);

        this.directionY = new UITrackpad((v) -> this.clip.directionY.set(v.floatValue()));
        this.directionY.tooltip(IKey.constant("Force direction Y. Combine with directionX/Z to push debris in a specific axis (set scatterForce=0 for purely directional blast)"));
        this.directionY.limit(-10.0, 10.0).increment(0.1F);

        this.directionZ = new UITrackpad((v) -> this.clip.directionZ.set(v.floatValue()));
        this.directionZ.tooltip(IKey.constant("Force direction Z"));
        this.directionZ.limit(-10.0, 10.0).increment(0.1F);

        this.directionForce = new UITrackpad((v) -> this.clip.directionForce.set(v.floatValue()));
        this.directionForce.tooltip(IKey.constant("Magnitude of the directional force in blocks/tick. The (X,Y,Z) direction fields define the AXIS — this slider sets HOW STRONG. 0=disabled (use raw XYZ as legacy), 5=strong push, 20=explosion-tier. Combine with scatter_force=0 for purely directional blast."));
        // Steps by 0.5 rather than 0.1 because the 0..30 range is wider than the other force
        // sliders.
        this.directionForce.limit(0.0, 30.0).increment(0.5D);

        this.scatterJitter = new UITrackpad((v) -> this.clip.scatterJitter.set(v.floatValue()));
        this.scatterJitter.tooltip(IKey.constant("Random per-chunk velocity noise. 0=perfectly uniform, 0.3=natural look, 1+=very chaotic"));
        // Steps by 0.05 across 0..3, finer than the other force controls.
        this.scatterJitter.limit(0.0, 3.0).increment(0.05F);

        this.gravityBias = new UITrackpad((v) -> this.clip.gravityBias.set(v.floatValue()));
        this.gravityBias.tooltip(IKey.constant("Initial -Y bias for 'heavier' debris feel. 0=neutral, 0.5=heavy chunks, -0.5=floaty/weightless"));
        this.gravityBias.limit(-2.0, 2.0).increment(0.1F);

        /* Wave controls */
        this.propagationSpeed = new UITrackpad((v) -> this.clip.propagationSpeed.set(v.intValue()));
        this.propagationSpeed.tooltip(IKey.constant("Blocks per tick the wave processes. 1=slow cascade, 30=instant"));
        this.propagationSpeed.limit(1.0, 30.0, true).increment(1.0D);

        this.maxRadius = new UITrackpad((v) -> this.clip.maxRadius.set(v.intValue()));
        this.maxRadius.tooltip(IKey.constant("Max distance from impact point the wave can reach (manhattan blocks)"));
        // Limited to 1..100 in whole steps.
        this.maxRadius.limit(1.0, 100.0, true).increment(1.0D);

        this.chunksPerBlock = new UITrackpad((v) -> this.clip.chunksPerBlock.set(v.intValue()));
        this.chunksPerBlock.tooltip(IKey.constant("PhysicsMod debris chunks spawned per processed block"));
        // Limited to 1..20 in whole steps.
        this.chunksPerBlock.limit(1.0, 20.0, true).increment(1.0D);

        /* Destroy blocks toggle */
        this.destroyBlocks = new UIToggle(IKey.constant("Actually destroy blocks"), (button) ->
        {
            // Stores the toggle state the moment it is clicked; fillData reads it back on reopen.
            this.clip.destroyBlocks.set(button.getValue());
        });
        this.destroyBlocks.tooltip(IKey.constant("Snapshot+remove blocks during cinematic; restored on rewind. Singleplayer only."));

        /* Capture-from-crosshair buttons */
        this.setMinFromLook = new UIButton(IKey.constant("Set Min from looked-at"), (b) -> this.setFromLook(true, false, false));
        this.setMinFromLook.tooltip(IKey.constant("Capture the block you're currently looking at as the region's MIN corner"));
        // Passes only the asMax flag to setFromLook.
        this.setMaxFromLook = new UIButton(IKey.constant("Set Max from looked-at"), (b) -> this.setFromLook(false, true, false));
        this.setMaxFromLook.tooltip(IKey.constant("Capture the block you're currently looking at as the region's MAX corner"));
        // Passes only the asImpact flag to setFromLook.
        this.setImpactFromLook = new UIButton(IKey.constant("Set Impact from looked-at"), (b) -> this.setFromLook(false, false, true));
        this.setImpactFromLook.tooltip(IKey.constant("Capture the block you're currently looking at as the impact point"));

        /* WorldEdit selection auto-import */
        this.useWorldEditSelection = new UIButton(IKey.constant("Use WorldEdit selection"), (b) -> applyWorldEditSelection());
        this.useWorldEditSelection.tooltip(IKey.constant("Read pos1/pos2 from your current WorldEdit selection and write them to Min/Max corners. Requires WorldEdit-Fabric installed."));

        /* impact_replay name (consumer of replay-X/Y/Z keyframes) */
        this.impactReplayName = new UITextbox(64, (t) -> this.clip.impactReplayName.set(t));
        this.impactReplayName.tooltip(IKey.constant("Optional: name of an existing replay whose live X/Y/Z keyframes drive the impact point at trigger time. Leave empty to use the static Impact XYZ fields above."));

        /* Open a searchable picker over the current film's replays. */
        this.pickImpactReplay = new UIButton(IKey.constant("Pick replay…"), (b) -> openImpactReplayPicker());
        this.pickImpactReplay.tooltip(IKey.constant("Open a searchable list of replays in the current film and pick one — same UX as Tracker clip's selector."));

        /* Tick interval */
        this.tickInterval = new UITrackpad((v) -> this.clip.tickInterval.set(v.intValue()));
        this.tickInterval.tooltip(IKey.constant("Wave-step interval in client ticks. 1=process every tick (default), 5=every 5th tick (slow cascade), 20=once per second. Combine with low Propagation speed for super-slow block-by-block destruction."));
        this.tickInterval.limit(1.0, 40.0, true).increment(1.0D);

        /* Wireframe toggle */
        this.showWireframe = new UIToggle(IKey.constant("Show wireframe"), (b) ->
        {
            // The flag is stored before the overlay is updated, so BlockDestructionWireframe
            // always follows the clip's value.
            this.clip.showWireframe.set(b.getValue());
            BlockDestructionWireframe.setVisible(this.clip, b.getValue());
        });
        this.showWireframe.tooltip(IKey.constant("Render an in-world overlay: white box = region, yellow cross = impact point, orange arrow = direction, cyan line = upward force. Only visible while editing this clip."));

        /* Destruction mode cycle button */
        this.destructionMode = new UIButton(IKey.constant(this.clip.destructionMode.get()), (b) -> cycleDestructionMode());
        this.destructionMode.tooltip(IKey.constant("Click to cycle: radial → directional → top_down → bottom_up → instant → random.\n  radial: BFS wave outward from impact (default)\n  directional: only blocks 'ahead' of impact along the Direction vector\n  top_down: collapsing roof — high Y first\n  bottom_up: eruption — low Y first\n  instant: entire region in one tick\n  random: shuffled chaotic order"));

        /* Block mode cycle button — PhysicsMod debris shape override
         * (default/blocky/fractured/fractured_voxel/particles). */
        this.blockMode = new UIButton(IKey.constant(this.clip.blockMode.get()), (b) -> cycleBlockMode());
        this.blockMode.tooltip(IKey.constant("PhysicsMod debris-shape override. Click to cycle:\n"
            + "  default: use whatever your PhysicsMod settings are configured for\n"
            + "  blocky: full cubes (boxy chunks)\n"
            + "  fractured: realistic shattered chunks\n"
            + "  fractured_voxel: blocky shattered chunks (mid-detail)\n"
            + "  particles: small sparkly particles\n"
            + "Override is applied per-spawn with try/finally so your global PhysicsMod settings stay intact."));

        /* Physics scale — per-clip debris size multiplier. */
        this.physicsScale = new UITrackpad((v) -> this.clip.physicsScale.set(v.floatValue()));
        this.physicsScale.tooltip(IKey.constant("PhysicsMod debris size multiplier. 0.5=small chunks, 1.0=block-sized (default), 2.0=big chunky debris. Same as the physics block emitter form's physicsScale."));
        // The lower limit of 0.1 keeps the multiplier above zero; the upper limit is 5.
        this.physicsScale.limit(0.1F, 5.0D).increment(0.1F);

        /* Debris lifetime — how long each chunk lives, in ticks. */
        this.debrisLifetime = new UITrackpad((v) -> this.clip.debrisLifetime.set(v.intValue()));
        this.debrisLifetime.tooltip(IKey.constant("Per-debris lifetime in ticks (20=1sec). 200=10sec default, 600=30sec, 1200=60sec. Lower = debris despawns sooner."));
        // Steps in 20-tick units across 20..1200, so at 20 ticks per second the range is 1 to 60
        // seconds.
        this.debrisLifetime.limit(20.0, 1200.0, true).increment(20.0D);

        /* Inter-collision toggle — debris pass through each other. */
        this.noInterCollision = new UIToggle(IKey.constant("No inter-debris collision"), (b) ->
            this.clip.noInterCollision.set(b.getValue()));
        this.noInterCollision.tooltip(IKey.constant("When ON, spawned chunks pass through each other (still hit walls/floor). "
            + "Lets force/scatter reach full magnitude without piles of debris ramming each other and braking. Off = natural pile-up."));

        /* Apply current wireframe visibility (in case the clip was loaded
         * with showWireframe=true — restore the overlay on editor reopen). */
        if (this.clip != null && this.clip.showWireframe.get())
        {
            BlockDestructionWireframe.setVisible(this.clip, true);
        }
    }

    /**
     * Open a searchable replay picker overlay. Lists every replay in the
     * currently-loaded film; user clicks one to populate
     * {@link PhysicsBlockDestructionActionClip#impactReplayName}.
     */
    private void openImpactReplayPicker()
    {
        // Collects the names first and returns early with a chat notice when there are none.
        // Otherwise it opens a string overlay preselected with the current name, and the overlay's
        // callback writes the choice to both the clip and the textbox.
        List<String> replayNames = collectReplayNames();

        // The list is empty when no film is loaded, when the film has no non-null replays, or when
        // collection failed before the first name.
        if (replayNames.isEmpty())
        {
            Minecraft mc = Minecraft.getInstance();
            // The chat notice is skipped when there is no client player to receive it.
            if (mc != null && mc.player != null)
            {
                mc.player.sendSystemMessage(Component.literal(
                    "§e[BBSTools] §cNo replays in the current film. Add a replay first, then come back."));
            }
            return;
        }

        UIStringOverlayPanel panel = new UIStringOverlayPanel(
            IKey.constant("Pick impact replay"),
            replayNames,
            (chosen) ->
            {
                // A null choice leaves both the clip and the textbox unchanged.
                if (chosen == null) return;
                this.clip.impactReplayName.set(chosen);
                // The textbox is updated as well, because setText here is separate from the
                // textbox's edit callback.
                this.impactReplayName.setText(chosen);
            }
        );
        // Preselects the clip's current replay name in the list when the panel opens.
        panel.set(this.clip.impactReplayName.get());

        // Throwable is caught so that a failure opening the overlay falls back to a chat line
        // listing the names, joined with ", ".
        try
        {
            UIOverlay.addOverlay(this.getContext(), panel);
        }
        catch (Throwable t)
        {
            /* Fallback: if the overlay can't be added, give the user a chat
             * hint listing names so they can at least type one. */
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null)
            {
                mc.player.sendSystemMessage(Component.literal(
                    "§e[BBSTools] §cCouldn't open picker — type the replay name manually. Available: "
                        + String.join(", ", replayNames)));
            }
        }
    }

    /** Collect the name of every replay in the current film; unnamed
     *  replays get a "replay #index" placeholder. */
    private List<String> collectReplayNames()
    {
        // Returns a fresh list, so callers may keep or change it.
        List<String> names = new ArrayList<>();
        try
        {
            Film film = this.editor.getFilm();
            // With no film there is nothing to list, so the empty list goes back and the picker
            // shows its notice.
            if (film == null) return names;

            int idx = 0;
            // idx advances for every entry, including null ones that are skipped, so placeholders
            // match list positions. For example, entries ["car", null, an unnamed replay] give
            // ["car", "replay #2"].
            for (Replay r : film.replays.getList())
            {
                if (r == null) { idx++; continue; }
                String n = null;
                // If getName throws, the replay is treated as unnamed and gets a placeholder.
                try { n = r.getName(); } catch (Throwable ignored) {}
                if (n == null || n.isEmpty()) n = "replay #" + idx;
                names.add(n);
                idx++;
            }
        }
        catch (Throwable e)
        {
            /* Return whatever was collected so far. */
        }
        // Whatever was gathered before any exception is returned, so a failure part-way yields a
        // partial list.
        return names;
    }

    /**
     * Reads a two-position selection from WorldEditBridge. When it is null or shorter than two,
     * the chat reason depends on isAvailable(): either no selection has been set or WorldEdit is
     * absent.
     */
    private void applyWorldEditSelection()
    {
        BlockPos[] sel = WorldEditBridge.getCurrentSelection();
        if (sel == null || sel.length < 2)
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null)
            {
                String reason = WorldEditBridge.isAvailable()
                        ? "no WorldEdit selection set — use //pos1 + //pos2 first"
                        : "WorldEdit-Fabric not installed";
                mc.player.sendSystemMessage(Component.literal("§e[BBSTools] §c" + reason));
            }
            return;
        }
        // sel[0] and sel[1] are used as min and max exactly as returned; no per-axis reordering
        // happens here.
        BlockPos min = sel[0];
        BlockPos max = sel[1];
        /* Write to both the clip's values and the trackpads for
         * immediate UI feedback. */
        this.clip.minX.set(min.getX());
        this.clip.minY.set(min.getY());
        this.clip.minZ.set(min.getZ());
        this.clip.maxX.set(max.getX());
        this.clip.maxY.set(max.getY());
        this.clip.maxZ.set(max.getZ());
        this.minX.setValue(min.getX());
        this.minY.setValue(min.getY());
        this.minZ.setValue(min.getZ());
        this.maxX.setValue(max.getX());
        this.maxY.setValue(max.getY());
        this.maxZ.setValue(max.getZ());

        /* If impact is at (0,0,0), set it to the region centre
         * so the user gets a useful default they can fine-tune. */
        if (this.clip.impactX.get() == 0 && this.clip.impactY.get() == 0 && this.clip.impactZ.get() == 0)
        {
            int cx = (min.getX() + max.getX()) / 2;
            int cy = (min.getY() + max.getY()) / 2;
            int cz = (min.getZ() + max.getZ()) / 2;
            this.clip.impactX.set(cx);
            this.clip.impactY.set(cy);
            this.clip.impactZ.set(cz);
            this.impactX.setValue(cx);
            this.impactY.setValue(cy);
            this.impactZ.setValue(cz);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null)
        {
            // Reports the applied region using BlockPos's string form for both corners.
            mc.player.sendSystemMessage(Component.literal("§e[BBSTools] §aRegion set from WorldEdit: " + min + " → " + max));
        }
    }

    /**
     * Static, so it never touches the clip; the supplied setter decides where the value goes. The
     * true passed to limit and the step of 1 keep these trackpads on whole numbers.
     */
    private static UITrackpad intInput(Consumer<Double> setter, int lo, int hi)
    {
        // Passes the trackpad's value on as a Double, and the caller's lambda converts it to an
        // int.
        UITrackpad t = new UITrackpad((v) -> setter.accept(v.doubleValue()));
        t.limit(lo, hi, true).increment(1.0D);
        return t;
    }

    private void setFromLook(boolean asMin, boolean asMax, boolean asImpact)
    {
        BlockPos pos = lookedAtBlock();
        // Does nothing when the crosshair is not on a block, such as when aiming at air or an
        // entity.
        if (pos == null) return;

        if (asMin)
        {
            // Each block writes the clip value before the matching trackpad, as
            // applyWorldEditSelection does.
            this.clip.minX.set(pos.getX());
            this.clip.minY.set(pos.getY());
            this.clip.minZ.set(pos.getZ());
            this.minX.setValue(pos.getX());
            this.minY.setValue(pos.getY());
            this.minZ.setValue(pos.getZ());
        }
        if (asMax)
        {
            this.clip.maxX.set(pos.getX());
            this.clip.maxY.set(pos.getY());
            this.clip.maxZ.set(pos.getZ());
            this.maxX.setValue(pos.getX());
            this.maxY.setValue(pos.getY());
            this.maxZ.setValue(pos.getZ());
        }
        if (asImpact)
        {
            this.clip.impactX.set(pos.getX());
            this.clip.impactY.set(pos.getY());
            this.clip.impactZ.set(pos.getZ());
            this.impactX.setValue(pos.getX());
            this.impactY.setValue(pos.getY());
            this.impactZ.setValue(pos.getZ());
        }
    }

    private void cycleDestructionMode()
    {
        // Advances radial, directional, top_down, bottom_up, instant, random. Any other string,
        // including "random" or an unknown value, goes back to "radial". For example, "instant"
        // becomes "random" and the next click gives "radial".
        String cur = this.clip.destructionMode.get();
        String next;
        if ("radial".equals(cur)) next = "directional";
        else if ("directional".equals(cur)) next = "top_down";
        else if ("top_down".equals(cur)) next = "bottom_up";
        else if ("bottom_up".equals(cur)) next = "instant";
        else if ("instant".equals(cur)) next = "random";
        else next = "radial";

        this.clip.destructionMode.set(next);
        // The button label is replaced too, so the shown mode matches the stored one without a
        // fillData call.
        this.destructionMode.label = IKey.constant(next);
    }

    /** Cycle the block mode override
     *  default → blocky → fractured → fractured_voxel → particles → default */
    private void cycleBlockMode()
    {
        // "particles", and any unrecognised value, wrap back to "default".
        String cur = this.clip.blockMode.get();
        String next;
        if ("default".equals(cur)) next = "blocky";
        else if ("blocky".equals(cur)) next = "fractured";
        else if ("fractured".equals(cur)) next = "fractured_voxel";
        else if ("fractured_voxel".equals(cur)) next = "particles";
        else next = "default";

        this.clip.blockMode.set(next);
        // Keeps the button label in step with the stored block mode.
        this.blockMode.label = IKey.constant(next);
    }

    private static BlockPos lookedAtBlock()
    {
        Minecraft mc = Minecraft.getInstance();
        // hitResult is the client's current crosshair target; null means nothing is targeted.
        if (mc == null || mc.hitResult == null) return null;
        if (mc.hitResult.getType() != HitResult.Type.BLOCK) return null;
        // The cast is valid only because of the BLOCK type check above.
        return ((BlockHitResult) mc.hitResult).getBlockPos();
    }

    @Override
    protected void registerPanels()
    {
        // The base panels come first, and this clip's sections are appended after them in display
        // order.
        super.registerPanels();

        // Region section: WorldEdit import, then each corner headed by its capture button.
        this.panels.add(UI.label(IKey.constant("§7REGION  (inclusive AABB)")).marginTop(16));
        this.panels.add(this.useWorldEditSelection.marginTop(8));
        this.panels.add(this.setMinFromLook.marginTop(4));
        this.panels.add(UI.label(IKey.constant("Min X")), this.minX);
        this.panels.add(UI.label(IKey.constant("Min Y")), this.minY);
        this.panels.add(UI.label(IKey.constant("Min Z")), this.minZ);
        this.panels.add(this.setMaxFromLook.marginTop(8));
        this.panels.add(UI.label(IKey.constant("Max X")), this.maxX);
        this.panels.add(UI.label(IKey.constant("Max Y")), this.maxY);
        this.panels.add(UI.label(IKey.constant("Max Z")), this.maxZ);

        // Impact section: the static XYZ fields, then the optional replay name and its picker.
        this.panels.add(UI.label(IKey.constant("§7IMPACT  POINT")).marginTop(16));
        this.panels.add(this.setImpactFromLook.marginTop(8));
        this.panels.add(UI.label(IKey.constant("Impact X")), this.impactX);
        this.panels.add(UI.label(IKey.constant("Impact Y")), this.impactY);
        this.panels.add(UI.label(IKey.constant("Impact Z")), this.impactZ);
        this.panels.add(UI.label(IKey.constant("Or impact_replay name (optional)")).marginTop(8), this.impactReplayName);
        this.panels.add(this.pickImpactReplay.marginTop(4));

        // Force section lists the scatter, upward and directional controls together.
        this.panels.add(UI.label(IKey.constant("§7FORCE  +  DIRECTION")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Scatter force (radial)")), this.scatterForce);
        this.panels.add(UI.label(IKey.constant("Upward force")), this.upwardForce);
        this.panels.add(UI.label(IKey.constant("Direction X")), this.directionX);
        this.panels.add(UI.label(IKey.constant("Direction Y")), this.directionY);
        this.panels.add(UI.label(IKey.constant("Direction Z")), this.directionZ);
        this.panels.add(UI.label(IKey.constant("Direction force")), this.directionForce);
        this.panels.add(UI.label(IKey.constant("Scatter jitter")), this.scatterJitter);
        this.panels.add(UI.label(IKey.constant("Gravity bias")), this.gravityBias);

        // Wave section groups the pacing controls: speed, tick interval, radius and chunk count.
        this.panels.add(UI.label(IKey.constant("§7WAVE  PROPAGATION")).marginTop(16));
        this.panels.add(UI.label(IKey.constant("Propagation speed")), this.propagationSpeed);
        this.panels.add(UI.label(IKey.constant("Tick interval")), this.tickInterval);
        this.panels.add(UI.label(IKey.constant("Max radius")), this.maxRadius);
        this.panels.add(UI.label(IKey.constant("Chunks per block")), this.chunksPerBlock);

        // The trailing toggles and cycle buttons follow the wave section without a section header.
        this.panels.add(this.destroyBlocks.marginTop(8));
        this.panels.add(this.showWireframe.marginTop(4));
        this.panels.add(UI.label(IKey.constant("Destruction mode")).marginTop(8), this.destructionMode);
        /* Block mode (PhysicsMod debris shape override) */
        this.panels.add(UI.label(IKey.constant("Block mode (debris shape)")).marginTop(8), this.blockMode);

        /* Physics scale + debris lifetime + inter-collision. */
        this.panels.add(UI.label(IKey.constant("Physics scale")).marginTop(8), this.physicsScale);
        this.panels.add(UI.label(IKey.constant("Debris lifetime (ticks)")).marginTop(4), this.debrisLifetime);
        this.panels.add(this.noInterCollision.marginTop(4));
    }

    @Override
    public void fillData()
    {
        // Runs the base fill first, then pushes each stored clip value into its widget.
        super.fillData();
        this.minX.setValue(this.clip.minX.get());
        this.minY.setValue(this.clip.minY.get());
        this.minZ.setValue(this.clip.minZ.get());
        this.maxX.setValue(this.clip.maxX.get());
        this.maxY.setValue(this.clip.maxY.get());
        this.maxZ.setValue(this.clip.maxZ.get());
        this.impactX.setValue(this.clip.impactX.get());
        this.impactY.setValue(this.clip.impactY.get());
        this.impactZ.setValue(this.clip.impactZ.get());
        this.scatterForce.setValue(this.clip.scatterForce.get());
        this.upwardForce.setValue(this.clip.upwardForce.get());
        this.directionX.setValue(this.clip.directionX.get());
        this.directionY.setValue(this.clip.directionY.get());
        this.directionZ.setValue(this.clip.directionZ.get());
        this.directionForce.setValue(this.clip.directionForce.get());
        this.scatterJitter.setValue(this.clip.scatterJitter.get());
        this.gravityBias.setValue(this.clip.gravityBias.get());
        this.propagationSpeed.setValue(this.clip.propagationSpeed.get());
        this.maxRadius.setValue(this.clip.maxRadius.get());
        this.chunksPerBlock.setValue(this.clip.chunksPerBlock.get());
        this.destroyBlocks.setValue(this.clip.destroyBlocks.get());
        // The textbox takes the stored name through setText, the same path the picker uses.
        this.impactReplayName.setText(this.clip.impactReplayName.get());

        /* Enhancement controls */
        this.tickInterval.setValue(this.clip.tickInterval.get());
        this.showWireframe.setValue(this.clip.showWireframe.get());
        // Applies the overlay state on every fill, hiding it when the stored flag is false.
        BlockDestructionWireframe.setVisible(this.clip, this.clip.showWireframe.get());
        // The cycle buttons hold no value of their own, so their labels are rebuilt from the
        // stored strings.
        this.destructionMode.label = IKey.constant(this.clip.destructionMode.get());
        this.blockMode.label = IKey.constant(this.clip.blockMode.get());

        /* Physics scale + debris lifetime + inter-collision. */
        this.physicsScale.setValue(this.clip.physicsScale.get());
        this.debrisLifetime.setValue(this.clip.debrisLifetime.get());
        this.noInterCollision.setValue(this.clip.noInterCollision.get());
    }
}
