package braridor.bbs_mod.camera.clips.misc;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The tracker clip of the client side: the same values as {@link TrackerClip}, and the widening
 * of the field of view while the tracked entity sprints.
 */
public class TrackerClientClip extends TrackerClip
{
    /** How much wider the view is drawn for the tracked entity's sprint (1: not at all). */
    public static float sprintFovFactor = 1F;
    /** The factor of the tick before, the sprint state and the tick the factor last stepped in. */
    public static float lastSprintFovFactor = 1F;
    public static boolean isSprinting;
    private static int lastFovTick = Integer.MIN_VALUE;

    /**
     * Once per tick the sprint factor eases a fifth of the way toward its target: 1.15 while the
     * tracked entity sprints, 1 otherwise (e.g. 1, 1.03, 1.054).
     */
    public static void updateSprintFov(boolean entitySprinting, int tick)
    {
        if (tick == lastFovTick)
        {
            return;
        }

        lastFovTick = tick;
        lastSprintFovFactor = sprintFovFactor;
        isSprinting = entitySprinting;
        sprintFovFactor += ((entitySprinting ? 1.15F : 1F) - sprintFovFactor) * 0.2F;
    }

    /** The field of view widened by the sprint factor, e.g. 70 at 1.15 gives 80.5. */
    public static double adjustFovForSprint(double fov)
    {
        return fov * sprintFovFactor;
    }

    /**
     * Whether the tracker shows the hand or the HUD of the tracked entity's view. The tracker clip
     * here only sets the field of view ({@link TrackerClip}), so it shows neither, and the hand,
     * HUD and level passes below have no entity view to put in place or to take back.
     */
    public static boolean shouldRenderHand()
    {
        return false;
    }

    public static boolean shouldRenderHud()
    {
        return false;
    }

    public static void applyBob(PoseStack matrices, float tickDelta)
    {}

    public static void beginHandRendering()
    {}

    public static void endHandRendering()
    {}

    public static void beginLevelRendering()
    {}

    public static void endLevelRendering()
    {}

    public static void beginHudRendering(GuiGraphicsExtractor graphics)
    {}

    public static void endHudRendering(GuiGraphicsExtractor graphics)
    {}
}
