/*
 * Drives the ragdoll commands end to end. The program is booted once, and before each test every
 * non-player entity and all ragdoll state are cleared, the player is teleported and a stone block
 * is set. Commands are typed through Main.input, and "tick N" advances the server. The tests check
 * the replies, the world and ActorRagdollRuntime, including mob swaps, refusals, actor simulation
 * and expiry, the model swap, the player clone with its game mode restored, and the ragdoll pose
 * applied by the renderer.
 */
package com.norraria.bbstools.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.forms.renderers.ModelFormRendererTest;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ragdoll commands typed into the started program, with the server tick behind them.
 */
class RagdollSwapTest
{
    @BeforeAll
    static void start()
    {
        // The world is booted once and shared by all tests, which is why emptyWorld resets it
        // before each one.
        Main.boot();
    }

    @BeforeEach
    void emptyWorld()
    {
        // Players stay; each other entity is discarded, so others().get(0) in a test is the one it
        // summoned.
        for (Entity e : others())
        {
            e.discard();
        }

        // Clears ragdolls left over from an earlier test.
        ActorRagdollRuntime.clear();
        Main.input("/tp 100 64 100");
        // The stone at y 63 lies under the summon spot 102 64 100, giving the tests a floor.
        Main.input("/setblock 102 63 100 minecraft:stone");
    }

    static ServerLevel level()
    {
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    static List<Entity> others()
    {
        List<Entity> list = new ArrayList<>();

        for (Entity e : level().getAllEntities())
        {
            // Removed entities are skipped so that discarded ones are not counted.
            if (!(e instanceof ServerPlayer) && !e.isRemoved())
            {
                list.add(e);
            }
        }

        return list;
    }

    @Test
    void swapThrowsANewMobOfTheGivenTypeAndKillsItNextTick()
    {
        Main.input("/summon minecraft:zombie 102 64 100");
        Entity zombie = others().get(0);

        // The reply shows how the arguments combine: the two x values add to 2.0, Y0.5 gives 0.5,
        // the type is lowercased to minecraft:cow, and the position is the block centre 102.5,
        // 100.5.
        List<String> out = Main.input("/ragdollswap COW x1 Y0.5 x2");

        assertTrue(out.get(0).startsWith("Ragdoll: minecraft:cow @ 102.5 64.0 100.5 v=(2.0, 0.5, 0.0)"), out.toString());
        assertTrue(zombie.isRemoved());

        Entity cow = null;

        // Keeps the last cow the iteration finds.
        for (Entity e : level().getAllEntities())
        {
            cow = e.getType() == EntityTypes.COW ? e : cow;
        }
        assertTrue(((Mob) cow).isNoAi() && cow.isSilent() && cow.isInvulnerable());
        assertFalse(((LivingEntity) cow).isAlive(), "killed one tick after the throw, invulnerable or not");
    }

    @Test
    void swapRefusesUnknownTypesAndEmptySurroundings()
    {
        // After emptyWorld only the player exists, so there is nothing to swap.
        assertTrue(Main.input("/ragdollswap").get(0).contains("No entity within 50 blocks"));

        Main.input("/summon minecraft:zombie 102 64 100");
        assertTrue(Main.input("/ragdollswap dragonfly").get(0).contains("Unknown entity type: minecraft:dragonfly"));
        // An unknown type leaves the zombie in place.
        assertEquals(1, others().size(), "the target stays");
    }

    @Test
    void ragdollSimulatesTheNearestActorOnTheServerTick()
    {
        assertTrue(String.join("\n", Main.input("/ragdoll")).contains("No BBS Actor within 50 blocks"));

        Main.input("/summon bbs:actor 102 64 100");
        Entity actor = others().get(0);
        String out = String.join("\n", Main.input("/ragdoll x0.5"));

        assertTrue(out.contains("actors=1 actorClass=OK"), out);
        assertTrue(out.contains("Ragdoll started on Actor " + actor.getUUID().toString().substring(0, 8)), out);

        ActorRagdoll ragdoll = ActorRagdollRuntime.get(actor.getUUID());
        assertNotNull(ragdoll);
        // The body's x before any tick, the baseline for the throw along +x.
        float start = ragdoll.get("body").initialPosition.x;

        Main.input("tick 30");
        ActorRagdoll.BoneNode body = ragdoll.get("body");
        assertTrue(body.position.x > start + 1F, "thrown along +x");
        assertTrue(body.position.y >= ragdoll.groundY, "never below the ground");
        // 0.7 is the head-to-body rest distance, the same offset used as rest in the pose test.
        assertEquals(0.7F, ragdoll.get("head").position.distance(body.position), 0.05F, "bones keep their length");

        // Cutting the remaining time to one tick makes the next tick the last.
        ragdoll.ticksRemaining = 1;
        Main.input("tick 1");
        assertFalse(ActorRagdollRuntime.has(actor.getUUID()), "expired ragdolls are dropped");
    }

    @Test
    void ragdollySwapsTheActorToTheRagdollModel()
    {
        Main.input("/summon bbs:actor 102 64 100");
        ActorEntity actor = (ActorEntity) others().get(0);

        String out = String.join("\n", Main.input("/ragdolly y1"));

        assertTrue(out.contains("swapped to cml_ragdoll (texture=default)"), out);
        assertEquals("cml_ragdoll", ((ModelForm) actor.getForm()).model.get());
        assertTrue(ActorRagdollRuntime.has(actor.getUUID()));

        // The ragdoll form's empty texture carries over as no texture, not as the value's text.
        out = String.join("\n", Main.input("/ragdolly"));
        assertTrue(out.contains("(texture=default)"), out);
        assertEquals(null, ((ModelForm) actor.getForm()).texture.get());
    }

    @Test
    void ragdollPlayerTossesACloneAndRestoresThePlayer()
    {
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
        GameType mode = player.gameMode.getGameModeForPlayer();

        // The later "tick 12" goes past the d=10 given here.
        List<String> out = Main.input("/ragdollplayer d=10");

        assertTrue(out.get(0).startsWith("Ragdoll-player: clone tossed"), out.toString());
        assertEquals(GameType.SPECTATOR, player.gameMode.getGameModeForPlayer());
        Entity clone = others().stream().filter(e -> e instanceof ActorEntity).findFirst().orElseThrow();

        Main.input("tick 12");
        assertEquals(mode, player.gameMode.getGameModeForPlayer());
        assertTrue(clone.isRemoved());
        // /tp 100 64 100 puts the player at 100.5 64 100.5, so a distance above 0.1 means the
        // player was moved.
        assertTrue(player.position().distanceTo(new Vec3(100.5, 64, 100.5)) > 0.1, "moved to where the clone came to rest");
    }

    @Test
    void ragdollPlayerAgainBeforeTheRestoreStillRestoresTheFirstMode()
    {
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0);
        GameType mode = player.gameMode.getGameModeForPlayer();

        Main.input("/ragdollplayer d=10");
        // The second call comes while the player is already a spectator, yet the mode from before
        // the first call must come back.
        Main.input("/ragdollplayer d=20");
        Main.input("tick 22");
        assertEquals(mode, player.gameMode.getGameModeForPlayer());
    }

    @Test
    void aRagdolledActorIsDrawnInTheRagdollsPose()
    {
        Main.input("/summon bbs:actor 102 64 100");
        Entity actor = others().get(0);
        Model model = ModelFormRendererTest.modell();
        ModelFormRenderer renderer = ModelFormRendererTest.renderer(new ModelForm(), model);
        FormRenderingContext context = new FormRenderingContext().set(FormRenderType.ENTITY, new MCEntity(actor), new PoseStack(), 0xF000F0, 0, 0F);
        ModelGroup body = model.topGroups.get(0);

        Main.input("/ragdoll x0.5");
        Main.input("tick 30");
        renderer.render(context);

        /* the body turns with its segment to the head (half the angle, at most 45 degrees), the head moves by its offset to the body */
        ActorRagdoll ragdoll = ActorRagdollRuntime.get(actor.getUUID());
        // The head's rest offset above the body. kopf is the change from that offset times 16,
        // plus 24 on y; a head still at rest gives (0, 24, 0).
        Vector3f rest = new Vector3f(0F, 0.7F, 0F);
        Vector3f jetzt = new Vector3f(ragdoll.get("head").position).sub(ragdoll.get("body").position);
        Vector3f kopf = new Vector3f(jetzt).sub(rest).mul(16F).add(0F, 24F, 0F);

        assertTrue(body.current.rotate.length() > 1F, body.current.rotate.toString());
        assertEquals(kopf.y, body.children.get(0).current.translate.y, 1e-3F);

        // Once the ragdoll is stopped, the next render must reset the body's rotation to zero.
        ActorRagdollRuntime.stop(actor.getUUID());
        renderer.render(context);
        assertEquals(new Vector3f(), body.current.rotate);
    }
}
