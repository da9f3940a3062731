/*
 * Wires the mod into BBS and Fabric when the client starts. Most calls here only register
 * callbacks, commands, renderers or clip types, and the real work happens later in those
 * callbacks. Per-tick work goes through two END_CLIENT_TICK listeners: one drains UI state, the
 * other feeds film-controller entities into the fracture system. The upload thread is started on
 * CLIENT_STARTED and stopped on CLIENT_STOPPING. Fracture state is wiped on stop and on
 * disconnect. Risky BBS calls sit in their own try blocks, so one failure is logged and the rest
 * of init still runs.
 */
package com.norraria.bbstools.client;

import com.norraria.bbstools.BBSToolsMod;
import com.norraria.bbstools.client.clip.BlockAnimationClientClip;
import com.norraria.bbstools.client.clip.UIBBSToolsAddCameraClip;
import com.norraria.bbstools.client.fracture.ModelFractureClientClip;
import com.norraria.bbstools.client.fracture.ModelRagdollProxyClientClip;
import com.norraria.bbstools.client.fracture.PhysicsBlockDestructionClientClip;
import com.norraria.bbstools.client.fracture.UIModelFractureClip;
import com.norraria.bbstools.client.fracture.UIModelRagdollProxyClip;
import com.norraria.bbstools.client.fracture.UIPhysicsBlockDestructionClip;
import com.norraria.bbstools.client.hitbox.UIDamageHitboxClip;
import com.norraria.bbstools.clip.BBSToolsAddCameraClip;
import com.norraria.bbstools.hitbox.DamageHitboxClip;

import java.lang.reflect.Method;
import java.util.List;

import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.ui.utils.icons.Icons;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric calls onInitializeClient once, as the client-side entrypoint of the mod.
 */
public final class BBSToolsModClient implements ClientModInitializer
{
    /**
     * Nearly every call registers a listener or command, so its effect starts only when the
     * matching event or command fires. Order matters mostly where a hook reads state that another
     * registration sets up earlier in this method.
     */
    @Override
    public void onInitializeClient()
    {
        // Logged before any hook is registered, so this line marks where client init begins in the
        // log.
        BBSToolsMod.LOG.info("BBSTools client init");

        /* Collect the features that register, for the optimize overlay. */
        com.norraria.bbstools.sonden.Messregister.HALTER.aktiv = new com.norraria.bbstools.sonden.Sammelregister();

        /* Register the client addon with BBS's event bus. */
        braridor.bbs_mod.BBSMod.events.register(
            new com.norraria.bbstools.client.addon.BBSToolsAddon());

        /* Per-tick UI drain: bake-menu sync plus both preview overlays. */
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
            .register(client ->
            {
                // These three static calls run in this order at the end of every client tick,
                // including ticks when no film or overlay is open.
                com.norraria.bbstools.client.qol.BakeMenuSync.tick();
                com.norraria.bbstools.client.campreview
                    .UICameraPreviewOverlay.tickAlle();
                com.norraria.bbstools.client.campreview
                    .UIClipPreviewLayer.tickAlle();
            });

        /* Count rendered frames once per real frame. */
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.END_MAIN
            .register(ctx ->
            {
                // This counter is bumped from END_MAIN, which fires once per rendered world frame.
                // Frames where no level is rendered do not advance it.
                com.norraria.bbstools.perf.BBSPerfConfig.bbstoolsRenderFrameId++;
            });

        com.norraria.bbstools.client.ui.theme.BBSToolsTransparency.register();

        /* Startup banners. */
        com.norraria.bbstools.BBSToolsMod.LOG.info(
            "UI Overhaul ready — theme={}, mixins=[toggle, button, scrollbar, icon, bg-alpha]",
            "BBSTools");

        // The banner lines only log text; editing them changes nothing but the log output.
        com.norraria.bbstools.BBSToolsMod.LOG.info(
            "UI Overhaul shortcuts: Ctrl+Alt+T transparency · Ctrl+, settings · Ctrl+H undo · Ctrl+Shift+R replay dock · Ctrl+Shift+Z/Y undo/redo step · Shift+F9 keybind editor");
        com.norraria.bbstools.BBSToolsMod.LOG.info(
            "UI Overhaul commands: /bbsdebug ui-info · transparency · overlays · undo-history · replay-dock · settings");

        /* Set BBS's default accent color. */
        try
        {
            // The value fills only the low 24 bits, so its top byte is zero.
            int desiredAccent = 0x4D9CFF;
            // Any Throwable, such as a missing settings field or a failing set, is downgraded to a
            // warning so init continues.
            braridor.bbs_mod.BBSSettings.primaryColor.set(desiredAccent, 0);
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.warn(
                "Failed to set BBS primary color: {}", t.toString());
        }

        /* Soft bridges to optional mods. */
        com.norraria.bbstools.client.ragdoll.BBSPhysicsModBridge.init();

        com.norraria.bbstools.client.flashback.FlashbackBridge.isAvailable();
        com.norraria.bbstools.client.flashback.FlashbackBridgeCommand.register();

        /* Load persisted keybind overrides. */
        com.norraria.bbstools.client.keybinds.KeybindOverrides.loadFromDisk();

        com.norraria.bbstools.client.fracture.FracturePhysicsBridge.init();

        /* Fracture test command, dev environment only. */
        if (com.norraria.bbstools.client.qol.QuickWinKeybinds.DEV_ENV)
        {
            // DEV_ENV gates four registrations in this method: this one, the crowd-mode command
            // and both fast-path commands. Outside the dev environment none of them exist.
            com.norraria.bbstools.client.fracture.FractureTestCommand.register();
        }

        com.norraria.bbstools.client.skin.SkinFetchCommand.register();

        com.norraria.bbstools.client.tracker.TrackerFovPresets.register();

        com.norraria.bbstools.client.perf.CinematicDistanceCommand.register();

        com.norraria.bbstools.client.tracker.SprintFovManualCommand.register();

        com.norraria.bbstools.client.fx.effects.GlitchEffect.register();

        com.norraria.bbstools.client.perf.CinematicProfileCommand.register();
        com.norraria.bbstools.client.cinematic.TimeOfDayCommand.register();
        com.norraria.bbstools.client.ui.ReplayCrowdModeToggle.install();
        if (com.norraria.bbstools.client.qol.QuickWinKeybinds.DEV_ENV)
        {
            com.norraria.bbstools.client.cinematic.CrowdModeCommand.register();
        }
        /* Fast-path debug commands, dev environment only. */
        if (com.norraria.bbstools.client.qol.QuickWinKeybinds.DEV_ENV)
        {
            com.norraria.bbstools.client.cinematic.FastPathCommand.register();
        }
        if (com.norraria.bbstools.client.qol.QuickWinKeybinds.DEV_ENV)
        {
            com.norraria.bbstools.client.cinematic.ReplayFastPathCommand.register();
        }
        com.norraria.bbstools.client.bbs.fastpath.Tier2hInstancedDraw.register();
        com.norraria.bbstools.client.bbs.fastpath.CacheBarRenderer.register();
        com.norraria.bbstools.client.bbs.fastpath.BackgroundBaker.register();

        com.norraria.bbstools.client.perf.WorldGpuTimer.register();

        com.norraria.bbstools.client.hud.BBSPerfHudRenderer.register();
        com.norraria.bbstools.client.render.texture.BBSToolsTextureEnhancer.register();

        /* Hand the GLFW window handle to BBSUploadThread once the client
         * has started, and shut it down when the client stops. */
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STARTED
            .register(client ->
            {
                // The native GLFW window handle is read inside CLIENT_STARTED, so the upload
                // thread is set up only after the client has finished starting.
                long handle = client.getWindow().handle();
                com.norraria.bbstools.perf.BBSUploadThread.initOnClient(handle);
            });
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
            .register(client ->
            {
                // Two separate CLIENT_STOPPING listeners are registered in this method, this one
                // and the fracture wipe, and both run when the client stops.
                com.norraria.bbstools.perf.BBSUploadThread.shutdown();
            });

        com.norraria.bbstools.client.cinematic.SkyFreezeCommand.register();

        com.norraria.bbstools.client.level.DeleteGrassCommand.register();

        /* Editor camera handler, only when BBS Renewed doesn't ship its own. */
        if (!isBBSRenewedPresent())
            com.norraria.bbstools.client.editorcam.EditorCamHandler.register();

        com.norraria.bbstools.client.film.RecordFromCursorHandler.register();

        com.norraria.bbstools.client.film.RecordFromKeyframesHandler.register();

        com.norraria.bbstools.client.qol.QuickWinKeybinds.register();

        com.norraria.bbstools.client.ui.EditorShortcuts.register();

        com.norraria.bbstools.client.timeline.RippleDeleteCommand.register();

        com.norraria.bbstools.client.blockanim.BlockAnimationCommands.register();

        com.norraria.bbstools.client.blockanim.BlockAnimationRenderer.register();

        com.norraria.bbstools.client.blockspawn.BlockSpawnAnimEffect.register();
        com.norraria.bbstools.client.blockspawn.BlockSpawnAnimCommand.register();

        /* Register the block-animation action clip type. */
        try
        {
            // Keyed as bbs:block_animation, with BlockAnimationClientClip as the class the
            // action-clip factory builds. Unlike the four clip types registered further down, no
            // UIClip editor panel is attached here.
            braridor.bbs_mod.BBSMod.getFactoryActionClips().register(
                Link.bbs("block_animation"),
                BlockAnimationClientClip.class,
                new braridor.bbs_mod.camera.clips.ClipFactoryData(
                    Icons.BLOCK, 0xffaa22));
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Block-animation action clip registered (bbs:block_animation)");
        }
        catch (Throwable t)
        {
            // The error is logged with its stack trace and init continues, so a failure disables
            // only this clip type.
            com.norraria.bbstools.BBSToolsMod.LOG.error(
                "Failed to register block_animation clip type", t);
        }

        /* Replace the zombie renderer with the BBS textured one. */
        try
        {
            // Registered for the zombie entity type as a whole, so the renderer factory applies to
            // every zombie rather than only ragdoll ones.
            net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry
                .register(net.minecraft.world.entity.EntityTypes.ZOMBIE,
                    com.norraria.bbstools.client.ragdoll.BBSTexturedZombieRenderer::new);
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Registered BBSTexturedZombieRenderer — " +
                "/ragdollswap Player will carry BBS skin onto the zombie ragdoll.");
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.warn(
                "Failed to register BBSTexturedZombieRenderer: {}", t.toString());
        }

        com.norraria.bbstools.client.fracture.GravityGunHandler.register();

        com.norraria.bbstools.client.fracture.GravityGunHud.register();
        com.norraria.bbstools.client.fracture.BlockDestructionWireframe.register();

        com.norraria.bbstools.client.campreview.CameraPreviewRegistry.register();

        com.norraria.bbstools.client.keybinds.AxesToggleKeyFix.register();

        /* Register the fracture, block-destruction, ragdoll-proxy and
         * add-camera clip types together with their editor panels. */
        try
        {
            // Each clip type is registered in two steps: a factory entry keyed by its Link, then a
            // UIClip editor panel for the same class. Both steps share one try, so if the factory
            // step throws, the panel is never registered.
            braridor.bbs_mod.BBSMod.getFactoryActionClips().register(
                Link.bbs("model_fracture"),
                ModelFractureClientClip.class,
                new braridor.bbs_mod.camera.clips.ClipFactoryData(
                    Icons.BLOCK, 0xff6633));
            UIClip.register(ModelFractureClientClip.class, UIModelFractureClip::new);
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Fracture action clip registered (bbs:model_fracture)");
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.error(
                "Failed to register fracture clip type", t);
        }

        try
        {
            braridor.bbs_mod.BBSMod.getFactoryActionClips().register(
                Link.bbs("physics_block_destruction"),
                PhysicsBlockDestructionClientClip.class,
                new braridor.bbs_mod.camera.clips.ClipFactoryData(
                    Icons.BLOCK, 0xff9900));
            // Each clip type has its own try, so a failure here does not undo the fracture
            // registration above it.
            UIClip.register(PhysicsBlockDestructionClientClip.class, UIPhysicsBlockDestructionClip::new);
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Block-destruction clip registered (bbs:physics_block_destruction)");
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.error(
                "Failed to register block-destruction clip type", t);
        }

        try
        {
            braridor.bbs_mod.BBSMod.getFactoryActionClips().register(
                Link.bbs("model_ragdoll_proxy"),
                ModelRagdollProxyClientClip.class,
                new braridor.bbs_mod.camera.clips.ClipFactoryData(
                    Icons.LIMB, 0xff5577));
            UIClip.register(ModelRagdollProxyClientClip.class, UIModelRagdollProxyClip::new);
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Ragdoll-proxy clip registered (bbs:model_ragdoll_proxy)");
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.error(
                "Failed to register ragdoll-proxy clip type", t);
        }

        try
        {
            // This is a camera clip, so it goes to the camera-clip factory instead of the
            // action-clip factory used for the other types.
            braridor.bbs_mod.BBSMod.getFactoryCameraClips().register(
                Link.bbs("bbstools_add_camera"),
                BBSToolsAddCameraClip.class,
                new braridor.bbs_mod.camera.clips.ClipFactoryData(
                    Icons.CAMERA, 0x4ec1ff));
            UIClip.register(BBSToolsAddCameraClip.class, (clip, editor) -> new UIBBSToolsAddCameraClip(clip, editor));
            // DamageHitboxClip gets an editor panel and a wireframe hook but no factory entry in
            // this method. Because they share the Add Camera try, an exception in the camera
            // registration skips both.
            UIClip.register(DamageHitboxClip.class, (clip, editor) -> new UIDamageHitboxClip(clip, editor));
            UIDamageHitboxClip.registerWireframe();
            com.norraria.bbstools.BBSToolsMod.LOG.info(
                "Add Camera clip registered (bbs:bbstools_add_camera)");
        }
        catch (Throwable t)
        {
            com.norraria.bbstools.BBSToolsMod.LOG.error(
                "Failed to register Add Camera clip type", t);
        }

        com.norraria.bbstools.client.campreview.ActiveCameraClipRegistry.register();
        com.norraria.bbstools.client.campreview.ClipViewportFramebuffers.register();
        com.norraria.bbstools.client.campreview.CameraFrustumMeshRenderer.register();
        com.norraria.bbstools.client.campreview.CameraMeshToggleHandler.register();

        /* Fracture tick hook: walks every film controller's entities
         * (reflectively through values()) for fracture playback, then
         * ticks the watchers and physics with the last controller's tick. */
        int[] lastTickHolder = {-1};
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
            .register(client ->
            {
                try
                {
                    // Fetched fresh every tick. With no controllers the loop body never runs and
                    // representativeTick stays 0.
                    List<BaseFilmController> controllers = braridor.bbs_mod.BBSModClient.getFilms().getControllers();
                    int representativeTick = 0;
                    for (BaseFilmController controller : controllers)
                    {
                        int tick = controller.getTick();
                        // Overwritten for each controller, so after the loop it holds the last
                        // controller's tick in list order. For example, controllers at ticks 40
                        // and 12 leave 12.
                        representativeTick = tick;
                        // The entity container is handled as a plain Object, and its values()
                        // method is found by reflection. Any container type with a public
                        // no-argument values() returning an Iterable works.
                        Object entitiesMap = controller.getEntities();
                        if (entitiesMap != null)
                        {
                            try
                            {
                                // getMethod finds only public methods. A missing method or a
                                // failing invoke is swallowed by the inner catch, which skips only
                                // this controller's entities.
                                Method valuesMethod = entitiesMap.getClass().getMethod("values");
                                Object values = valuesMethod.invoke(entitiesMap);
                                if (values instanceof Iterable<?> iter)
                                {
                                    for (Object actor : iter)
                                    {
                                        // Values that are not IEntity are skipped. Each entity
                                        // receives its own controller's tick, not the
                                        // representative one.
                                        if (actor instanceof IEntity ie)
                                        {
                                            com.norraria.bbstools.client.fracture.FractureRegistry
                                                .onPlaybackTick(ie, tick);
                                        }
                                    }
                                }
                            }
                            catch (Throwable ignored) {}
                        }
                    }
                    // The watchers run only after every controller's entities have been fed. They
                    // also run when there are no controllers, in which case they receive 0.
                    com.norraria.bbstools.client.fracture.CollisionWatcher.onClientTick(representativeTick);
                    com.norraria.bbstools.client.fracture.VelocityDropWatcher.onClientTick(representativeTick);
                    // A single-element array lets the lambda store a value, because captured local
                    // variables must be effectively final.
                    lastTickHolder[0] = representativeTick;
                    // These three calls take no tick argument and run on every client tick once
                    // the watchers are done.
                    com.norraria.bbstools.client.fracture.BonePhysicsSimulator.onClientTick();
                    com.norraria.bbstools.client.fracture.BlockShatterPropagator.onClientTick();
                    com.norraria.bbstools.client.fracture.BlockShatterPropagator.tickBodyCountReports();
                }
                catch (Throwable t)
                {
                    // Logged at debug level only, so errors stay hidden unless debug logging is
                    // on. The hook simply runs again on the next tick.
                    com.norraria.bbstools.BBSToolsMod.LOG.debug(
                        "Fracture tick hook error: {}", t.toString());
                }
            });

        /* Drop all fracture state on client stop and on disconnect. */
        Runnable wipeFractureState = () ->
        {
            // One Runnable serves both client stop and disconnect. Leaving a world therefore
            // clears the same eleven fracture stores as quitting does, before another world loads.
            com.norraria.bbstools.client.fracture.FractureRegistry.clearAll();
            com.norraria.bbstools.client.fracture.CollisionWatcher.clearAll();
            com.norraria.bbstools.client.fracture.VelocityDropWatcher.clearAll();
            com.norraria.bbstools.client.fracture.FracturedBoneRegistry.clearAll();
            com.norraria.bbstools.client.fracture.FractureRenderContext.reset();
            com.norraria.bbstools.client.fracture.FracturePhysicsBridge.despawnAll();
            com.norraria.bbstools.client.fracture.CameraShakeManager.clear();
            com.norraria.bbstools.client.fracture.GravityGunHandler.clear();
            com.norraria.bbstools.client.fracture.BlockShatterPropagator.clearAll();
            com.norraria.bbstools.client.fracture.BlockSnapshotRegistry.dropAll();
            com.norraria.bbstools.client.fracture.BlockDestructionWireframe.clearAll();
        };
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
            .register(client -> wipeFractureState.run());
        // DISCONNECT fires when leaving a server or world while the client keeps running.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
            .register((handler, client) -> wipeFractureState.run());
    }

    /* Probes for BBS Renewed's own editor camera handler class. */
    private static boolean isBBSRenewedPresent()
    {
        try
        {
            // Passing false loads the class without running its static initializers. Any
            // Throwable, whether ClassNotFoundException or a linkage error, is treated as the
            // class being absent.
            Class.forName("braridor.bbs_mod.client.editorcam.EditorCamHandler",
                false, BBSToolsModClient.class.getClassLoader());
            // Loading succeeded, so the class exists and the caller skips registering its own
            // editor camera handler.
            return true;
        }
        catch (Throwable ignored)
        {
            // Returns false on any failure, so the mod's own editor camera handler is registered
            // instead.
            return false;
        }
    }

}
