// Stand-in for the game's movement input of the local player (host; not rebuilt).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput
{
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    protected Vec2 moveVector = new Vec2(0F, 0F);
}
