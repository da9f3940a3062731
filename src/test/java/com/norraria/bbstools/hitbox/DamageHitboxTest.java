/*
 * Tests the /hitbox command and the server tick that damages living non-player entities inside
 * active boxes, by typing commands into the booted game and reading health. Stone is placed once
 * under three summon spots. After each test all boxes are cleared and the player returns to 0 64
 * 0, so a box created without a position lands away from the mobs. summon() finds the new mob by
 * its block column.
 */
package com.norraria.bbstools.hitbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /hitbox typed into the started program, and the server tick that hurts what stands inside.
 */
class DamageHitboxTest
{
    @BeforeAll
    static void start()
    {
        Main.boot();
        // Blocks at y 63 under columns 20, 23 and 26 of row z 20, where mobs are summoned at y 64.
        Main.input("/setblock 20 63 20 minecraft:stone");
        Main.input("/setblock 23 63 20 minecraft:stone");
        Main.input("/setblock 26 63 20 minecraft:stone");
    }

    @AfterEach
    void clear()
    {
        // Boxes persist on the server between tests, so they are cleared here.
        Main.input("/hitbox clear");
        Main.input("/tp 0 64 0");
    }

    static ServerLevel level()
    {
        return Minecraft.getInstance().getSingleplayerServer().overworld();
    }

    static LivingEntity summon(String type, int x, int z)
    {
        return summon(type, x, z, "");
    }

    /** Summons with the data tag after the position, if any. */
    static LivingEntity summon(String type, int x, int z, String data)
    {
        // The data tag is appended as is, so callers start it with a space.
        Main.input("/summon " + type + " " + x + " 64 " + z + data);

        for (Entity e : level().getAllEntities())
        {
            // The first living, alive non-player whose floored x and z match is taken; a mob
            // summoned at 20 stands at 20.5, which floors to 20.
            if (e instanceof LivingEntity living && !(e instanceof net.minecraft.world.entity.player.Player)
                && living.isAlive() && (int) Math.floor(e.getX()) == x && (int) Math.floor(e.getZ()) == z)
            {
                return living;
            }
        }

        throw new AssertionError("nothing summoned at " + x + " " + z);
    }

    @Test
    void boxHurtsLivingNonPlayersInsideWithCooldown()
    {
        // A new box is created at the player, so standing at 20 64 20 puts it around the inside
        // zombie.
        Main.input("/tp 20 64 20");
        LivingEntity inside = summon("minecraft:zombie", 20, 20);
        LivingEntity outside = summon("minecraft:zombie", 23, 20);

        // The arguments are damage 3, then a 1x1x1 size, as the reply echoes.
        assertTrue(Main.input("/hitbox create spikes 3 1 1 1").get(0).contains("Hitbox 'spikes' created (3.0 DMG, 1.0x1.0x1.0)"));
        float after = inside.getHealth();
        // A zombie starts at 20 health, so one hit of 3 leaves 17.
        assertEquals(17F, after, 1e-4, "hurt in the tick that closes the command");

        Main.input("tick 5");
        assertEquals(17F, inside.getHealth(), 1e-4, "cooldown of 10 ticks");
        // The second hit lands within these 4 ticks, taking 17 to 14; the outside zombie and the
        // player stay at 20.
        Main.input("tick 4");
        assertEquals(14F, inside.getHealth(), 1e-4);
        assertEquals(20F, outside.getHealth(), 1e-4);
        assertEquals(20F, Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0).getHealth(), 1e-4);

        Main.input("/hitbox toggle spikes");
        Main.input("tick 20");
        assertEquals(14F, inside.getHealth(), 1e-4, "an inactive box does nothing");

        Main.input("/hitbox toggle spikes");
        // Moving the box onto the other zombie hurts it on the tick that closes the command, from
        // 20 to 17.
        Main.input("/hitbox move spikes 23 64 20");
        assertEquals(17F, outside.getHealth(), 1e-4);
    }

    @Test
    void boxAttachedByNameHurtsTheMobSummonedWithThatName()
    {
        LivingEntity bob = summon("minecraft:zombie", 29, 20, " {CustomName:\"Bob Smith\"}");

        Main.input("/hitbox create claws 2 1 1 1");
        // After cleanup the player, and so the box, is at 0 64 0, far from column 29.
        assertEquals(20F, bob.getHealth(), 1e-4, "the box is at the player, far away");
        assertTrue(Main.input("/hitbox attach claws Bob Smith").get(0).contains("Hitbox 'claws' attached to 'Bob Smith'"));
        // Attaching moves the box onto the named mob, which takes 2 damage.
        assertEquals(18F, bob.getHealth(), 1e-4);
    }

    @Test
    void commandsCheckTheirArguments()
    {
        // The third argument, the first size value, is capped at 50.0; the next line shows damage
        // below 0 is refused.
        assertTrue(Main.input("/hitbox create a 1 50.5 1 1").get(0).startsWith("Double must not be more than 50.0, found 50.5"));
        assertTrue(Main.input("/hitbox create a -1 1 1 1").get(0).startsWith("Float must not be less than 0.0, found -1.0"));
        assertTrue(Main.input("/hitbox scale missing 1 1 1").get(0).contains("Hitbox 'missing' not found"));
        assertTrue(Main.input("/hitbox attach missing nobody").get(0).contains("Hitbox 'missing' not found"));

        Main.input("/hitbox create a 1 1 1 1");
        assertTrue(Main.input("/hitbox create a 2 1 1 1").get(0).contains("Hitbox 'a' already exists"));
        assertTrue(Main.input("/hitbox attach a nobody").get(0).contains("Entity 'nobody' not found"));

        List<String> list = Main.input("/hitbox list");
        assertEquals("=== Hitboxes ===", list.get(0));
        // One header line plus one line for the single box.
        assertEquals(2, list.size());
        assertTrue(Main.input("/hitbox remove a").get(0).contains("removed"));
        assertTrue(Main.input("/hitbox list").get(0).contains("No hitboxes"), "empty list says so");
    }

    @Test
    void filmBoxesAreDrainedEachTick()
    {
        LivingEntity target = summon("minecraft:zombie", 26, 20);

        // The entries are the zombie's position 26.5, 64, 20.5, a 1x1x1 size and 5 damage, so
        // health goes from 20 to 15.
        FilmHitboxBridge.activeBoxes.add(new double[] {26.5, 64, 20.5, 1, 1, 1, 5});
        Main.input("tick 0");
        assertEquals(15F, target.getHealth(), 1e-4);
        // The tick moves submitted boxes into lastFrameBoxes and empties the submission list.
        assertTrue(FilmHitboxBridge.activeBoxes.isEmpty());
        assertEquals(1, FilmHitboxBridge.lastFrameBoxes.size());

        Main.input("tick 20");
        // Boxes must be submitted again every tick to keep hurting.
        assertEquals(15F, target.getHealth(), 1e-4, "a box not submitted again does no more damage");
    }
}
