package com.norraria.bbstools.kernel.logik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.actions.types.AttackActionClip;
import braridor.bbs_mod.actions.types.blocks.PlaceBlockActionClip;
import braridor.bbs_mod.actions.types.chat.CommandActionClip;
import braridor.bbs_mod.actions.types.item.ItemDropActionClip;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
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
        ServerPlayer spieler = minecraft.getSingleplayerServer().getPlayerList().getPlayer(minecraft.player.getUUID());

        Recorder recorder = BBSModClient.getFilms().startRecording(film, 0, 10);

        Main.input("tick " + (Recorder.COUNTDOWN + 3));

        int tick = recorder.getTick();

        // Each hook is called as its mixin does at the game's action point.
        SpielerAktionenLogik.befehlGetippt(spieler, "time set day");
        ItemEntity geworfen = new ItemEntity(spieler.level(), 0, 65, 0, new ItemStack(new Item(), 2));

        SpielerAktionenLogik.gegenstandGeworfen(spieler, geworfen);
        SpielerAktionenLogik.schadenZugefuegt(new DamageSource("player", spieler, spieler), 4F);

        BlockPlaceContext kontext = new BlockPlaceContext(spieler, InteractionHand.MAIN_HAND, ItemStack.EMPTY,
            new BlockHitResult(new Vec3(1, 64, 1), Direction.UP, new BlockPos(1, 64, 1), false));

        LevelChunk chunk = spieler.level().getChunkAt(kontext.getClickedPos());
        CompoundTag objekt = BlockAufzeichnungLogik.ersetztesBlockObjekt(chunk, kontext.getClickedPos());

        BlockAufzeichnungLogik.blockGeaendert(chunk, kontext.getClickedPos(), chunk.setBlockState(kontext.getClickedPos(), Blocks.STONE.defaultBlockState(), 3), objekt);
        SpielerAktionenLogik.blockGesetzt(kontext, Blocks.STONE.defaultBlockState());

        // Not the recorded player: nothing is added.
        SpielerAktionenLogik.schadenZugefuegt(new DamageSource("mob", null, null), 9F);
        BBSModClient.getFilms().stopRecording();
        recorder.applyTo(replay);
        geworfen.discard();
        spieler.level().setBlock(kontext.getClickedPos(), Blocks.AIR.defaultBlockState(), 3);

        List<Clip> clips = replay.actions.get();

        assertTrue(tick > 10);

        assertEquals(4, clips.size());
        assertEquals("time set day", ((CommandActionClip) clips.get(0)).command.get());
        assertEquals(2, ((ItemDropActionClip) clips.get(1)).itemStack.get().getCount());
        assertEquals(4F, ((AttackActionClip) clips.get(2)).damage.get());
        assertEquals(64, ((PlaceBlockActionClip) clips.get(3)).y.get());

        assertTrue(recorder.actions.blocks.get(kontext.getClickedPos()).state().isAir());

        for (Clip clip : clips)
        {
            assertEquals(tick, clip.tick.get());
        }
    }
}
