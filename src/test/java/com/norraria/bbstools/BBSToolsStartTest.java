/*
 * Boots the host once, then checks what the common start adds. That is the action and camera clip
 * types beside the editor's own, the /bbstools status and perf output, and saving and reloading
 * the config file. The config tests change static BBSPerfConfig fields and the file under
 * run/config, and save the earlier values back at the end, since other tests read the same fields
 * and file.
 */
package com.norraria.bbstools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;
import com.norraria.bbstools.clips.WorldSnapshotClip;
import com.norraria.bbstools.fracture.ModelFractureActionClip;
import com.norraria.bbstools.hitbox.DamageHitboxClip;
import com.norraria.bbstools.perf.BBSPerfConfig;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The common start: clip types, /bbstools and its config, through the host's start and chat.
 */
class BBSToolsStartTest
{
    @BeforeAll
    static void start()
    {
        // BeforeAll runs once, so one boot serves every test of the class.
        Main.boot();
    }

    @Test
    void registersTheSixClipTypesAfterTheEditorsOwn()
    {
        // Keys are Links, turned into their namespace:path strings for the checks.
        Set<String> action = BBSMod.getFactoryActionClips().getKeys().stream().map(Link::toString).collect(Collectors.toSet());
        Set<String> camera = BBSMod.getFactoryCameraClips().getKeys().stream().map(Link::toString).collect(Collectors.toSet());

        // Five action types here and one camera type below make the six of the test name.
        assertTrue(action.containsAll(List.of("bbstools:model_fracture", "bbstools:block_destruction",
            "bbstools:ragdoll_proxy", "bbstools:world_snapshot", "bbstools:block_animation")), action.toString());
        assertTrue(action.contains("bbs:chat_command"), "the editor's own types stay");
        assertTrue(camera.contains("bbstools:damage_hitbox"), camera.toString());
        assertTrue(BBSMod.getFactoryActionClips().create(Link.create("bbstools:model_fracture")) instanceof ModelFractureActionClip);
        assertTrue(BBSMod.getFactoryActionClips().create(Link.create("bbstools:world_snapshot")) instanceof WorldSnapshotClip);
        assertTrue(BBSMod.getFactoryCameraClips().create(Link.create("bbstools:damage_hitbox")) instanceof DamageHitboxClip);
    }

    @Test
    void statusAndBareRootAnswerTheSame()
    {
        List<String> status = Main.input("/bbstools status");

        assertTrue(status.get(0).contains("BBSTools-Fabric v0.1.0"), status.toString());
        assertTrue(status.contains("BBS detected:        yes"), status.toString());
        assertTrue(status.contains("PhysicsMod compat:   active (anti-poof + bridge)"), status.toString());
        assertEquals(status, Main.input("/bbstools"));
    }

    @Test
    void perfPrintsConfigAndCounters()
    {
        List<String> out = Main.input("/bbstools perf");

        assertTrue(out.get(0).startsWith("BBSTools perf config: "), out.toString());
        assertTrue(out.get(1).startsWith("BBSTools perf stats:  "), out.toString());
    }

    @Test
    void configSavesAndReloadsTheFile() throws Exception
    {
        int bones = BBSPerfConfig.VEIL_BATCH_MAX_BONES;
        File file = new File("run/config/bbstools/config.json");

        // The file holds the radius, not its square: 10 × 10 = 100 is written as lod_detail_radius
        // 10.0 and read back as 100.0.
        BBSPerfConfig.VEIL_BATCH_MAX_BONES = bones + 7;
        BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = 10.0 * 10.0;
        assertTrue(Main.input("/bbstools config save").get(0).contains("config saved"));
        String text = Files.readString(file.toPath());
        assertTrue(text.contains("\"veil_batch_max_bones\": " + (bones + 7)), text);
        assertTrue(text.contains("\"lod_detail_radius\": 10.0"), text);

        // The fields are moved off the saved values first, so only the reload can bring back bones
        // + 7 and 100.0.
        BBSPerfConfig.VEIL_BATCH_MAX_BONES = bones;
        BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = 1;
        Main.input("/bbstools config reload");
        assertEquals(bones + 7, BBSPerfConfig.VEIL_BATCH_MAX_BONES);
        assertEquals(100.0, BBSPerfConfig.LOD_DETAIL_RADIUS_SQ, 1e-9);

        BBSPerfConfig.VEIL_BATCH_MAX_BONES = bones;
        // Puts the bone limit back in the field and in the file.
        Main.input("/bbstools config save");
    }

    @Test
    void brokenConfigKeepsTheValuesReadBeforeTheBadKey() throws Exception
    {
        File file = new File("run/config/bbstools/config.json");
        boolean lod = BBSPerfConfig.ENABLE_LOD;

        // enable_lod comes before the key whose value is not a number; the assertion shows the
        // value read before that key is kept.
        Files.writeString(file.toPath(), "{\"enable_lod\": " + !lod + ", \"veil_batch_max_bones\": \"many\"}");
        Main.input("/bbstools config reload");
        assertEquals(!lod, BBSPerfConfig.ENABLE_LOD);

        BBSPerfConfig.ENABLE_LOD = lod;
        Main.input("/bbstools config save");
    }

    @Test
    void configAloneIsIncomplete()
    {
        assertTrue(Main.input("/bbstools config").get(0).contains("Unknown or incomplete command"));
    }
}
