/*
 * Drives the BOBJ mesh handlers through MixinBruecke against a mesh built from the shared fracture
 * model. One handler is the paused-bone cache that lets updateMesh skip re-skinning; the other is
 * the fracture draw that leaves out a broken bone's triangles. Each test starts from a dashboard
 * and a fresh mesh. The cleanup undoes every change to the shared model, the perf flag and the
 * fracture registries, because the model object outlives a single test.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.Protokollpass;
import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.fracture.FractureRenderContext;
import com.norraria.bbstools.client.fracture.FracturedBoneRegistry;
import com.norraria.bbstools.client.mixin.BOBJModelVAOAccessor;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The BOBJ mesh handlers, called as their mixins call them, on the mesh of models/fracture (the
 * body's triangle, then the head's).
 */
class BOBJNetzLogikTest
{
    BOBJModel model;
    Netz netz;

    @BeforeEach
    void netz()
    {
        Bedienung.dashboard();
        this.model = (BOBJModel) BBSModClient.getModels().getModel("fracture").model;
        this.netz = new Netz(this.model);
    }

    @AfterEach
    void zurueck()
    {
        // The model comes from BBSModClient and is shared, so its pose and matrices are reset and
        // the flag and registries cleared; otherwise a moved head would carry into the next test.
        this.netz.close();
        this.model.resetPose();
        this.model.getArmature().setupMatrices();
        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = false;
        FracturedBoneRegistry.clearAll();
        FractureRenderContext.reset();
    }

    /** The mesh as the mixin loader leaves it: with BOBJModelVAOAccessor. */
    private static class Netz extends BOBJModelVAO implements BOBJModelVAOAccessor
    {
        /**
         * Both fields hold the same objects handed to the superclass, so handlers reading through
         * the accessor see exactly the data this mesh skins.
         */
        private final BOBJLoader.CompiledData data;
        private final BOBJArmature armature;

        Netz(BOBJModel model)
        {
            super(model.getMeshData(), model.getArmature());
            this.data = model.getMeshData();
            this.armature = model.getArmature();
        }

        @Override
        public BOBJLoader.CompiledData bbstools$getData()
        {
            return this.data;
        }

        @Override
        public BOBJArmature bbstools$getArmature()
        {
            return this.armature;
        }
    }

    /** BOBJModelVAOPausedCacheMixin at the head of updateMesh: true cancels the skinning. */
    private boolean ueberspringen(long[] zustand, StencilMap stencilMap)
    {
        return MixinBruecke.rufeUndAbbrechen("BOBJModelVAOPausedCacheLogik", "skipWhenPosesUnchanged", zustand, stencilMap, this.netz);
    }

    @Test
    void unveraenderteposeWirdNichtNeuGehaeutet()
    {
        // The handler keeps its state between calls in this array, so every call in the test
        // passes the same one.
        long[] zustand = new long[2];

        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = true;
        this.model.getArmature().setupMatrices();
        // Expected results: the first call skins because nothing is cached yet, and the second
        // skips because no bone matrix moved. The third call carries a StencilMap and skins even
        // though the pose is unchanged.
        assertEquals(List.of(false, true, false), List.of(this.ueberspringen(zustand, null), this.ueberspringen(zustand, null), this.ueberspringen(zustand, new StencilMap())));

        // Moving the head changes its matrix, so the next call skins once and the call after it
        // skips again.
        this.model.getArmature().bones.get("head").transform.translate.x = 1F;
        this.model.getArmature().setupMatrices();
        assertEquals(List.of(false, true), List.of(this.ueberspringen(zustand, null), this.ueberspringen(zustand, null)));

        /* Switched off, every update skins */
        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = false;
        // Even with the state array already holding an unchanged pose, the handler must not skip
        // once the flag is false.
        assertEquals(false, this.ueberspringen(zustand, null));
    }

    @Test
    void nurGestauchterKopfWirdNeuGehaeutet()
    {
        long[] zustand = new long[2];

        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = true;
        this.model.getArmature().setupMatrices();
        assertEquals(false, this.ueberspringen(zustand, null));

        /* Changes only the head matrix's z scale */
        this.model.getArmature().bones.get("head").transform.scale.z = 2F;
        this.model.getArmature().setupMatrices();
        // A change to the z scale alone must still count as a new pose, so this update skins.
        assertEquals(false, this.ueberspringen(zustand, null));
    }

    @Test
    void gebrochenerKnochenWirdNichtGezeichnet()
    {
        IEntity darsteller = BaseFilmController.createEntity(new Film().replays.addReplay());
        Protokollpass pass = new Protokollpass();

        // FractureRenderContext must name the actor being drawn, because the bone is marked broken
        // for that actor.
        FractureRenderContext.push(darsteller);
        /* BOBJModelVAOFractureMixin around the draw in zeichnen: false lets the whole draw go ahead */
        assertEquals(false, MixinBruecke.rufe("BOBJModelVAOFractureLogik", "bedingtZeichnen", this.netz, pass, 6, 1, 0, 0));

        // Once the head is marked broken for this actor, the handler makes the draw itself and
        // returns true, so the original draw is not made.
        FracturedBoneRegistry.markFractured(darsteller, this.model.getArmature().bones.get("head").index);
        assertEquals(true, MixinBruecke.rufe("BOBJModelVAOFractureLogik", "bedingtZeichnen", this.netz, pass, 6, 1, 0, 0));
        // Of the six vertices (body triangle, then head triangle), only the body's are drawn: one
        // draw of 3 vertices starting at 0.
        assertEquals(List.of(List.of(3, 0)), pass.draws);
    }
}
