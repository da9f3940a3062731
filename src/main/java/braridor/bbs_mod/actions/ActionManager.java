package braridor.bbs_mod.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nimmt die Aktionen der aufgezeichneten Spieler auf und merkt sich, was sich dabei in der Welt aendert.
 */
public class ActionManager
{
    private final Map<ServerPlayer, ActionRecorder> recorders = new HashMap<>();
    /** The films played on the server, one player each. */
    private final List<ActionPlayer> players = new ArrayList<>();

    /** Plays the film from that tick, in place of its earlier playing. */
    public ActionPlayer play(Film film, int tick)
    {
        ActionPlayer player = new ActionPlayer(film, tick);

        for (ActionPlayer other : this.players)
        {
            if (other.film == film)
            {
                other.stop();
            }
        }

        this.players.removeIf((other) -> other.film == film);
        this.players.add(player);

        return player;
    }

    /** Once a server tick: plays each film one tick in the overworld; a film that is over stops. */
    public void tick(MinecraftServer server)
    {
        Iterator<ActionPlayer> it = this.players.iterator();

        while (it.hasNext())
        {
            ActionPlayer player = it.next();

            if (player.update(server.overworld()))
            {
                player.stop();
                it.remove();
            }
        }
    }

    /** Starts recording the player's actions, stamped from that film tick on. */
    public ActionRecorder startRecording(ServerPlayer player, int tick)
    {
        ActionRecorder recorder = new ActionRecorder();

        recorder.tick = tick;
        this.recorders.put(player, recorder);

        return recorder;
    }

    /** Stops recording the player's actions and returns what was recorded (null when none ran). */
    public ActionRecorder stopRecording(ServerPlayer player)
    {
        return this.recorders.remove(player);
    }

    public void addAction(ServerPlayer player, Supplier<ActionClip> supplier)
    {
        ActionRecorder recorder = this.recorders.get(player);

        if (recorder != null)
        {
            recorder.add(supplier.get());
        }
    }

    /**
     * Merkt sich den ersten vorherigen Zustand jedes Blocks, der sich waehrend einer Aufnahme aendert.
     */
    public void changedBlock(BlockPos pos, BlockState previous, CompoundTag blockEntity)
    {
        for (ActionRecorder recorder : this.recorders.values())
        {
            recorder.blocks.putIfAbsent(pos.immutable(), new BlockChange(previous, blockEntity));
        }
    }

    /**
     * Merkt sich Entitaeten, die waehrend einer Aufnahme erscheinen.
     */
    public void spawnedEntity(Entity entity)
    {
        for (ActionRecorder recorder : this.recorders.values())
        {
            recorder.entities.add(entity);
        }
    }

    public static class ActionRecorder
    {
        public int tick;
        public final List<ActionClip> clips = new ArrayList<>();
        public final Map<BlockPos, BlockChange> blocks = new LinkedHashMap<>();
        public final List<Entity> entities = new ArrayList<>();

        public void add(ActionClip clip)
        {
            clip.tick.set(this.tick);
            this.clips.add(clip);
        }
    }

    public record BlockChange(BlockState state, CompoundTag blockEntity)
    {}
}
