/*
 * Checks the crowd fast path. A model render, once the active film holds at least
 * ARMY_REPLAY_THRESHOLD replays, is queued into a per-model batch instead of being drawn on its
 * own. A flush then draws the batch and records counters. menge() builds a film controller with
 * one model-form replay per name, kontext() makes a render context shifted along X, and
 * einordnen() asks the fast-path logic whether a render is taken. Further tests cover the routing
 * reasons, the shared animation bake cache's byte counting, and the skinned mesh built from a
 * cubic model. Every setting and cache these tests change is shared static state, so teardown sets
 * all of them back.
 */
package com.norraria.bbstools.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.norraria.bbstools.client.bbs.fastpath.AnimationBakeCache;
import com.norraria.bbstools.client.bbs.fastpath.BackgroundBaker;
import com.norraria.bbstools.client.bbs.fastpath.CrowdRouter;
import com.norraria.bbstools.client.bbs.fastpath.FastPathBatch;
import com.norraria.bbstools.client.bbs.fastpath.FastPathRenderer;
import com.norraria.bbstools.client.bbs.fastpath.Tier2hInstancedDraw;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.blendertransform.BaseFilmControllerActiveStashLogik;
import com.norraria.blendertransform.FlushLogik;
import com.norraria.blendertransform.ModelFormRendererFastPathLogik;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelQuad;
import braridor.bbs_mod.cubic.data.model.ModelVertex;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.WorldFilmController;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The crowd fast path: routing model renders into one batch per model, the skinned mesh, the background baker. */
class SchnellpfadTest
{
    @AfterEach
    void zuruecksetzen()
    {
        // Restores the configuration defaults and empties the baker, batch counters, mesh and bake
        // caches that these tests fill.
        BBSPerfConfig.ENABLE_FAST_PATH = false;
        BBSPerfConfig.ENABLE_BG_BAKE = false;
        BBSPerfConfig.ARMY_REPLAY_THRESHOLD = 64;
        BBSPerfConfig.FAST_PATH_MAX_BONES = 64;
        BBSPerfConfig.liveReplayCount = 0;
        BBSPerfConfig.currentEntityRef = null;
        BackgroundBaker.setActive(null);
        BackgroundBaker.reset();
        FastPathBatch.resetCounters();
        // The empty batch empties the deferred snapshot the flush left.
        Tier2hInstancedDraw.captureForDeferred();
        SkinnedMeshCache.clear();
        AnimationBakeCache.clear();
    }

    /**
     * One replay per model name, each with its own ModelForm; the same name may repeat so several
     * replays share a model.
     */
    private static BaseFilmController menge(String... modelle) throws Exception
    {
        ClientStart.start();

        BaseFilmController controller = new WorldFilmController(new Film(), 0, -1);

        for (String modell : modelle)
        {
            ModelForm form = new ModelForm();

            form.model.set(modell);
            controller.film.replays.addReplay().form.set(form);
        }

        controller.createEntities();

        return controller;
    }

    /**
     * The X shift lands in the world matrix's m30, and the transition 0.5 is carried into each
     * submission.
     */
    private static FormRenderingContext kontext(IEntity entity, float x)
    {
        PoseStack stack = new PoseStack();

        stack.translate(x, 0F, 0F);

        return new FormRenderingContext().set(FormRenderType.ENTITY, entity, stack, 15, 0, 0.5F);
    }

    private static Object[] einordnen(FormRenderingContext context)
    {
        ModelFormRenderer renderer = (ModelFormRenderer) FormUtilsClient.getRenderer(context.entity.getForm());

        // Element 0 tells whether the fast path took over the render.
        return ModelFormRendererFastPathLogik.classify(renderer, context, null, null);
    }

    @Test
    void mengeWirdJeModellGesammeltUndGezeichnet() throws Exception
    {
        // Three replays over two models; with the threshold at 3 this film just reaches crowd
        // size.
        BaseFilmController controller = menge("rigarm", "rigbein", "rigarm");

        BBSPerfConfig.ARMY_REPLAY_THRESHOLD = 3;
        // BaseFilmController#update stashes the controller; its entities are the live replays.
        BaseFilmControllerActiveStashLogik.stashActive(controller);
        BBSPerfConfig.ENABLE_FAST_PATH = true;

        for (int i = 0; i < 3; i++)
        {
            // ModelFormRenderer#render3D is cancelled: the batch draws it.
            assertEquals(Boolean.TRUE, einordnen(kontext(controller.getEntities().get(i), i))[0]);
        }

        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();
        List<FastPathBatch.Submission> arme = batch.get("rigarm");

        assertEquals(Set.of("rigarm", "rigbein"), batch.keySet());
        // The "rigarm" list holds entities 0 and 2 in order, so its second entry is entity 2,
        // shifted by 2 on X.
        assertSame(controller.getEntities().get(2), arme.get(1).entity);
        assertEquals(2F, arme.get(1).worldMatrix.m30());
        assertEquals(0.5F, arme.get(1).transition);

        // BaseFilmController#render's end draws the frame's batch once.
        FlushLogik.flush();

        // 3 submissions over 2 distinct models, and the flush leaves the batch empty.
        assertEquals(3, BBSPerfConfig.fastPathLastFrameSubmissions);
        assertEquals(2, BBSPerfConfig.fastPathLastFrameUniqueModels);
        assertEquals(0, FastPathBatch.currentBatchSize());
    }

    /** The plain renderer counts only the submissions it drew: one without a renderer is not drawn. */
    @Test
    void nurGezeichneteZaehlen() throws Exception
    {
        BaseFilmController controller = menge("rigarm");
        IEntity entity = controller.getEntities().get(0);

        // The GPU tier is switched off so the plain renderer draws; the finally restores it
        // because teardown does not reset this flag.
        BBSPerfConfig.ENABLE_TIER2_GPU = false;
        FastPathRenderer.resetCounters();
        // The submission's first argument is null, so the plain renderer neither counts it as
        // drawn nor as failed.
        FastPathBatch.submit(new FastPathBatch.Submission(null, entity, new ModelInstance("figur", new Model()), (ModelForm) entity.getForm(), new Matrix4f(), 15, 0, -1, 0F, false));

        try
        {
            FastPathBatch.flush();
        }
        finally
        {
            BBSPerfConfig.ENABLE_TIER2_GPU = true;
        }

        assertEquals(0, BBSPerfConfig.fastPathRendered);
        assertEquals(0, BBSPerfConfig.fastPathRenderFailed);
    }

    @Test
    void nurSchlichteModelleNehmenDenSchnellpfad() throws Exception
    {
        BaseFilmController controller = menge("rigarm", "rigarm");
        IEntity erstes = controller.getEntities().get(0);
        ModelForm form = (ModelForm) erstes.getForm();
        ModelInstance arm = ModelFormRenderer.getModel(form);

        // With the threshold at 2 the two-replay film is a crowd, but the fast path is still off,
        // hence DISABLED.
        BBSPerfConfig.ARMY_REPLAY_THRESHOLD = 2;
        assertEquals(CrowdRouter.Reason.DISABLED, CrowdRouter.classify(form, arm, kontext(erstes, 0)));
        BBSPerfConfig.ENABLE_FAST_PATH = true;

        // Below the crowd size nothing is queued.
        assertEquals(Boolean.FALSE, einordnen(kontext(erstes, 0))[0]);
        BaseFilmControllerActiveStashLogik.stashActive(controller);

        FormRenderingContext picking = kontext(erstes, 0);

        picking.stencilMap = new StencilMap();
        assertEquals(CrowdRouter.Reason.STENCIL_MAP, CrowdRouter.classify(form, arm, picking));
        assertEquals(CrowdRouter.Reason.ACCEPTED, CrowdRouter.classify(form, arm, kontext(erstes, 0)));
        // One bone fewer than the model has puts it just over the limit.
        BBSPerfConfig.FAST_PATH_MAX_BONES = arm.model.getAllBOBJBones().size() - 1;
        assertEquals(CrowdRouter.Reason.BONE_COUNT_HIGH, CrowdRouter.classify(form, arm, kontext(erstes, 0)));
        BBSPerfConfig.FAST_PATH_MAX_BONES = 64;

        Zombie zombie = new Zombie(new ClientLevel(Level.OVERWORLD, null));

        zombie.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(new Item(), 1));
        // An item in the off hand of a zombie-backed entity rules it out.
        assertEquals(CrowdRouter.Reason.HAS_ACTIVE_ITEMS, CrowdRouter.classify(form, arm, kontext(new MCEntity(zombie), 0)));

        // The selected replay is edited live, so it stays out of the batch.
        BBSPerfConfig.currentEntityRef = erstes;
        assertEquals(Boolean.FALSE, einordnen(kontext(erstes, 0))[0]);
        assertEquals(0, FastPathBatch.currentBatchSize());
    }

    @Test
    void hintergrundbackenVerwirftKleineFilme() throws Exception
    {
        BaseFilmController controller = menge("rigarm", "rigarm");
        IEntity erstes = controller.getEntities().get(0);

        // One bound signature group with one baked frame.
        AnimationBakeCache.bind(erstes, AnimationBakeCache.signatureOf("rigarm", new float[] {1}));
        AnimationBakeCache.put(erstes, 0, new float[16]);
        BaseFilmControllerActiveStashLogik.stashActive(controller);
        BBSPerfConfig.ARMY_REPLAY_THRESHOLD = 2;
        BBSPerfConfig.ENABLE_BG_BAKE = true;
        Main.input("tick 1");

        // A crowd keeps its bake (its BOBJ models are not baked here).
        assertEquals(1, AnimationBakeCache.signatureGroups());
        // Raising the threshold to 3 makes this two-replay film too small, so the next tick drops
        // the bake.
        BBSPerfConfig.ARMY_REPLAY_THRESHOLD = 3;
        Main.input("tick 1");
        assertEquals(0, AnimationBakeCache.signatureGroups());
    }

    @Test
    void bindenGibtEigeneFrameFrei() throws Exception
    {
        IEntity erstes = menge("rigarm").getEntities().get(0);

        // A frame the entity baked before the baker binds it to its signature's shared map.
        AnimationBakeCache.put(erstes, 0, new float[16]);
        AnimationBakeCache.bind(erstes, AnimationBakeCache.signatureOf("rigarm", new float[] {1}));

        assertEquals(0L, BBSPerfConfig.armyBakeBytes);
        assertEquals(0L, BBSPerfConfig.armyBakeUnique);
    }

    @Test
    void entwertenEinerGeteiltenBindungZaehltJedenFrameEinmal() throws Exception
    {
        BaseFilmController controller = menge("rigarm", "rigarm");
        IEntity erstes = controller.getEntities().get(0);
        IEntity zweites = controller.getEntities().get(1);

        // Both entities share one signature, so the single frame put for the first is shared.
        AnimationBakeCache.bind(erstes, AnimationBakeCache.signatureOf("rigarm", new float[] {1}));
        AnimationBakeCache.bind(zweites, AnimationBakeCache.signatureOf("rigarm", new float[] {1}));
        AnimationBakeCache.put(erstes, 0, new float[16]);
        AnimationBakeCache.invalidateEntity(erstes);
        AnimationBakeCache.invalidateEntity(zweites);

        // Invalidating both brings the byte count back to 0, so the shared frame was subtracted
        // once, not once per entity.
        assertEquals(0L, BBSPerfConfig.armyBakeBytes);
    }

    @Test
    void hautnetzAusKubischemModell()
    {
        Model model = new Model();
        ModelGroup body = new ModelGroup("body");
        ModelGroup arm = new ModelGroup("arm");

        // The arm (bone 1) has the same face as the body, turned 90 degrees about Z.
        arm.index = 1;
        body.cubes.add(wuerfel(0F));
        arm.cubes.add(wuerfel(90F));
        body.children.add(arm);
        model.topGroups.add(body);

        ModelInstance instance = new ModelInstance("figur", model);
        SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(instance);

        // Two cubes of one four-vertex quad give 8 vertices over 2 bones; the first two positions
        // are (1,0,0) and (1,1,0).
        assertEquals(8, ir.vertCount);
        assertEquals(2, ir.boneCount);
        assertArrayEquals(new float[] {1, 0, 0, 1, 1, 0}, Arrays.copyOf(ir.positions, 6));
        // About the pivot (origin) (1, 0) turns to (0, 1) and the normal to +Y.
        assertArrayEquals(new float[] {0, 1, 0}, Arrays.copyOfRange(ir.positions, 12, 15), 1e-5F);
        assertEquals(1F, ir.normals[13], 1e-5F);
        // Index 2 is vertex 1's u, 1/4.
        assertEquals(0.25F, ir.uvs[2]);
        // Four bone slots per vertex: vertex 4 starts at 16 with bone 1 at full weight.
        assertArrayEquals(new int[] {1, 0, 0, 0}, Arrays.copyOfRange(ir.boneIndices, 16, 20));
        assertEquals(1F, ir.weights[16]);
        // A second lookup returns the cached mesh, and an instance without a model gives null.
        assertSame(ir, SkinnedMeshCache.getOrBuild(instance));
        assertNull(SkinnedMeshCache.getOrBuild(new ModelInstance("leer", null)));
    }

    /**
     * One quad facing +X with vertices (1, i, 0) and u = i/4, its cube turned about Z by the given
     * angle.
     */
    private static ModelCube wuerfel(float drehung)
    {
        ModelCube cube = new ModelCube();
        ModelQuad quad = new ModelQuad();

        cube.rotate.z = drehung;
        quad.normal.set(1, 0, 0);
        cube.quads.add(quad);

        for (int i = 0; i < 4; i++)
        {
            ModelVertex vertex = new ModelVertex();

            vertex.vertex.set(1, i, 0);
            vertex.uv.set(i / 4F, 0.5F);
            quad.vertices.add(vertex);
        }

        return cube;
    }
}
