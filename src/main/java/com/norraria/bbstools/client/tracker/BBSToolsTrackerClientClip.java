/*
 * Places the camera by tracking an entity, either from its eye position and head yaw or from a
 * named group matrix of its form. It also temporarily writes that entity's hotbar, offhand,
 * health, hunger, hurt time, swing and held-item renderer state onto the local player, so the
 * first-person hand and the HUD draw as the entity's. applyClip sets the static renderHand,
 * renderHud and currentEntity fields each frame, and resetRenderFlags clears them afterwards. The
 * begin/end pairs for level, hand and HUD rendering apply the swaps and undo them, guarded by
 * flags so that a repeated restore does nothing. The smoothing steps advance at most once per game
 * tick by comparing tick counters, so frame rate does not change their speed.
 */
package com.norraria.bbstools.client.tracker;

import com.norraria.bbstools.tracker.BBSToolsTrackerClip;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import braridor.bbs_mod.camera.clips.CameraClipContext;
import braridor.bbs_mod.camera.data.Angle;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.client.HudSichtbarkeit;
import braridor.bbs_mod.compat.AccelGuiGuard;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.utils.MatrixUtils;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;
import braridor.bbs_mod.utils.interps.Lerps;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A client-side tracker clip; create returns this subclass, so clips made from it also carry the
 * client rendering behaviour.
 */
public class BBSToolsTrackerClientClip extends BBSToolsTrackerClip
{
    /**
     * Any applyClip whose showHand is on sets this to true, so one clip is enough to enable the
     * hand; resetRenderFlags clears it. It is volatile because it is read outside the clip code.
     */
    public static volatile boolean renderHand = false;
    public static volatile boolean renderHud = false;
    /**
     * Holds the first entity of the most recent clip that had one; the swap methods read it and do
     * nothing while it is null.
     */
    public static volatile IEntity currentEntity = null;
    /**
     * The partial tick used to interpolate the sprint FOV factor and to sample the entity's swing
     * progress.
     */
    public static volatile float currentTickDelta = 0f;

    // ═══ Bob animation ═══
    public static float bobAmount = 0f;
    /**
     * Each last* value is the previous tick's value, so applyBob can interpolate between last and
     * current with the partial tick.
     */
    public static float lastBobAmount = 0f;
    public static float walkDistance = 0f;
    public static float lastWalkDistance = 0f;
    public static boolean isSprinting = false;
    public static float tickSpeed = 0f;
    /**
     * -1 means no tick has been processed yet, so the first updateBob call always runs.
     */
    public static int lastUpdateTick = -1;

    // ═══ Sprint FOV ═══
    public static float sprintFovFactor = 1f;
    /**
     * The previous tick's sprint factor, which adjustFovForSprint and beginHandRendering blend
     * toward sprintFovFactor.
     */
    public static float lastSprintFovFactor = 1f;
    /**
     * Gates updateSprintFov to one step per tick; -1 forces the next call to step.
     */
    private static int lastFovTick = -1;

    /**
     * The last unscaled FOV seen by adjustFovForSprint; beginHandRendering builds its hand
     * projection ratio from it, and it stays 70 until the first call.
     */
    public static double lastBaseFov = 70.0;

    // ═══ Entity player swap (HUD overlay + state restore) ═══
    private static ItemStack[] savedHotbarItems;
    /**
     * These saved* fields hold the player's real values while swapEntityToPlayer has written the
     * entity's values over them; restorePlayer writes them back.
     */
    private static ItemStack savedOffHandItem;
    private static int savedSelectedSlot;
    private static int savedHurtTime;
    private static float savedHealth;
    private static int savedFoodLevel;
    /**
     * True between swapEntityToPlayer and restorePlayer; both methods check it, so neither runs
     * twice in a row.
     */
    private static boolean entityStateSwapped = false;
    /**
     * The entity item last seen in each of the 9 hotbar slots, with hotbarChangeTick holding the
     * tick of its last change; both are allocated lazily and drive the pop animation.
     */
    private static ItemStack[] lastTrackedHotbar;
    private static int[] hotbarChangeTick;

    // ═══ Hand rendering swap ═══
    private static boolean handStateSwapped = false;
    /**
     * The player's selected slot before swapHandState; it is always restored, even when no item
     * was replaced.
     */
    private static int handSavedSelectedSlot;
    /**
     * The hotbar slot that swapHandState overwrote with the entity's main-hand item, or -1 when no
     * slot was touched.
     */
    private static int handSwappedSlotIndex = -1;
    private static ItemStack handSavedSlotItem;
    private static ItemStack handSavedOffHandItem;
    /**
     * The player's swing values before swapHandState raised them to the entity's swing.
     */
    private static float savedSwingProgress;
    private static float savedLastSwingProgress;
    private static boolean savedHandSwinging;

    // ═══ Cached HeldItemRenderer fields ═══
    private static Object cachedHeldItemRenderer;
    /**
     * Fields of the renderer object, found by the order of their declared type; the two ItemStack
     * fields are matched first to main and off hand.
     */
    private static Field heldMainHandField;
    private static Field heldOffHandField;
    private static Field heldEquipMainField;
    private static Field heldPrevEquipMainField;
    private static Field heldEquipOffField;
    private static Field heldPrevEquipOffField;
    /**
     * Set before the search runs, so a failed lookup is never retried and the fields stay null.
     */
    private static boolean heldItemReflectionInit = false;
    /**
     * The renderer's own items and equip floats, saved so restoreHandState can put them back.
     */
    private static ItemStack savedHeldMainHand;
    private static ItemStack savedHeldOffHand;
    private static float savedEquipMain;
    private static float savedPrevEquipMain;
    private static float savedEquipOff;
    private static float savedPrevEquipOff;

    // Equip differ tracking
    private static float entityEquipMain = 1f;
    /**
     * The entity's equip progress for each hand, where 1 means fully raised and 0 means lowered;
     * the prev values allow interpolation across the tick.
     */
    private static float entityPrevEquipMain = 1f;
    private static float entityEquipOff = 1f;
    private static float entityPrevEquipOff = 1f;
    private static ItemStack lastEntityMainItem;
    private static ItemStack lastEntityOffItem;
    /**
     * Gates updateEquipProgress to one step per tick.
     */
    private static int lastEquipTick = -1;

    // ═══ HUD tooltip swap (item name fade) ═══
    private static Field hudTooltipFadeField;
    /**
     * Gui fields for the held-item name timer and stack, located once by initHudTooltipReflection.
     */
    private static Field hudCurrentStackField;
    private static boolean hudTooltipReflectionInit = false;
    private static int savedTooltipFade;
    private static ItemStack savedCurrentStack;
    private static ItemStack lastEntitySelectedItem;
    /**
     * The entity-side countdown for the item name; it is reset to 40 when the held item changes
     * and drops by 1 per tick.
     */
    private static int entityTooltipFade;
    private static int lastTooltipTick = -1;

    /**
     * The camera type saved by beginLevelRendering; null means there is nothing to restore.
     */
    private static CameraType savedPerspectiveForLevel;
    /**
     * The HudSichtbarkeit.istVersteckt values saved for the hand pass and for the level pass, each
     * written back by its own end method.
     */
    private static boolean savedHudHidden, savedHudHiddenForLevel;
    /**
     * True only while beginHandRendering holds a savedHudHidden value that endHandRendering must
     * write back.
     */
    private static boolean handHudHiddenSaved = false;

    // ═══ Sprint FOV at hand rendering ═══
    private static Matrix4f savedWorldProjection;
    /**
     * True only when beginHandRendering replaced the projection, so endHandRendering knows to put
     * savedWorldProjection back.
     */
    private static boolean handProjectionSwapped = false;

    // ═══ Smooth transition between controller actions ═══
    private static boolean levelRenderingActive = false;
    /**
     * Whether the previous frame asked for hand or HUD; a false-to-true change restarts that show
     * transition from 0.
     */
    private static boolean prevFrameRenderHand = false;
    private static boolean prevFrameRenderHud = false;
    /**
     * Slide progress from 0 (hidden) to 1 (shown), moved once per tick by advanceShowTransitions;
     * the prev values are from one tick earlier.
     */
    private static float handShowProgress = 0f;
    private static float prevHandShowProgress = 0f;
    private static float hudShowProgress = 0f;
    private static float prevHudShowProgress = 0f;
    /**
     * Gates advanceShowTransitions to one step per tick.
     */
    private static int lastTransitionTick = -1;

    // ═══ HUD slide-from-bottom state ═══
    private static boolean hudMatrixPushed = false;

    // ═══ Controller-ran-this-frame guard ═══
    private static boolean controllerRanThisFrame = false;

    // ═══ GUI scale restore state ═══
    public static int originalGuiScale = -1;
    /**
     * The Window scale factor and scaled size saved by beginHudScaleRestore before it overwrites
     * them.
     */
    private static double savedScaleFactor;
    private static int savedScaledWidth;
    private static int savedScaledHeight;
    /**
     * True while the Window holds the temporary scale; it prevents a second overwrite and tells
     * endHudScaleRestore to restore.
     */
    public static boolean scaleChanged = false;

    // ═══ Reflection cache ═══
    private static Field windowScaleFactorField;
    /**
     * Window fields found once by type, or for width and height by current value, because they are
     * written directly.
     */
    private static Field windowScaledWidthField;
    private static Field windowScaledHeightField;
    /**
     * Set before the search, so the lookup runs only once.
     */
    private static boolean windowReflectionInitialized = false;

    /**
     * Ends a frame of clip evaluation: it marks that the controller ran, undoes swaps not owned by
     * a level pass, remembers this frame's flags, and clears them for the next frame.
     */
    public static void resetRenderFlags()
    {
        // beginLevelRendering reads and consumes this flag; without it that method clears the
        // flags and transition progress and returns.
        controllerRanThisFrame = true;

        // Only restore state if no level-wide rendering wrapped the hand/HUD calls.
        // During active level rendering the swap must stay alive so the world sees
        // the entity's state, FOV, and overlay scale.
        if (!levelRenderingActive)
        {
            if (entityStateSwapped) restorePlayer();
            if (handStateSwapped) restoreHandState();
        }

        // Remember this frame's desired state for next-frame transition detection
        prevFrameRenderHand = renderHand;
        prevFrameRenderHud = renderHud;

        // Next frame's controller re-sets these via clips
        renderHand = false;
        renderHud = false;
        currentEntity = null;
    }

    /** Check if hand should render (either actively controlled or mid-swipe). */
    public static boolean shouldRenderHand()
    {
        // The 0.01 threshold keeps the hand drawn while it slides out. For example, after
        // renderHand turns false, progress falls 1, 0.8, 0.6, 0.4, 0.2, 0, so the hand stays
        // visible for about five more ticks.
        return renderHand || handShowProgress > 0.01f;
    }

    /** Check if HUD should render (either actively controlled or mid-swipe). */
    public static boolean shouldRenderHud()
    {
        return renderHud || hudShowProgress > 0.01f;
    }

    /** Advance hand/HUD show progress toward their targets once per game tick. */
    private static void advanceShowTransitions()
    {
        // Without a player there is no tick counter, so the transitions hold still.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        int currentTick = mc.player.tickCount;
        // Several callers run per frame; comparing tickCount makes the step happen only once per
        // game tick.
        if (currentTick == lastTransitionTick) return;
        lastTransitionTick = currentTick;

        // First-frame activation: start transition from 0 so the first visible
        // frame doesn't pop full-on in a single jump.
        if (renderHand && !prevFrameRenderHand) handShowProgress = 0f;
        if (renderHud && !prevFrameRenderHud) hudShowProgress = 0f;

        // Advance toward target (fast so the swipe is brisk but visible)
        float handSpeed = 0.20f;
        // The step is clamped to ±0.2 per tick, so a full hand slide takes 5 ticks (0, 0.2, 0.4,
        // 0.6, 0.8, 1). The HUD below uses 0.25 and takes 4 ticks.
        prevHandShowProgress = handShowProgress;
        float handTarget = renderHand ? 1f : 0f;
        handShowProgress += Math.max(-handSpeed, Math.min(handSpeed, handTarget - handShowProgress));
        // Snaps to the exact target once within 0.01, so float steps such as 0.99999 still reach
        // exactly 1 or 0.
        if (Math.abs(handShowProgress - handTarget) < 0.01f) handShowProgress = handTarget;

        // The HUD moves a little faster than the hand, at 0.25 per tick.
        float hudSpeed = 0.25f;
        prevHudShowProgress = hudShowProgress;
        float hudTarget = renderHud ? 1f : 0f;
        hudShowProgress += Math.max(-hudSpeed, Math.min(hudSpeed, hudTarget - hudShowProgress));
        if (Math.abs(hudShowProgress - hudTarget) < 0.01f) hudShowProgress = hudTarget;
    }

    // ══════════════════════════════════════════════════════════
    // Bob (hand position oscillation)
    // ══════════════════════════════════════════════════════════

    public static void applyBob(PoseStack matrices, float tickDelta)
    {
        // Interpolates the bob strength across the tick; below 0.002 the offset would not be
        // visible, so the pose stack is left unchanged.
        float bobStrength = lastBobAmount + (bobAmount - lastBobAmount) * tickDelta;
        if (bobStrength < 0.002f) return;

        // The phase extends forward from the current walk distance by this tick's distance times
        // tickDelta. For example, walkDistance 1.2 and last 1.14 with tickDelta 0.5 give f = -(1.2
        // + 0.03) = -1.23.
        float walkDelta = walkDistance - lastWalkDistance;
        float f = -(walkDistance + walkDelta * tickDelta);

        // The sideways sway is sin(phase) times half the strength, and the drop is |cos(phase)|
        // times the strength. At the 0.1 cap this gives at most 0.05 sideways and 0.1 down.
        matrices.translate(
            (float) (Math.sin(f * Math.PI) * bobStrength * 0.5),
            (float) -Math.abs(Math.cos(f * Math.PI) * bobStrength),
            0f
        );
        // The roll is 3 degrees per unit of strength (0.3° at the cap), and the pitch uses a phase
        // shifted by 0.2 at 5 degrees per unit (0.5° at the cap).
        matrices.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(f * Math.PI) * bobStrength * 3.0)));
        matrices.mulPose(Axis.XP.rotationDegrees((float) (Math.abs(Math.cos(f * Math.PI - 0.2) * bobStrength) * 5.0)));
    }

    /**
     * Derives horizontal speed from two consecutive positions and eases the bob toward it once per
     * tick.
     */
    public static void updateBob(float prevX, float prevZ, float curX, float curZ, int tick)
    {
        // Repeated calls in the same tick return early, so a frame rate higher than the tick rate
        // does not speed the bob up.
        if (tick == lastUpdateTick) return;
        lastUpdateTick = tick;

        // Shifts the current values into last* first, so applyBob interpolates from the previous
        // tick.
        lastBobAmount = bobAmount;
        lastWalkDistance = walkDistance;

        float dx = curX - prevX;
        float dz = curZ - prevZ;
        // Only horizontal movement counts. For example, dx 0.2 and dz 0.1 give sqrt(0.05) ≈ 0.224
        // per tick.
        tickSpeed = (float) Math.sqrt(dx * dx + dz * dz);

        // A move larger than 2 units in one tick zeroes the bob at once instead of easing, and
        // leaves the walk distance unchanged.
        if (tickSpeed > 2f)
        {
            bobAmount = 0f;
            lastBobAmount = 0f;
            return;
        }

        // The target is capped at 0.1, and the bob closes 40% of the gap each tick. At speed 0.224
        // it goes 0 → 0.04 → 0.064, while the walk distance grows by 0.6 × 0.224 ≈ 0.134 per tick.
        float target = Math.min(0.1f, tickSpeed);
        bobAmount += (target - bobAmount) * 0.4f;
        walkDistance += tickSpeed * 0.6f;
    }

    public static void clearBobState()
    {
        // Zeroes every bob value and the tick gate, so the next updateBob starts from rest.
        bobAmount = 0f;
        lastBobAmount = 0f;
        walkDistance = 0f;
        lastWalkDistance = 0f;
        tickSpeed = 0f;
        lastUpdateTick = -1;
        zeroSpeedTicks = 0;
    }

    // ══════════════════════════════════════════════════════════════
    // Sprint FOV
    // ══════════════════════════════════════════════════════════════

    public static int zeroSpeedTicks = 0;

    /**
     * Eases the FOV factor 20% of the way toward 1.15 while the entity sprints and toward 1.0
     * otherwise. For example, starting from 1.0 it goes to 1.03, then 1.054. It steps at most once
     * per tick.
     */
    public static void updateSprintFov(boolean entitySprinting, int tick)
    {
        if (tick == lastFovTick) return;
        lastFovTick = tick;
        // Stores the old factor before stepping, so adjustFovForSprint can blend the two with the
        // partial tick.
        lastSprintFovFactor = sprintFovFactor;
        isSprinting = entitySprinting;
        float target = entitySprinting ? 1.15f : 1.0f;
        sprintFovFactor += (target - sprintFovFactor) * 0.2f;
    }

    /**
     * Returns the factor to 1 with no blend, and clears the tick gate so the next update steps at
     * once.
     */
    public static void resetSprintFov()
    {
        isSprinting = false;
        sprintFovFactor = 1f;
        lastSprintFovFactor = 1f;
        lastFovTick = -1;
    }

    /**
     * Records the unscaled FOV for beginHandRendering and returns it scaled by the blended factor.
     * For example, a FOV of 70 with a blended factor of 1.03 gives 72.1.
     */
    public static double adjustFovForSprint(double fov)
    {
        lastBaseFov = fov;
        float smoothed = lastSprintFovFactor + (sprintFovFactor - lastSprintFovFactor) * currentTickDelta;
        return fov * smoothed;
    }

    // ══════════════════════════════════════════════════════════════
    // Entity player swap (HUD overlay)
    // ══════════════════════════════════════════════════════════════

    private static void swapEntityToPlayer()
    {
        // An early return keeps a second call from saving the entity's values as if they were the
        // player's.
        if (entityStateSwapped) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || currentEntity == null) return;
        // The hand swap also writes hurtTime and health, through the same savedHurtTime and
        // savedHealth fields, so it is undone first to make the values saved below the player's
        // real ones.
        if (handStateSwapped) restoreHandState();

        // The tracking arrays start as EMPTY, so any non-empty entity item counts as a change on
        // first sight and gets the pop animation.
        if (lastTrackedHotbar == null)
        {
            lastTrackedHotbar = new ItemStack[9];
            hotbarChangeTick = new int[9];
            for (int i = 0; i < 9; i++)
                lastTrackedHotbar[i] = ItemStack.EMPTY;
        }

        int currentTick = player.tickCount;

        savedHotbarItems = new ItemStack[9];
        for (int i = 0; i < 9; i++)
        {
            // A copy of the player's own stack is kept, so restorePlayer puts back the original
            // contents.
            savedHotbarItems[i] = player.getInventory().getItem(i).copy();
            ItemStack entityItem = currentEntity.getHotbarItem(i);
            // A null entity item becomes EMPTY, and non-null items are copied, so setPopTime below
            // changes only the displayed stack.
            ItemStack toSet = entityItem != null ? entityItem.copy() : ItemStack.EMPTY;

            // A change in item or count records the current tick and remembers a copy of the new
            // stack for the next comparison.
            if (!stacksMatch(toSet, lastTrackedHotbar[i]))
            {
                hotbarChangeTick[i] = currentTick;
                lastTrackedHotbar[i] = toSet.isEmpty() ? ItemStack.EMPTY : toSet.copy();
            }

            // Hotbar bob: 5 ticks with decreasing popTime for animation
            int bobTime = 5 - (currentTick - hotbarChangeTick[i]);
            // For example, with a change at tick 100, tick 102 gives a pop time of 3, and from
            // tick 105 on there is no pop. Empty slots never get a pop time.
            if (bobTime > 0 && !toSet.isEmpty())
            {
                // If setting the pop time fails, the item is still shown, just without the
                // animation.
                try { toSet.setPopTime(bobTime); }
                catch (Throwable ignored) {}
            }

            player.getInventory().setItem(i, toSet);
        }

        // Inventory index 40 is used as the offhand slot here and in every other swap and restore.
        savedOffHandItem = player.getInventory().getItem(40).copy();
        ItemStack entityOffHand = currentEntity.getEquipmentStack(EquipmentSlot.OFFHAND);
        player.getInventory().setItem(40, entityOffHand != null ? entityOffHand : ItemStack.EMPTY);

        // The selected slot decides which hotbar item the HUD highlights, so it is switched to the
        // entity's slot.
        savedSelectedSlot = player.getInventory().getSelectedSlot();
        player.getInventory().setSelectedSlot(currentEntity.getSelectedSlot());

        // Hurt time, health and food are copied from the entity for the HUD; restorePlayer writes
        // back the saved values.
        savedHurtTime = player.hurtTime;
        player.hurtTime = currentEntity.getHurtTimer();

        savedHealth = player.getHealth();
        player.setHealth(currentEntity.getHealth());

        savedFoodLevel = player.getFoodData().getFoodLevel();
        player.getFoodData().setFoodLevel(currentEntity.getHunger());

        // The tooltip fields are optional; if they are not found, only the inventory and stats
        // swap takes place.
        initHudTooltipReflection();
        if (hudTooltipFadeField != null && hudCurrentStackField != null)
        {
            try
            {
                Gui hud = Minecraft.getInstance().gui;
                // The Gui's own timer and stack are saved before being replaced, so restorePlayer
                // can write them back.
                savedTooltipFade = hudTooltipFadeField.getInt(hud);
                savedCurrentStack = (ItemStack) hudCurrentStackField.get(hud);

                int entitySlot = currentEntity.getSelectedSlot();
                ItemStack entityHeld = currentEntity.getHotbarItem(entitySlot);
                if (entityHeld == null) entityHeld = ItemStack.EMPTY;

                // When the entity's held item first appears or changes, the name timer restarts at
                // 40 ticks. A null remembered item counts as a change.
                if (lastEntitySelectedItem == null
                    || !stacksMatch(entityHeld, lastEntitySelectedItem))
                {
                    entityTooltipFade = 40;
                    lastEntitySelectedItem = entityHeld.isEmpty() ? ItemStack.EMPTY : entityHeld.copy();
                }

                // The countdown steps once per tick, so the name fades after about 40 ticks no
                // matter how often the HUD renders.
                if (currentTick != lastTooltipTick)
                {
                    lastTooltipTick = currentTick;
                    if (entityTooltipFade > 0) entityTooltipFade--;
                }

                // Writes the entity's held stack and its own timer into the Gui, so the item name
                // shown is the entity's.
                hudCurrentStackField.set(hud, entityHeld);
                hudTooltipFadeField.setInt(hud, entityTooltipFade);
            }
            catch (Exception ignored) {}
        }

        // The flag is set even if the tooltip part failed, because the inventory and stats were
        // still replaced and must be restored.
        entityStateSwapped = true;
    }

    private static void restorePlayer()
    {
        // Without a swap in effect there are no saved values to write back.
        if (!entityStateSwapped) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null)
        {
            // Writes back the saved copies of the player's 9 hotbar slots.
            for (int i = 0; i < 9; i++)
                player.getInventory().setItem(i, savedHotbarItems[i]);

            player.getInventory().setItem(40, savedOffHandItem);
            player.getInventory().setSelectedSlot(savedSelectedSlot);
            player.hurtTime = savedHurtTime;
            player.setHealth(savedHealth);
            player.getFoodData().setFoodLevel(savedFoodLevel);

            // The tooltip values are restored only when both fields were found; the flag below is
            // cleared either way.
            if (hudTooltipFadeField != null && hudCurrentStackField != null)
            {
                try
                {
                    Gui hud = Minecraft.getInstance().gui;
                    hudTooltipFadeField.setInt(hud, savedTooltipFade);
                    hudCurrentStackField.set(hud, savedCurrentStack);
                }
                catch (Exception ignored) {}
            }
        }

        // This is cleared even if the player was gone, so the next swap saves fresh values.
        entityStateSwapped = false;
    }

    // ══════════════════════════════════════════════════════════════
    // Hand rendering swap
    // ══════════════════════════════════════════════════════════════

    private static void swapHandState()
    {
        // An early return stops a second call from overwriting the saved originals.
        if (handStateSwapped) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || currentEntity == null) return;

        int entitySlot = currentEntity.getSelectedSlot();
        ItemStack entityMain = currentEntity.getHotbarItem(entitySlot);
        // Only a non-empty entity item replaces a slot; otherwise the player's own selection and
        // item stay in place.
        boolean entityHasMainItem = entityMain != null && !entityMain.isEmpty();

        // The selected slot is saved every time, because restoreHandState always writes it back.
        handSavedSelectedSlot = player.getInventory().getSelectedSlot();
        if (entityHasMainItem)
        {
            player.getInventory().setSelectedSlot(entitySlot);
            handSwappedSlotIndex = entitySlot;
            // The player's stack is saved before it is overwritten, for restoreHandState, which
            // writes back only this one slot.
            handSavedSlotItem = player.getInventory().getItem(entitySlot).copy();
            player.getInventory().setItem(entitySlot, entityMain.copy());
        }
        else
        {
            // -1 tells restoreHandState that no hotbar slot was changed.
            handSwappedSlotIndex = -1;
        }

        ItemStack entityOff = currentEntity.getEquipmentStack(EquipmentSlot.OFFHAND);
        boolean entityHasOffItem = entityOff != null && !entityOff.isEmpty();
        // The offhand is saved every time and restored every time, even when the entity's offhand
        // is empty and nothing was replaced.
        handSavedOffHandItem = player.getInventory().getItem(40).copy();
        if (entityHasOffItem)
        {
            player.getInventory().setItem(40, entityOff.copy());
        }

        savedHurtTime = player.hurtTime;
        player.hurtTime = currentEntity.getHurtTimer();

        // Taking the maximum keeps the player's own swing from being cut short. For example,
        // player 0.3 and entity 0.6 give 0.6.
        savedSwingProgress = player.attackAnim;
        savedLastSwingProgress = player.oAttackAnim;
        savedHandSwinging = player.swinging;
        float entitySwing = currentEntity.getHandSwingProgress(currentTickDelta);
        player.attackAnim = Math.max(player.attackAnim, entitySwing);
        player.oAttackAnim = Math.max(player.oAttackAnim, entitySwing);
        // Any swing progress sets the swinging flag, so the swing animation is allowed to play.
        if (player.attackAnim > 0f || entitySwing > 0f) player.swinging = true;

        savedHealth = player.getHealth();
        player.setHealth(currentEntity.getHealth());

        // Equip progress is stepped before the renderer fields are written, so they receive this
        // tick's values.
        updateEquipProgress();

        initHeldItemReflection();
        if (cachedHeldItemRenderer != null && heldMainHandField != null)
        {
            try
            {
                // The renderer's cached items are saved so restoreHandState can put them back.
                savedHeldMainHand = (ItemStack) heldMainHandField.get(cachedHeldItemRenderer);
                savedHeldOffHand = (ItemStack) heldOffHandField.get(cachedHeldItemRenderer);

                // Set cached items to the player's current (swapped) items
                heldMainHandField.set(cachedHeldItemRenderer, player.getMainHandItem());
                heldOffHandField.set(cachedHeldItemRenderer, player.getOffhandItem());

                // The four equip floats are saved first, because they are overwritten below.
                if (heldEquipMainField != null)
                {
                    savedEquipMain = heldEquipMainField.getFloat(cachedHeldItemRenderer);
                    savedPrevEquipMain = heldPrevEquipMainField.getFloat(cachedHeldItemRenderer);
                    savedEquipOff = heldEquipOffField.getFloat(cachedHeldItemRenderer);
                    savedPrevEquipOff = heldPrevEquipOffField.getFloat(cachedHeldItemRenderer);

                    // Scale equip progress by handShowProgress so animations match the swipe
                    heldEquipMainField.setFloat(cachedHeldItemRenderer, entityEquipMain * handShowProgress);
                    // For example, with entityEquipMain 1 and handShowProgress 0.4 the renderer
                    // gets 0.4, so the item rises together with the hand slide. The prev values
                    // use the previous tick's progress for interpolation.
                    heldPrevEquipMainField.setFloat(cachedHeldItemRenderer, entityPrevEquipMain * prevHandShowProgress);
                    heldEquipOffField.setFloat(cachedHeldItemRenderer, entityEquipOff * handShowProgress);
                    heldPrevEquipOffField.setFloat(cachedHeldItemRenderer, entityPrevEquipOff * prevHandShowProgress);
                }
            }
            catch (Exception ignored) {}
        }

        // The flag is set even if reflection failed, so the inventory and player changes are still
        // undone.
        handStateSwapped = true;
    }

    private static void restoreHandState()
    {
        // Without a swap in effect there are no saved values to write back.
        if (!handStateSwapped) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null)
        {
            // Only the slot that swapHandState actually overwrote is written back.
            if (handSwappedSlotIndex >= 0)
            {
                player.getInventory().setItem(handSwappedSlotIndex, handSavedSlotItem);
            }
            player.getInventory().setItem(40, handSavedOffHandItem);
            player.getInventory().setSelectedSlot(handSavedSelectedSlot);
            player.hurtTime = savedHurtTime;
            player.attackAnim = savedSwingProgress;
            player.oAttackAnim = savedLastSwingProgress;
            player.swinging = savedHandSwinging;
            // Health is written back last; the same savedHealth field is also used by the entity
            // swap.
            player.setHealth(savedHealth);

            // Restore cached HeldItemRenderer fields
            if (cachedHeldItemRenderer != null && heldMainHandField != null)
            {
                try
                {
                    // The renderer's items and equip floats are written back in the same groups in
                    // which they were saved.
                    heldMainHandField.set(cachedHeldItemRenderer, savedHeldMainHand);
                    heldOffHandField.set(cachedHeldItemRenderer, savedHeldOffHand);
                    if (heldEquipMainField != null)
                    {
                        heldEquipMainField.setFloat(cachedHeldItemRenderer, savedEquipMain);
                        heldPrevEquipMainField.setFloat(cachedHeldItemRenderer, savedPrevEquipMain);
                        heldEquipOffField.setFloat(cachedHeldItemRenderer, savedEquipOff);
                        heldPrevEquipOffField.setFloat(cachedHeldItemRenderer, savedPrevEquipOff);
                    }
                }
                catch (Exception ignored) {}
            }
        }

        // This is cleared even if the player was gone, so the next swap saves fresh values.
        handStateSwapped = false;
    }

    // ══════════════════════════════════════════════════════════════
    // Equip progress tracking
    // ══════════════════════════════════════════════════════════════

    private static void updateEquipProgress()
    {
        // Moves the entity's per-hand equip progress once per tick, lowering the hand when the
        // held item changes and raising it again.
        if (currentEntity == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        int currentTick = mc.player.tickCount;
        // Several swaps per tick would otherwise move the progress more than once.
        if (currentTick == lastEquipTick) return;
        lastEquipTick = currentTick;

        int slot = currentEntity.getSelectedSlot();
        ItemStack newMain = currentEntity.getHotbarItem(slot);
        // Null stacks are treated as EMPTY, so stacksMatch never receives null.
        if (newMain == null) newMain = ItemStack.EMPTY;
        ItemStack newOff = currentEntity.getEquipmentStack(EquipmentSlot.OFFHAND);
        if (newOff == null) newOff = ItemStack.EMPTY;

        // Main hand equip
        entityPrevEquipMain = entityEquipMain;
        // On a change the target becomes 0 and progress falls 0.4 per tick: 1, 0.6, 0.2, 0. Once
        // below 0.1 the new item is adopted as remembered, the target turns back to 1, and
        // progress climbs 0.4, 0.8, 1. On the very first call the remembered item is null, which
        // causes one dip to 0.6 before it is set.
        boolean mainMatch = lastEntityMainItem != null && stacksMatch(newMain, lastEntityMainItem);
        float mainTarget = mainMatch ? 1f : 0f;
        float mainStep = 0.4f;
        entityEquipMain += Math.max(-mainStep, Math.min(mainStep, (mainTarget - entityEquipMain)));
        if (entityEquipMain < 0.1f) lastEntityMainItem = newMain.copy();
        // Fills in the remembered item on first use, so the next tick compares against a real
        // stack.
        if (lastEntityMainItem == null) lastEntityMainItem = newMain.copy();

        // Off hand equip
        entityPrevEquipOff = entityEquipOff;
        // The offhand uses the same lower-then-raise cycle with the same 0.4 step.
        boolean offMatch = lastEntityOffItem != null && stacksMatch(newOff, lastEntityOffItem);
        float offTarget = offMatch ? 1f : 0f;
        float offStep = 0.4f;
        entityEquipOff += Math.max(-offStep, Math.min(offStep, (offTarget - entityEquipOff)));
        if (entityEquipOff < 0.1f) lastEntityOffItem = newOff.copy();
        if (lastEntityOffItem == null) lastEntityOffItem = newOff.copy();
    }

    // ══════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════

    private static boolean stacksMatch(ItemStack a, ItemStack b)
    {
        // An empty stack matches only another empty stack; otherwise the item type and count must
        // match, and other data on the stack is not compared.
        if (a.isEmpty()) return b.isEmpty();
        if (b.isEmpty()) return false;
        return ItemStack.isSameItem(a, b) && a.getCount() == b.getCount();
    }

    private static void initHudTooltipReflection()
    {
        if (hudTooltipReflectionInit) return;
        // Marked done before searching, so the lookup is attempted once per session.
        hudTooltipReflectionInit = true;

        try
        {
            Field[] fields = Gui.class.getDeclaredFields();

            for (Field f : fields)
            {
                String n = f.getName();
                // Each field is accepted under any of three names, and the last matching field
                // wins.
                if (n.equals("heldItemTooltipFade") || n.equals("f_92995_") || n.equals("toolHighlightTimer"))
                {
                    f.setAccessible(true);
                    hudTooltipFadeField = f;
                }
                else if (n.equals("currentStack") || n.equals("f_92996_") || n.equals("lastToolHighlight"))
                {
                    f.setAccessible(true);
                    hudCurrentStackField = f;
                }
            }

            // If both fields were found by name, the order-based fallback is skipped.
            if (hudTooltipFadeField != null && hudCurrentStackField != null) return;

            // Fallback: an int field directly followed by an ItemStack field
            Field lastIntField = null;
            for (Field f : fields)
            {
                // Static fields are skipped. Any field that is neither int nor ItemStack breaks
                // the pair, so the fallback accepts only an int directly followed by an ItemStack
                // in the order getDeclaredFields returns.
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == int.class)
                {
                    lastIntField = f;
                }
                else if (f.getType() == ItemStack.class && lastIntField != null)
                {
                    lastIntField.setAccessible(true);
                    f.setAccessible(true);
                    hudTooltipFadeField = lastIntField;
                    hudCurrentStackField = f;
                    // Only the first such pair is used.
                    return;
                }
                else lastIntField = null;
            }
        }
        catch (Exception ignored) {}
    }

    private static void initHeldItemReflection()
    {
        if (heldItemReflectionInit) return;
        // Marked done before searching, so a failed lookup is not retried.
        heldItemReflectionInit = true;

        try
        {
            GameRenderer gr = Minecraft.getInstance().gameRenderer;

            // Find heldItemRenderer field in GameRenderer
            for (Field f : gr.getClass().getDeclaredFields())
            {
                Class<?> type = f.getType();
                // Primitive, String and interface-typed fields are skipped. The first remaining
                // field whose type declares at least two instance ItemStack fields is taken as the
                // held item renderer.
                if (type.isPrimitive() || type == String.class || type.isInterface()) continue;

                int itemStackCount = 0;
                for (Field tf : type.getDeclaredFields())
                    if (!Modifier.isStatic(tf.getModifiers())
                        && tf.getType() == ItemStack.class) itemStackCount++;

                if (itemStackCount >= 2)
                {
                    f.setAccessible(true);
                    // The renderer instance is read once here and reused by every later swap.
                    cachedHeldItemRenderer = f.get(gr);

                    // Cache specific fields by position/type
                    int itemIdx = 0, floatIdx = 0;
                    // In declaration order, the first two ItemStack fields become main hand and
                    // offhand, and the first four floats become main equip, previous main equip,
                    // offhand equip and previous offhand equip.
                    for (Field tf : type.getDeclaredFields())
                    {
                        if (Modifier.isStatic(tf.getModifiers())) continue;

                        tf.setAccessible(true);

                        if (tf.getType() == ItemStack.class)
                        {
                            if (itemIdx == 0) heldMainHandField = tf;
                            else if (itemIdx == 1) heldOffHandField = tf;
                            itemIdx++;
                        }
                        else if (tf.getType() == float.class)
                        {
                            if (floatIdx == 0) heldEquipMainField = tf;
                            else if (floatIdx == 1) heldPrevEquipMainField = tf;
                            else if (floatIdx == 2) heldEquipOffField = tf;
                            else if (floatIdx == 3) heldPrevEquipOffField = tf;
                            floatIdx++;
                        }
                    }
                    // Stops after the first matching field.
                    return;
                }
            }
        }
        catch (Exception ignored) {}
    }

    // ══════════════════════════════════════════════════════════════
    // Level-wide hand + HUD rendering (wrap the whole level render)
    // ══════════════════════════════════════════════════════════════

    /**
     * Called when the level rendering pass starts. Sets up visibility for both
     * hand and HUD and swaps the hand state for the duration of the level render.
     */
    public static void beginLevelRendering()
    {
        // If no controller ran this frame, clear the render flags and progress
        // so show-phase transitions start from zero when a controller runs again.
        if (!controllerRanThisFrame)
        {
            renderHand = false;
            renderHud = false;
            handShowProgress = 0f;
            hudShowProgress = 0f;
            return;
        }
        // The flag is consumed here, so the next level pass runs only if resetRenderFlags marks
        // the controller as having run again.
        controllerRanThisFrame = false;

        // These checks include a hand or HUD that is still sliding out, not only what is requested
        // this frame.
        boolean handNeeded = shouldRenderHand();
        boolean hudNeeded = shouldRenderHud();

        if (!handNeeded && !hudNeeded) return;
        // While a level pass is already active, a second begin would save swapped values as
        // originals, so it returns.
        if (levelRenderingActive) return;

        // The transition is stepped before the hand swap, because swapHandState scales the equip
        // floats by the current progress.
        advanceShowTransitions();

        Minecraft mc = Minecraft.getInstance();
        // Saved once per level pass; endLevelRendering and endHudRendering both write it back.
        savedHudHiddenForLevel = HudSichtbarkeit.istVersteckt();

        if (handNeeded)
        {
            // For the hand, HudSichtbarkeit.verstecken is passed false, the hand state is swapped,
            // and the camera is forced to first person. endLevelRendering undoes all three.
            HudSichtbarkeit.verstecken(false);
            swapHandState();
            savedPerspectiveForLevel = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }

        // While this is true, resetRenderFlags, beginHandRendering and endHandRendering leave the
        // swaps to this level pass.
        levelRenderingActive = true;
    }

    /**
     * Called after the level rendering pass completes. Restores everything.
     */
    public static void endLevelRendering()
    {
        // Returns unless beginLevelRendering actually set up a pass.
        if (!levelRenderingActive) return;

        levelRenderingActive = false;

        // The hand swap is restored after the flag is cleared, while the player is still present
        // in the same frame.
        if (handStateSwapped) restoreHandState();

        // The camera type is restored only if the hand path saved one; it is then nulled, so a
        // later end does not reapply it.
        if (savedPerspectiveForLevel != null)
        {
            Minecraft.getInstance().options.setCameraType(savedPerspectiveForLevel);
            savedPerspectiveForLevel = null;
        }

        Minecraft.getInstance();
        // While the HUD is still needed, including while it slides out, false is passed; otherwise
        // the value saved at level start is written back.
        HudSichtbarkeit.verstecken(shouldRenderHud() ? false : savedHudHiddenForLevel);
    }

    // ══════════════════════════════════════════════════════════════
    // Hand visibility
    // ══════════════════════════════════════════════════════════════

    public static void beginHandRendering()
    {
        // Returns early only when the hand is neither requested nor sliding out.
        if (!shouldRenderHand()) return;
        Minecraft.getInstance();

        // Only do HUD/hand swap when NOT inside level rendering (it's already active).
        if (!levelRenderingActive)
        {
            // The visibility state is saved for endHandRendering, and the swap is done here
            // because no level pass owns it.
            savedHudHidden = HudSichtbarkeit.istVersteckt();
            handHudHiddenSaved = true;
            HudSichtbarkeit.verstecken(false);
            swapHandState();
        }

        // The sprint factor is blended across the tick; if it is within 0.001 of 1, the world
        // projection is left alone.
        float sprintFov = lastSprintFovFactor + (sprintFovFactor - lastSprintFovFactor) * currentTickDelta;
        if (Math.abs(sprintFov - 1f) < 0.001f)
        {
            handProjectionSwapped = false;
            return;
        }

        handProjectionSwapped = true;

        // A copy of the current projection is kept, so endHandRendering can put it back exactly.
        savedWorldProjection = new Matrix4f(Projektion.lesen());

        // The x and y scale terms are multiplied by tan(sprint half-angle) / tan(base half-angle).
        // For example, base 70 with factor 1.15 gives tan(40.25°) / tan(35°) ≈ 0.8466 / 0.7002 ≈
        // 1.209.
        double baseFovRad = lastBaseFov * Math.PI / 180.0;
        double sprintFovRad = lastBaseFov * sprintFov * Math.PI / 180.0;

        double worldTangent = Math.tan(baseFovRad / 2.0);
        double sprintTangent = Math.tan(sprintFovRad / 2.0);
        float fovRatio = (float) (sprintTangent / worldTangent);

        Matrix4f handProj = new Matrix4f(savedWorldProjection);
        handProj.m00(handProj.m00() * fovRatio);
        handProj.m11(handProj.m11() * fovRatio);
        // The scaled copy is installed as a perspective projection for the hand pass.
        Projektion.setzen(handProj, ProjectionType.PERSPECTIVE);
    }

    public static void endHandRendering()
    {
        // Only restore if NOT in level rendering (level restore happens in endLevelRendering)
        if (!levelRenderingActive)
        {
            // Outside a level pass this method undoes the swap and the visibility change that
            // beginHandRendering made.
            restoreHandState();
            if (handHudHiddenSaved)
            {
                HudSichtbarkeit.verstecken(savedHudHidden);
                handHudHiddenSaved = false;
            }
        }

        // The saved projection is put back only if one was replaced, and the flag is cleared so
        // that happens once.
        if (handProjectionSwapped)
        {
            Projektion.setzen(savedWorldProjection, ProjectionType.PERSPECTIVE);
            handProjectionSwapped = false;
        }
    }

    // ══════════════════════════════════════════════════════════════
    // HUD visibility
    // ══════════════════════════════════════════════════════════════

    public static void beginHudRendering(GuiGraphicsExtractor drawContext)
    {
        // The order matters: the transition step sets hudShowProgress for the slide, the entity
        // swap feeds the HUD, and the scale change alters the screen height used below.
        advanceShowTransitions();
        // Returns early if a swap is already in effect or there is no player or entity.
        swapEntityToPlayer();
        // Changes the GUI scale only when the HUD is requested this frame.
        beginHudScaleRestore();

        // Slide-from-bottom: translate matrix downward by the screen height scaled by
        // the inverse of showProgress (so full offset at 0, zero offset at 1).
        if (hudShowProgress < 0.999f && drawContext != null)
        {
            drawContext.pose().pushMatrix();
            float screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            // For example, a scaled height of 240 at progress 0.25 moves the HUD down 180, and at
            // progress 1 no matrix is pushed at all.
            float offsetY = (1f - hudShowProgress) * screenH;
            drawContext.pose().translate(0f, offsetY);
            // Recorded so endHudRendering pops exactly the matrix that was pushed.
            hudMatrixPushed = true;
        }
    }

    public static void endHudRendering(GuiGraphicsExtractor drawContext)
    {
        // The pop happens only if begin pushed, which keeps the pose stack balanced.
        if (hudMatrixPushed && drawContext != null)
        {
            drawContext.pose().popMatrix();
            hudMatrixPushed = false;
        }
        // The steps are undone in reverse order of beginHudRendering.
        endHudScaleRestore();
        restorePlayer();
        // Writes back the visibility state saved at the start of the level pass.
        HudSichtbarkeit.verstecken(savedHudHiddenForLevel);
    }

    // ══════════════════════════════════════════════════════════════
    // Original GUI scale
    // ══════════════════════════════════════════════════════════════

    /**
     * Retrieve the original GUI scale the user configured in settings,
     * preferring the current screen's lastGuiScale field.
     */
    public static void captureOriginalGuiScale()
    {
        // A value of 0 or more is kept from the first capture, so later calls return at once.
        if (originalGuiScale >= 0) return;

        // Preferred: the screen's lastGuiScale field
        Minecraft client = Minecraft.getInstance();
        // The open screen, if any, is searched first for the setting.
        Screen screen = client.gui.screen();
        if (screen != null)
        {
            try
            {
                Class<?> clazz = screen.getClass();
                // The search walks up the class hierarchy, because the field may be declared in a
                // superclass.
                while (clazz != null && !clazz.getName().equals("java.lang.Object"))
                {
                    for (Field f : clazz.getDeclaredFields())
                    {
                        if (f.getName().equals("lastGuiScale") && f.getType() == int.class)
                        {
                            f.setAccessible(true);
                            // Stops at the first int field named lastGuiScale.
                            originalGuiScale = f.getInt(screen);
                            return;
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }
            catch (Exception ignored) {}
        }

        // Fallback: read from options
        if (originalGuiScale < 0)
        {
            try
            {
                originalGuiScale = client.options.guiScale().get();
            }
            catch (Exception e)
            {
                // On failure it becomes 0, which the scale code below treats as automatic.
                originalGuiScale = 0;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // GUI scale restore (called from beginHudRendering)
    // ══════════════════════════════════════════════════════════════

    public static void beginHudScaleRestore()
    {
        // Returns if the scale is already changed, to avoid a second save over the first, or if
        // the HUD is not requested this frame.
        if (scaleChanged || !renderHud) return;
        captureOriginalGuiScale();
        // originalGuiScale < 0 means setting unavailable; leave HUD at bound scale
        if (originalGuiScale < 0) return;

        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();

        // The Window fields are found once; without the scale field nothing can change.
        initWindowReflection(window);
        if (windowScaleFactorField == null) return;

        try
        {
            // Framebuffer size in pixels, used to work out the factor the configured setting would
            // give.
            int fbw = window.getWidth();
            int fbh = window.getHeight();

            // Compute the scale factor the original guiScale setting would have produced
            int origSF;
            int gs = originalGuiScale;
            // Automatic picks the largest factor that keeps the scaled size at least 320×240. For
            // example, at 1920×1080: 4 gives 480×270, but 5 gives a height of 216, below 240, so
            // the result is 4.
            if (gs == 0)
            {
                // Auto: maximize within 320x240 minimum scaled size
                origSF = 1;
                while (origSF < fbw && origSF < fbh
                    && fbw / (origSF + 1) >= 320
                    && fbh / (origSF + 1) >= 240)
                {
                    origSF++;
                }
            }
            else
            {
                // A fixed setting climbs toward gs but stops early at the same size limit. For
                // example, gs 6 at 1920×1080 still gives 4.
                origSF = 1;
                while (origSF != gs && origSF < fbw && origSF < fbh
                    && fbw / (origSF + 1) >= 320
                    && fbh / (origSF + 1) >= 240)
                {
                    origSF++;
                }
            }

            // The current factor is truncated to int before comparing; if it already equals the
            // configured one, nothing is saved or changed.
            double currentSF = windowScaleFactorField.getDouble(window);
            if ((int) currentSF == origSF) return; // Already at original scale

            // Save the current computed values for restore
            savedScaleFactor = currentSF;
            // The current scaled size is saved alongside the factor, so endHudScaleRestore puts
            // back all three.
            savedScaledWidth = windowScaledWidthField.getInt(window);
            savedScaledHeight = windowScaledHeightField.getInt(window);

            // Temporarily set scale factor to original user value
            windowScaleFactorField.setDouble(window, (double) origSF);

            // Recompute scaled dimensions
            int sw = (int) Math.ceil((double) fbw / (double) origSF);
            // Rounds up, so a partial GUI pixel is still covered. For example, 1366/3 = 455.33
            // becomes 456, and 1920/4 gives exactly 480.
            int sh = (int) Math.ceil((double) fbh / (double) origSF);
            windowScaledWidthField.setInt(window, sw);
            windowScaledHeightField.setInt(window, sh);

            // Apply an orthographic projection matching the new GUI dimensions
            RenderSystem.backupProjectionMatrix();
            // The orthographic bounds run from 0 to sw across and from sh down to 0, with depth
            // 1000 to 21000; the previous matrix is backed up first for the restore.
            Matrix4f ortho = new Matrix4f().setOrtho(0.0F, (float) sw, (float) sh, 0.0F, 1000.0F, 21000.0F);
            Projektion.setzenUndUmkehren(ortho, ProjectionType.ORTHOGRAPHIC);

            // scaleChanged tells endHudScaleRestore to restore, and AccelGuiGuard.push is paired
            // with the pop there.
            scaleChanged = true;
            AccelGuiGuard.push();
        }
        catch (Exception e)
        {
            // Reflection failed – fall back to leaving the scale as-is
        }
    }

    public static void endHudScaleRestore()
    {
        // Returns unless beginHudScaleRestore actually changed the scale.
        if (!scaleChanged) return;
        // The flag is cleared and the guard popped first, so a failure during the restore below
        // cannot leave them set.
        scaleChanged = false;
        // Balances the push done in beginHudScaleRestore.
        AccelGuiGuard.pop();

        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();

        try
        {
            // Restore the bound scale factor
            windowScaleFactorField.setDouble(window, savedScaleFactor);
            // Writes back the saved scaled width and height along with the factor.
            windowScaledWidthField.setInt(window, savedScaledWidth);
            windowScaledHeightField.setInt(window, savedScaledHeight);

            // Restore the bound orthographic projection
            RenderSystem.restoreProjectionMatrix();
        }
        catch (Exception e)
        {
            // Best effort restore
        }
    }

    /**
     * Finds the Window fields once, by type and by current value, because they are written
     * directly.
     */
    private static void initWindowReflection(Window window)
    {
        if (windowReflectionInitialized) return;
        windowReflectionInitialized = true;

        try
        {
            Class<?> wc = window.getClass();

            // Find scaleFactor: the first non-static double field in Window
            for (Field f : wc.getDeclaredFields())
            {
                // The first instance double field is taken as the scale factor.
                if (f.getType() == double.class && !Modifier.isStatic(f.getModifiers()))
                {
                    f.setAccessible(true);
                    windowScaleFactorField = f;
                    break;
                }
            }

            // Find scaledWidth and scaledHeight by matching current values
            int sw = window.getGuiScaledWidth();
            // The current scaled width and height are used to recognise the int fields that hold
            // them.
            int sh = window.getGuiScaledHeight();

            // In declaration order, the first instance int equal to the width becomes the width
            // field, and a later one equal to the height becomes the height field. When width and
            // height are equal, the first match goes to width and the next to height.
            for (Field f : wc.getDeclaredFields())
            {
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers()))
                {
                    f.setAccessible(true);
                    int val = f.getInt(window);
                    if (val == sw && windowScaledWidthField == null)
                        windowScaledWidthField = f;
                    else if (val == sh && windowScaledHeightField == null)
                        windowScaledHeightField = f;
                }
                // The search stops once both fields are found.
                if (windowScaledWidthField != null && windowScaledHeightField != null) break;
            }
        }
        catch (Exception ignored) {}
    }

    // ══════════════════════════════════════════════════════════════
    // Reset
    // ══════════════════════════════════════════════════════════════

    public static void resetBob()
    {
        // Active swaps are undone before the tracking state is cleared, so the player gets its
        // real values back.
        if (entityStateSwapped) restorePlayer();
        if (handStateSwapped) restoreHandState();

        clearBobState();

        // Equip progress returns to fully raised, and the remembered items are cleared, so the
        // first update after a reset compares against nothing.
        entityEquipMain = 1f;
        entityPrevEquipMain = 1f;
        entityEquipOff = 1f;
        entityPrevEquipOff = 1f;
        lastEntityMainItem = null;
        lastEntityOffItem = null;
        lastEquipTick = -1;

        // Clearing the remembered item makes the next swap restart the item-name timer at 40.
        lastEntitySelectedItem = null;
        entityTooltipFade = 0;
        lastTooltipTick = -1;

        // Reset transition state
        levelRenderingActive = false;
        handShowProgress = 0f;
        prevHandShowProgress = 0f;
        hudShowProgress = 0f;
        prevHudShowProgress = 0f;
        prevFrameRenderHand = false;
        prevFrameRenderHud = false;
        lastTransitionTick = -1;
        hudMatrixPushed = false;
    }

    /**
     * Extends past current instead of interpolating. For example, prev 10, current 12 and
     * tickDelta 0.5 give 13.
     */
    public static double extrapolate(double prev, double current, double tickDelta)
    {
        return current + (current - prev) * tickDelta;
    }

    /**
     * The float form of extrapolate, with the same formula.
     */
    public static float extrapolatef(float prev, float current, float tickDelta)
    {
        return current + (current - prev) * tickDelta;
    }

    // ══════════════════════════════════════════════════════════════
    // Camera transform
    // ══════════════════════════════════════════════════════════════

    @Override
    protected void applyClip(ClipContext context, Position position)
    {
        // Only the first entity is used.
        List<IEntity> entities = this.getEntities(context);
        IEntity entity = (entities.isEmpty()) ? null : entities.get(0);

        if (entity != null)
        {
            // A clip without an entity leaves currentEntity as the previous clip set it.
            currentEntity = entity;
        }

        // Hand/HUD visibility happens BEFORE any early returns
        // Accumulate visibility from all active clips
        if (this.showHand.get() && (entity == null || entity.getShowHand()))
        {
            // A missing entity does not block the flags, and an entity can veto them through
            // getShowHand or getShowHud.
            renderHand = true;
        }
        if (this.showHud.get() && (entity == null || entity.getShowHud()))
        {
            renderHud = true;
        }
        // Without an entity there is nothing to track, so the camera is left unchanged.
        if (entity == null) return;

        // The eye-position mode applies only when the hand is shown; otherwise the code below
        // falls through to group tracking.
        if (this.showHand.get())
        {
            String grp = this.group.get();
            // A null or empty group selects the entity's eye position instead of a form group.
            boolean hasGroup = grp != null && !grp.isEmpty();

            // Entity mode (no group): compute camera position from entity position + yaw
            if (!hasGroup)
            {
                float t = context.transition;
                double bx = Lerps.lerp(entity.getPrevX(), entity.getX(), t);
                // Position and angles are interpolated with the clip transition, and the eye
                // height is added to Y.
                double by = Lerps.lerp(entity.getPrevY(), entity.getY(), t) + entity.getEyeHeight();
                double bz = Lerps.lerp(entity.getPrevZ(), entity.getZ(), t);

                float hy = Lerps.lerp(entity.getPrevHeadYaw(), entity.getHeadYaw(), t);
                float hp = Lerps.lerp(entity.getPrevPitch(), entity.getPitch(), t);

                double ox = this.offset.get().x;
                double oy = this.offset.get().y;
                double oz = this.offset.get().z;
                // The offset is rotated by head yaw in the horizontal plane. For example, at yaw
                // 90° an offset of (0, 0, 1) moves X by -1 and Z by 0. The Y offset is added
                // unrotated.
                float yawRad = (float) Math.toRadians(hy);
                position.point.x = bx + (ox * Math.cos(yawRad) - oz * Math.sin(yawRad));
                position.point.y = by + oy;
                position.point.z = bz + (ox * Math.sin(yawRad) + oz * Math.cos(yawRad));
                // Yaw is the head yaw plus 180 plus the clip's yaw offset; pitch adds the clip's
                // pitch offset; roll and FOV come straight from the clip.
                position.angle.yaw = hy + 180.0f + (float) this.angle.get().y;
                position.angle.pitch = hp + (float) this.angle.get().x;
                position.angle.roll = (float) this.angle.get().z;
                position.angle.fov = this.fov.get().floatValue();
                // Returns here, so the form matrix path below is skipped entirely.
                return;
            }
        }

        // this.position is the baseline for firstCamPos and the relative angle deltas below. It is
        // filled by applyUnderneath at this clip's tick, or through copy with the current position
        // when that returns false.
        if (!context.applyUnderneath(this.tick.get().intValue(), 0F, this.position))
        {
            this.position.copy(position);
        }

        Form form = entity.getForm();

        // Without a form there are no group matrices, so the position is left as it is.
        if (form == null) return;

        /* Calculate the matrices */
        MatrixCache map = FormUtilsClient.getRenderer(form).collectMatrices(entity, context.transition);
        // Receives the translation of the group's final transform.
        Vector3f relativeFormPos = new Vector3f();

        /* Calculate the positioning */
        String targetGroup = this.group.get();

        // If the form has no matrix for the configured group, the camera is left unchanged.
        if (!map.has(targetGroup))
        {
            return;
        }

        // Builds the entity's render transform at the camera point, and uses the anchored total
        // matrix instead when getTotalMatrix supplies one.
        Matrix4f formTransform = BaseFilmController.getMatrixForRenderWithRotation(entity, position.point.x, position.point.y, position.point.z, context.transition);
        Pair<Matrix4f, Float> totalMatrix = BaseFilmController.getTotalMatrix(((CameraClipContext) context).entities, form.anchor.get(), formTransform, position.point.x, position.point.y, position.point.z, context.transition, 0);

        if (totalMatrix.a != null)
        {
            formTransform = totalMatrix.a;
        }

        // Multiplying by the group's matrix gives the group's transform; its translation is the
        // group position relative to the camera point.
        formTransform.mul(map.get(targetGroup).matrix());
        formTransform.getTranslation(relativeFormPos);

        // The rotation part of the group transform turns the clip offset into the group's frame
        // before the group position is added.
        Matrix3d trackerRot = new Matrix3d(formTransform);
        Vector3d relativeTrackerPos = new Vector3d(this.offset.get().x, this.offset.get().y, this.offset.get().z);

        trackerRot.transform(relativeTrackerPos);
        relativeTrackerPos.add(relativeFormPos);

        Vector3d firstCamPos = new Vector3d(this.position.point.x, this.position.point.y, this.position.point.z);
        Vector3d currentCamPos = new Vector3d(position.point.x, position.point.y, position.point.z);
        Vector3d newAngle = new Vector3d();
        Vector3d newPosition = new Vector3d();

        // In look-at mode the angle points from the camera toward the tracked point, with the
        // clip's angle offsets added, and the camera position is not written below.
        if (this.lookAt.get())
        {
            Angle lookAtAngle = Angle.angle(relativeTrackerPos.x, relativeTrackerPos.y, relativeTrackerPos.z);

            newAngle.set(lookAtAngle.pitch, lookAtAngle.yaw, lookAtAngle.roll).add(this.angle.get().x, this.angle.get().y, this.angle.get().z);
        }
        else
        {
            // Add camera's current absolute (x, y, z) to do -position- transformations
            relativeTrackerPos.add(currentCamPos);

            // In relative mode, camera movement since the baseline is rotated into the group frame
            // and added, so it follows the group's orientation.
            if (this.relative.get())
            {
                Vector3d camPosDelta = new Vector3d(currentCamPos).sub(firstCamPos);

                trackerRot.transform(camPosDelta);
                relativeTrackerPos.add(camPosDelta);
            }

            // Prepare angle for adding to rotation matrix
            Vector3d offsetAngle = new Vector3d(this.angle.get().x, this.angle.get().y, this.angle.get().z);
            // The clip angles are converted to radians and applied as a YXZ rotation after the
            // group's own rotation.
            offsetAngle.set(Math.toRadians(offsetAngle.x), Math.toRadians(offsetAngle.y), Math.toRadians(offsetAngle.z));

            trackerRot.mul(MatrixUtils.RotationOrder.YXZ.getRotationMatrix(offsetAngle.y, offsetAngle.x, offsetAngle.z));

            if (this.relative.get())
            {
                // In relative mode, the camera's angle change since the baseline is applied as an
                // extra YXZ rotation.
                double angleDeltaX = Math.toRadians(position.angle.pitch - this.position.angle.pitch);
                double angleDeltaY = Math.toRadians(position.angle.yaw - this.position.angle.yaw);
                double angleDeltaZ = Math.toRadians(position.angle.roll - this.position.angle.roll);

                trackerRot.mul(MatrixUtils.RotationOrder.YXZ.getRotationMatrix(angleDeltaY, angleDeltaX, angleDeltaZ));
            }

            // Converting the modified rotation matrix to global yaw, pitch, and roll values
            Vector3f globalEulerAngles = MatrixUtils.cast3dTo3f(MatrixUtils.RotationOrder.YXZ.getEulerAngles(trackerRot));
            // Converts the combined rotation back to degrees; the yaw is negated and shifted by
            // 180 to match the camera's yaw convention.
            newAngle.set(Math.toDegrees(globalEulerAngles.x), Math.toDegrees(-globalEulerAngles.y) - 180, Math.toDegrees(globalEulerAngles.z));

            newPosition.set(relativeTrackerPos);
        }

        /* Apply the positioning */
        if (!this.lookAt.get())
        {
            // Position is written only outside look-at mode, and only on axes whose bit is set;
            // other axes keep the value from underneath.
            position.point.x = this.isActive(0) ? newPosition.x : position.point.x;
            position.point.y = this.isActive(1) ? newPosition.y : position.point.y;
            position.point.z = this.isActive(2) ? newPosition.z : position.point.z;
        }

        // Bits 3 to 6 choose yaw, pitch, roll and FOV in turn.
        position.angle.yaw = this.isActive(3) ? (float) newAngle.y : position.angle.yaw;
        position.angle.pitch = this.isActive(4) ? (float) newAngle.x : position.angle.pitch;
        position.angle.roll = this.isActive(5) ? (float) newAngle.z : position.angle.roll;
        position.angle.fov = this.isActive(6) ? this.fov.get().floatValue() : position.angle.fov;
    }

    public boolean isActive(int bit)
    {
        // For example, active = 24 (binary 11000) sets bits 3 and 4, so only yaw and pitch are
        // applied.
        return ((this.active.get() >> bit) & 0x01) == 1;
    }

    @Override
    protected Clip create()
    {
        // Returns the client subclass, so a clip made through create also gets the client
        // rendering behaviour.
        return new BBSToolsTrackerClientClip();
    }
}
