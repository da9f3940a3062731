/*
 * Runs a stored chat command on its tick as the replay's player, from the place and facing the
 * keyframes gave it.
 */
package braridor.bbs_mod.actions.types.chat;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public class CommandActionClip extends ActionClip
{
    /**
     * The command text; an empty default is passed to the dispatcher as is.
     */
    public final ValueString command = new ValueString("command", "");

    public CommandActionClip()
    {
        this.add(this.command);
    }

    /** Runs the command where the replay stands, with every permission; its output goes nowhere. */
    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        // The player is both the source's entity and its position, so @s and relative coordinates
        // such as ~ resolve to where the replay stands.
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.getRotationVector(), player.level(),
            LevelBasedPermissionSet.ALL, player.getName().getString(), player.getDisplayName(), player.getServer(), player);

        // The prefixed form accepts the command with or without a leading slash.
        player.getServer().getCommands().performPrefixedCommand(source, this.command.get());
    }

    @Override
    protected Clip create()
    {
        return new CommandActionClip();
    }
}
