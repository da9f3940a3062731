/*
 * Checks that the selector-owner handler, run through MixinBruecke as the mixin runs it on an
 * entity tick, updates the owner of an entity that provides one. It also checks that a plain
 * entity is left alone and that the bridge's fehlschlaege count does not change.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.selectors.ISelectorOwnerProvider;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Each entity tick keeps its selector owner current, called as AuswahlBesitzerMixin does. */
class AuswahlBesitzerLogikTest
{
    static class Traeger extends Zombie implements ISelectorOwnerProvider
    {
        /**
         * Counts how often the owner returned by getOwner was run; the test expects exactly one
         * run.
         */
        int aktualisiert;

        Traeger(Level level)
        {
            super(level);
        }

        @Override
        public Owner getOwner()
        {
            return () -> this.aktualisiert++;
        }
    }

    @Test
    void tickAktualisiertDenBesitzer()
    {
        ClientLevel welt = new ClientLevel(Level.OVERWORLD, null);
        Traeger traeger = new Traeger(welt);
        long fehler = MixinBruecke.fehlschlaege;

        MixinBruecke.rufe("AuswahlBesitzerLogik", "besitzerAktualisieren", traeger);
        // This call passes a plain Zombie, which is no ISelectorOwnerProvider, and must leave
        // fehlschlaege as it was.
        MixinBruecke.rufe("AuswahlBesitzerLogik", "besitzerAktualisieren", new Zombie(welt));

        assertEquals(1, traeger.aktualisiert);
        assertEquals(fehler, MixinBruecke.fehlschlaege);
    }
}
