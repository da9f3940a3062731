/*
 * Checks that a mob form's pose and pose overlay lie on the game's mob model parts only while that
 * model is drawn. A test renderer for the pig calls the handlers through MixinBruecke. After
 * extracting its render state, it records the entity and stamps the state. Around the draw, it
 * applies the pose, notes the head and body values in GEZEICHNET, and resets the parts. The same
 * two ModelPart objects sit in the pig model and in MobFormRenderer's part map, so the test can
 * read back exactly what the handler applied.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.MobForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.MobFormRenderer;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.utils.pose.PoseTransform;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A mob form's pose on the parts of the game's mob model while the mob draws, called as the mixins would. */
class MobFormPoseTest
{
    /**
     * Static so that the renderer the dispatcher builds and the test both see the same part
     * objects.
     */
    private static final ModelPart KOPF = new ModelPart(Map.of());
    private static final ModelPart KOERPER = new ModelPart(Map.of("head", KOPF));
    /**
     * Holds one entry per draw: head y, head x rotation, body x and body y scale, as the parts
     * stood during the draw.
     */
    private static final List<String> GEZEICHNET = new ArrayList<>();

    /** The pig's renderer as the loader makes it: the mixins' calls after its extraction and around its model's draw. */
    static class Schwein extends LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>
    {
        Schwein(EntityRendererProvider.Context context)
        {
            super(context, new EntityModel<>(new ModelPart(Map.of("body", KOERPER))), 0.7F);
        }

        @Override
        public LivingEntityRenderState createRenderState()
        {
            return new LivingEntityRenderState();
        }

        @Override
        public void extractRenderState(LivingEntity entity, LivingEntityRenderState state, float partialTick)
        {
            MixinBruecke.rufe("EntitaetVersandLogik", "merken", state, entity);
            MixinBruecke.rufe("LivingEntityPoseLogik", "stempeln", state);
        }

        @Override
        public void submit(LivingEntityRenderState state, PoseStack stack, SubmitNodeCollector collector)
        {
            MixinBruecke.rufe("ModelFeatureRendererLogik", "auflegen", state);
            // Read between auflegen and zuruecksetzen, so the entry shows the parts with the
            // form's pose on them.
            GEZEICHNET.add(KOPF.y + " " + KOPF.xRot + " " + KOERPER.x + " " + KOERPER.yScale);
            MixinBruecke.rufe("ModelFeatureRendererLogik", "zuruecksetzen");
        }
    }

    @AfterEach
    void aufraeumen()
    {
        // The part map and the list are both static, so both are emptied after each test.
        MobFormRenderer.getParts().clear();
        GEZEICHNET.clear();
    }

    @Test
    void poseLiegtNurWaehrendDesZeichnensAuf()
    {
        Bedienung.dashboard();
        EntityRendererRegistry.register(EntityTypes.PIG, Schwein::new);
        // Reloading makes the dispatcher build its renderers again, now with Schwein for the pig.
        Minecraft.getInstance().getEntityRenderDispatcher().onResourceManagerReload();
        // The parts the renderer takes from the pig model through the children accessor, which the loader adds.
        MobFormRenderer.getParts().put(PathfinderMob.class, Map.of("head", KOPF, "body", KOERPER));
        // The pig's own head pose, which must be back in place once the form's draw ends.
        KOPF.y = 10F;
        KOPF.xRot = 0.1F;

        MobForm form = new MobForm();
        PoseTransform kopf = form.pose.get().get("head");
        PoseTransform kopfDrauf = form.poseOverlay.get().get("head");
        PoseTransform koerperDrauf = form.poseOverlay.get().get("body");

        form.mobID.set("minecraft:pig");
        kopf.translate.y = 2F;
        kopf.rotate.x = 0.5F;
        // A fix blends the overlay in by that fraction; none adds it (scale as an offset from 1).
        kopfDrauf.translate.y = 4F;
        kopfDrauf.fix = 0.5F;
        koerperDrauf.translate.x = 1F;
        koerperDrauf.scale.set(1.5F);

        FormSammler.mitSammler(new SubmitNodeStorage(), () -> FormUtilsClient.render(form, new FormRenderingContext()
            .set(FormRenderType.ENTITY, null, new PoseStack(), 0xF000F0, 0, 0F)));

        // Outside a mob form's draw the pig keeps its own pose.
        PathfinderMob schwein = EntityTypes.PIG.create(null, EntitySpawnReason.LOAD);
        Schwein renderer = (Schwein) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(schwein);

        renderer.submit(renderer.createRenderState(schwein, 0F), new PoseStack(), new SubmitNodeStorage());

        // First entry, inside the form's draw: head y is 10 + lerp(2, 4, 0.5) = 13 and head x
        // rotation is 0.1 + lerp(0.5, 0, 0.5) = 0.35. Body x is 0 + 1 = 1, and body scale is 1 +
        // (1.5 − 1) = 1.5. Second entry, the pig drawn on its own, shows its own values with the
        // overlay gone.
        assertEquals(List.of("13.0 0.35 1.0 1.5", "10.0 0.1 0.0 1.0"), GEZEICHNET);
        // Applying the pose leaves the form's own pose values unchanged.
        assertEquals(2F, kopf.translate.y);
    }
}
