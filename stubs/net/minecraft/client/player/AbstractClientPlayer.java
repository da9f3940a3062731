// Stand-in for the game's client-side player base (host; not rebuilt).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player
{
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile)
    {
        super(level, profile);
    }

    /**
     * The field-of-view factor from the player's movement: sprinting moves 30 % faster, and the
     * factor is the mean of the speed ratio and 1, scaled by the FOV effect setting.
     */
    public float getFieldOfViewModifier(boolean firstPerson, float fovEffectScale)
    {
        float speed = this.isSprinting() ? 1.3F : 1.0F;
        float modifier = (speed + 1.0F) / 2.0F;

        return 1.0F + (modifier - 1.0F) * fovEffectScale;
    }
}
