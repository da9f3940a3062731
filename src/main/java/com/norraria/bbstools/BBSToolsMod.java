/*
 * Runs once when Fabric initializes the mod. It loads the config first, then registers this mod's
 * clip types with BBS's factories, sets up networking, damage hitboxes and ragdoll swapping, and
 * queues the /bbstools command for when the command dispatcher is built. Clip registration needs
 * BBS's action-clip factory to exist already. If it is null, registration stops early, and that
 * also skips the camera-clip registration that follows the check.
 */
package com.norraria.bbstools;

import com.norraria.bbstools.clip.BlockAnimationActionClip;
import com.norraria.bbstools.clips.WorldSnapshotClip;
import com.norraria.bbstools.config.BBSToolsConfig;
import com.norraria.bbstools.fracture.ModelFractureActionClip;
import com.norraria.bbstools.fracture.ModelRagdollProxyActionClip;
import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;
import com.norraria.bbstools.hitbox.DamageHitbox;
import com.norraria.bbstools.hitbox.DamageHitboxClip;
import com.norraria.bbstools.network.BBSToolsNetworkInit;
import com.norraria.bbstools.ragdoll.RagdollSwap;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.utils.icons.Icons;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BBSTools (Fabric) — Companion-Mod für BBS-CML-EDITION.
 */
public final class BBSToolsMod implements ModInitializer
{
    /**
     * Prefix for every registered clip id (for example "bbstools:model_fracture") and the logger
     * name.
     */
    public static final String MOD_ID = "bbstools";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize()
    {
        LOG.info("BBSTools (Fabric) initializing — companion mod for BBS-CML-EDITION");

        // Runs before any registration, so later steps start with the config already loaded or a
        // new one created.
        BBSToolsConfig.loadOrCreate();

        registriereActionClips();

        BBSToolsNetworkInit.init();
        DamageHitbox.register();
        RagdollSwap.register();

        // Registriert den /bbstools-Befehl
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env)
            -> BBSToolsStatusCommand.register(dispatcher));

        LOG.info("BBSTools commands registered: /ragdolly");
    }

    private static void registriereActionClips()
    {
        var actionClipFactory = BBSMod.getFactoryActionClips();
        // The early return comes before the damage-hitbox camera clip is registered, so a null
        // action factory leaves camera clips unregistered too.
        if (actionClipFactory == null)
        {
            LOG.error("BBS' action-clip-fabrik ist null — unsere clips bleiben unregistriert. "
                + "Entrypoint-reihenfolge in fabric.mod.json pruefen (bbs muss vor bbstools stehen).");
            return;
        }

        // Damage-Hitboxen laufen als Camera-Clip, nicht Action-Clip.
        BBSMod.getFactoryCameraClips().register(
            Link.create(MOD_ID + ":damage_hitbox"),
            DamageHitboxClip.class,
            new ClipFactoryData(Icons.SPHERE, 0xEF5350));

        // Each call pairs a namespaced id, the clip class and its icon plus color (for example
        // "bbstools:model_fracture" maps to ModelFractureActionClip, LIMB, 0xFF7043). The calls
        // chain because register returns an object that accepts further register calls.
        actionClipFactory.register(
            Link.create(MOD_ID + ":model_fracture"),
            ModelFractureActionClip.class,
            new ClipFactoryData(Icons.LIMB, 0xFF7043))
            .register(
                Link.create(MOD_ID + ":block_destruction"),
                PhysicsBlockDestructionActionClip.class,
                new ClipFactoryData(Icons.BLOCK, 0x8D6E63))
            .register(
                Link.create(MOD_ID + ":ragdoll_proxy"),
                ModelRagdollProxyActionClip.class,
                new ClipFactoryData(Icons.SPHERE, 0x26A69A))
            .register(
                Link.create(MOD_ID + ":world_snapshot"),
                WorldSnapshotClip.class,
                new ClipFactoryData(Icons.SCENE, 0x5C6BC0))
            .register(
                Link.create(MOD_ID + ":block_animation"),
                BlockAnimationActionClip.class,
                new ClipFactoryData(Icons.BULLET, 0xAB47BC));

        // getKeys().size() counts every type in the shared factory, including BBS's own, so it is
        // larger than the five added here.
        LOG.info("BBSTools action-clips registriert: {} (fabrik hat jetzt {} typen)",
            "model_fracture, block_destruction, ragdoll_proxy, world_snapshot, block_animation",
            actionClipFactory.getKeys().size());
    }
}
