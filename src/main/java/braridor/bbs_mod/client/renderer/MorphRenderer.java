package braridor.bbs_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.morphing.Morph;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws an entity that wears a morph as its form instead of its own model; the form is handed to
 * {@link MorphAufschub}, which draws it after the level's solid features.
 */
public final class MorphRenderer
{
    /** The entity a render state was extracted from. */
    public static final RenderStateDataKey<Entity> ENTITY_AM_ZUSTAND = RenderStateDataKey.create(() -> "bbs:entity");

    private MorphRenderer()
    {}

    /** The entity behind the render state, or null when none was stored with it. */
    public static Entity entityVon(EntityRenderState state)
    {
        return state == null ? null : ((FabricRenderState) state).getData(ENTITY_AM_ZUSTAND);
    }

    public static boolean renderPlayer(AbstractClientPlayer player, float yaw, float transition, PoseStack stack, SubmitNodeCollector collector, int light)
    {
        return renderLivingEntity(player, yaw, transition, stack, collector, light, OverlayTexture.NO_OVERLAY);
    }

    /** Hands the entity's morph form over to be drawn; false (the entity's own model is drawn) without one. */
    public static boolean renderLivingEntity(LivingEntity entity, float yaw, float transition, PoseStack stack, SubmitNodeCollector collector, int light, int overlay)
    {
        Morph morph = Morph.getMorph(entity);
        Form form = morph == null ? null : morph.getForm();

        if (form == null)
        {
            return false;
        }

        MorphAufschub.einreichen(form, new MCEntity(entity), stack, light, overlay, transition);

        return true;
    }
}
