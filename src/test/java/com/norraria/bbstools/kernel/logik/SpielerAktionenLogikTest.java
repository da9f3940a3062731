/*
 * Tests the player-action hooks during a recording, and the server playback of what they recorded.
 * The first test starts recording, lets the countdown pass, calls each hook directly within one
 * recorded tick, and checks the clips applied to the replay and the noted block states. The second
 * records a place, a break and a command, then restarts the film actions. It checks the world, an
 * actor spawned for the other replay (which has Actor on), and the hitbox and ragdoll commands
 * that find that actor.
 */
package com.norraria.bbstools.kernel.logik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.actions.types.AttackActionClip;
import braridor.bbs_mod.actions.types.blocks.PlaceBlockActionClip;
import braridor.bbs_mod.actions.types.chat.CommandActionClip;
import braridor.bbs_mod.actions.types.item.ItemDropActionClip;
import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * While the player is recorded into a replay, the action hooks add their clips to that replay at the
 * recorded tick, and the blocks changed meanwhile are noted with their earlier state.
 */
class SpielerAktionenLogikTest
{
    @Test
    void aktionenLandenImAufgenommenenReplay() throws Exception
    {
        Film film = Bedienung.neuerFilm(Bedienung.dashboard(), "aktionen").getData();
        Replay replay = film.replays.addReplay();
        Minecraft minecraft = Minecraft.getInstance();
        // The hooks take the server-side player, found by the client player's UUID.
        ServerPlayer spieler = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());

        Recorder recorder = BBSModClient.getFilms().startRecording(film, 0, 10);

        // Three ticks past the countdown, so the recorder is running when the hooks are called.
        Main.input("tick " + (Recorder.COUNTDOWN + 3));

        // Every hook below runs within this one tick, so every clip should carry it.
        int tick = recorder.getTick();

        // Each hook is called as its mixin does at the game's action point.
        SpielerAktionenLogik.befehlGetippt(spieler, "time set day");
        // The stack of 2 shows up as the drop clip's count.
        ItemEntity geworfen = new ItemEntity(spieler.level(), 0, 65, 0, new ItemStack(new Item(), 2));

        SpielerAktionenLogik.gegenstandGeworfen(spieler, geworfen);
        SpielerAktionenLogik.schadenZugefuegt(new DamageSource("player", spieler, spieler), 4F);

        BlockPlaceContext kontext = new BlockPlaceContext(spieler, InteractionHand.MAIN_HAND, ItemStack.EMPTY,
            new BlockHitResult(new Vec3(1, 64, 1), Direction.UP, new BlockPos(1, 64, 1), false));

        LevelChunk chunk = spieler.level().getChunkAt(kontext.getClickedPos());
        // The replaced block is read before setBlockState, since afterwards its earlier state
        // would be gone.
        CompoundTag objekt = BlockAufzeichnungLogik.ersetztesBlockObjekt(chunk, kontext.getClickedPos());

        BlockAufzeichnungLogik.blockGeaendert(chunk, kontext.getClickedPos(), chunk.setBlockState(kontext.getClickedPos(), Blocks.STONE.defaultBlockState(), 3), objekt);
        SpielerAktionenLogik.blockGesetzt(kontext, Blocks.STONE.defaultBlockState());

        // Not the recorded player: nothing is added.
        SpielerAktionenLogik.schadenZugefuegt(new DamageSource("mob", null, null), 9F);
        BBSModClient.getFilms().stopRecording();
        // Clips exist on the replay only after the recorder is applied to it.
        recorder.applyTo(replay);
        // The thrown item and the placed stone are removed so the world is left as it was found.
        geworfen.discard();
        spieler.level().setBlock(kontext.getClickedPos(), Blocks.AIR.defaultBlockState(), 3);

        List<Clip> clips = replay.actions.get();

        assertTrue(tick > 10);

        // The clips keep the order the hooks ran in: command, drop, attack, place.
        assertEquals(4, clips.size());
        assertEquals("time set day", ((CommandActionClip) clips.get(0)).command.get());
        assertEquals(2, ((ItemDropActionClip) clips.get(1)).itemStack.get().getCount());
        assertEquals(4F, ((AttackActionClip) clips.get(2)).damage.get());
        assertEquals(64, ((PlaceBlockActionClip) clips.get(3)).y.get());

        // The placed position was air before the stone, and that earlier state is what was noted.
        assertTrue(recorder.actions.blocks.get(kontext.getClickedPos()).state().isAir());

        for (Clip clip : clips)
        {
            assertEquals(tick, clip.tick.get());
        }
    }

    /**
     * A recorded place, break and command replay on the server at their tick once the film panel
     * restarts the actions (Alt+R); a replay with Actor on has an actor in the level that follows its
     * keyframes, that /hitbox attach finds by the replay's name tag and /ragdoll finds, and that goes
     * when the film ends.
     */
    @Test
    void derServerSpieltDieAufgezeichnetenAktionen() throws Exception
    {
        Film film = Bedienung.neuerFilm(Bedienung.dashboard(), "server_aktionen").getData();
        // The first replay gets Actor and the name tag; the recording is applied to this second
        // one.
        Replay replay = film.replays.addReplay();
        Replay aufnahme = film.replays.addReplay();
        FilterClip kamera = new FilterClip();
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer spieler = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        ServerLevel welt = spieler.level();
        BlockPos gesetzt = new BlockPos(40, 64, 40);
        BlockPos abgebaut = new BlockPos(41, 64, 40);

        // The camera clip gives the film its length of 30 ticks.
        kamera.duration.set(30);
        film.camera.addClip(kamera);
        replay.actor.set(true);
        replay.nameTag.set("held");
        replay.keyframes.x.insert(0F, 40D);
        // 4 blocks over 20 ticks is 0.2 blocks a tick.
        replay.keyframes.x.insert(20F, 44D);
        replay.keyframes.y.insert(0F, 64D);
        replay.keyframes.z.insert(0F, 38D);

        Recorder recorder = BBSModClient.getFilms().startRecording(film, 1, 0);

        Main.input("tick " + (Recorder.COUNTDOWN + 3));

        int tick = recorder.getTick();

        SpielerAktionenLogik.blockGesetzt(new BlockPlaceContext(spieler, InteractionHand.MAIN_HAND, ItemStack.EMPTY,
            new BlockHitResult(new Vec3(40, 64, 40), Direction.UP, gesetzt, false)), Blocks.STONE.defaultBlockState());
        SpielerAktionenLogik.blockAbbauFortschritt(welt, spieler.getId(), abgebaut, 10);
        SpielerAktionenLogik.befehlGetippt(spieler, "/setblock 42 64 40 minecraft:stone");
        BBSModClient.getFilms().stopRecording();
        recorder.applyTo(aufnahme);
        // Stone is put where the break was recorded, so the replayed break has something to
        // remove.
        welt.setBlock(abgebaut, Blocks.STONE.defaultBlockState(), 3);
        Main.input("/tp 40 64 40");

        // Alt+R restarts the film's actions, after which the actor is looked for in the level.
        Main.input("key alt+R");

        List<ActorEntity> actors = new ArrayList<>();

        // Only actors bound to this film's replays count, not ones left over from other films.
        for (Entity e : welt.getAllEntities())
        {
            if (e instanceof ActorEntity a && film.replays.getList().contains(a.replay))
            {
                actors.add(a);
            }
        }

        ActorEntity actor = actors.get(0);

        assertEquals(1, actors.size(), "the replay without Actor has none");
        assertEquals(replay, actor.replay);
        assertEquals(40D, actor.getX(), 1e-6, "at the replay's place of tick 0");
        assertEquals(3, aufnahme.actions.get().size());
        assertTrue(welt.getBlockState(gesetzt).isAir(), "nothing before the clips' tick");

        // tick - 1 further ticks reach the recorded tick, so all three clips have run.
        Main.input("tick " + (tick - 1));
        assertTrue(welt.getBlockState(gesetzt).is(Blocks.STONE));
        assertTrue(welt.getBlockState(abgebaut).isAir());
        assertTrue(welt.getBlockState(new BlockPos(42, 64, 40)).is(Blocks.STONE), "the command ran");
        // For example, at tick 8 the actor is at 40 + 4 * 8 / 20 = 41.6.
        assertEquals(40D + 4D * tick / 20D, actor.getX(), 1e-6, "follows the keyframes");

        // The box does 0 damage, so attaching it only shows that the actor is found by its name
        // tag.
        assertTrue(Main.input("/hitbox create held_box 0 1 1 1").get(0).contains("created"));
        assertTrue(Main.input("/hitbox attach held_box held").get(0).contains("attached to 'held'"));
        Main.input("/hitbox remove held_box");
        // The reply names the actor by the first 8 characters of its UUID.
        assertTrue(String.join("\n", Main.input("/ragdoll")).contains("Ragdoll started on Actor " + actor.getUUID().toString().substring(0, 8)));

        // (tick - 1) + (20 - tick) makes 19 ticks since the restart, and the actor is still there.
        Main.input("tick " + (20 - tick));
        assertFalse(actor.isRemoved());
        // 10 more ticks make 29, and the actor is removed with the end of the film.
        Main.input("tick 10");
        assertTrue(actor.isRemoved(), "the film is over");

        // The placed stone and the command's stone are cleared; the broken block is already air.
        welt.setBlock(gesetzt, Blocks.AIR.defaultBlockState(), 3);
        welt.setBlock(new BlockPos(42, 64, 40), Blocks.AIR.defaultBlockState(), 3);
    }
}
