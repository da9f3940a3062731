/*
 * Each method turns one player or world event into a recorded action: it first checks that the
 * actor is a server-side player, then passes BBSMod.getActions().addAction a supplier that builds
 * and fills the matching clip. The supplier reads its inputs when addAction invokes it, not when
 * the method is entered. Item stacks are copied into clips, and hands are stored as a boolean that
 * is true for the main hand. Spawned entities are forwarded with spawnedEntity rather than as a
 * clip.
 */
package com.norraria.bbstools.kernel.logik;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.actions.types.AttackActionClip;
import braridor.bbs_mod.actions.types.blocks.BreakBlockActionClip;
import braridor.bbs_mod.actions.types.blocks.InteractBlockActionClip;
import braridor.bbs_mod.actions.types.blocks.PlaceBlockActionClip;
import braridor.bbs_mod.actions.types.chat.CommandActionClip;
import braridor.bbs_mod.actions.types.item.ItemDropActionClip;
import braridor.bbs_mod.actions.types.item.UseBlockItemActionClip;
import braridor.bbs_mod.actions.types.item.UseItemActionClip;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Zeichnet Aktionen von Server-Spielern als Aktions-Clips auf.
 */
public final class SpielerAktionenLogik
{
    private SpielerAktionenLogik()
    {}

    /**
     * Zeichnet den Wurf eines Gegenstands auf.
     */
    public static void gegenstandGeworfen(Object spieler, ItemEntity entity)
    {
        // A null item entity, or an actor that is not a ServerPlayer, records nothing.
        if (entity != null && spieler instanceof ServerPlayer p)
        {
            BBSMod.getActions().addAction(p, () ->
            {
                ItemDropActionClip clip = new ItemDropActionClip();
                // Velocity and position are read inside the supplier, so they reflect the entity's
                // state whenever addAction calls it.
                Vec3 v = entity.getDeltaMovement();
                Vec3 pos = entity.position();

                // Velocity components are narrowed from double to float, while the position keeps
                // full double precision.
                clip.velocityX.set((float) v.x);
                clip.velocityY.set((float) v.y);
                clip.velocityZ.set((float) v.z);
                clip.posX.set(pos.x);
                clip.posY.set(pos.y);
                clip.posZ.set(pos.z);
                // Copying keeps later changes to the dropped entity's stack out of the recorded
                // clip.
                clip.itemStack.set(entity.getItem().copy());

                return clip;
            });
        }
    }

    /**
     * Zeichnet einen getippten Befehl auf.
     */
    public static void befehlGetippt(ServerPlayer spieler, String befehl)
    {
        // A null player returns early, so no supplier is ever registered.
        if (spieler == null)
        {
            return;
        }

        BBSMod.getActions().addAction(spieler, () ->
        {
            CommandActionClip clip = new CommandActionClip();
            clip.command.set(befehl);

            return clip;
        });
    }

    /**
     * Zeichnet das Benutzen eines Blocks auf.
     */
    public static void blockBenutzt(ServerPlayer spieler, BlockHitResult treffer, InteractionHand hand)
    {
        if (spieler == null)
        {
            return;
        }

        BBSMod.getActions().addAction(spieler, () ->
        {
            InteractBlockActionClip clip = new InteractBlockActionClip();
            clip.hit.setHitResult(treffer);
            // OFF_HAND becomes false, so only the main hand maps to true.
            clip.hand.set(hand == InteractionHand.MAIN_HAND);

            return clip;
        });
    }

    /**
     * Zeichnet einen Blockabbau-Fortschritts-Schritt auf.
     */
    public static void blockAbbauFortschritt(Object weltObjekt, int entitaetsId, BlockPos pos, int fortschritt)
    {
        // The actor is found by entity id in the server level; an unknown id or a non-player
        // entity records nothing.
        if (weltObjekt instanceof ServerLevel welt && welt.getEntity(entitaetsId) instanceof ServerPlayer spieler)
        {
            BBSMod.getActions().addAction(spieler, () ->
            {
                BreakBlockActionClip clip = new BreakBlockActionClip();

                clip.x.set(pos.getX());
                clip.y.set(pos.getY());
                clip.z.set(pos.getZ());
                // The progress value is stored unchanged, with no range check here.
                clip.progress.set(fortschritt);

                return clip;
            });
        }
    }

    /**
     * Meldet das Erscheinen einer Entitaet.
     */
    public static void entitaetErschienen(Entity entitaet)
    {
        // There is no null or server-side check, unlike the other methods; the entity goes
        // straight to the actions.
        BBSMod.getActions().spawnedEntity(entitaet);
    }

    /**
     * Zeichnet das Setzen eines Blocks auf.
     */
    public static void blockGesetzt(BlockPlaceContext kontext, BlockState zustand)
    {
        // getPlayer may return null, in which case the instanceof test fails and nothing is
        // recorded.
        if (kontext.getPlayer() instanceof ServerPlayer spieler)
        {
            BBSMod.getActions().addAction(spieler, () ->
            {
                PlaceBlockActionClip clip = new PlaceBlockActionClip();
                // The clicked position is read from the context inside the supplier.
                BlockPos pos = kontext.getClickedPos();

                clip.x.set(pos.getX());
                clip.y.set(pos.getY());
                clip.z.set(pos.getZ());
                clip.state.set(zustand);

                return clip;
            });
        }
    }

    /**
     * Zeichnet das Benutzen eines Gegenstands ohne Block als Ziel auf.
     */
    public static void gegenstandBenutzt(Level welt, Player benutzer, InteractionHand hand)
    {
        if (benutzer instanceof ServerPlayer spieler)
        {
            BBSMod.getActions().addAction(spieler, () ->
            {
                UseItemActionClip clip = new UseItemActionClip();

                // The stack is taken from the given hand when the supplier runs, then copied.
                clip.itemStack.set(benutzer.getItemInHand(hand).copy());
                clip.hand.set(hand == InteractionHand.MAIN_HAND);

                return clip;
            });
        }
    }

    /**
     * Zeichnet direkten Schaden auf, den ein Server-Spieler zufuegt.
     * Nur die exakte Klasse <code>ServerPlayer</code> zaehlt, keine
     * Unterklassen.
     */
    public static void schadenZugefuegt(DamageSource quelle, float schaden)
    {
        Entity angreifer = quelle.getEntity();

        // getClass equality rejects subclasses of ServerPlayer, and isDirect rejects indirect
        // damage, so both conditions must hold before recording.
        if (quelle.isDirect() && angreifer != null && angreifer.getClass() == ServerPlayer.class)
        {
            // The cast matches the exact-class check above it.
            BBSMod.getActions().addAction((ServerPlayer) angreifer, () ->
            {
                AttackActionClip clip = new AttackActionClip();

                clip.damage.set(schaden);

                return clip;
            });
        }
    }

    /**
     * Zeichnet das Benutzen eines Gegenstands auf einem Block auf.
     */
    public static void gegenstandAufBlock(UseOnContext kontext)
    {
        if (kontext.getPlayer() instanceof ServerPlayer spieler)
        {
            BBSMod.getActions().addAction(spieler, () ->
            {
                UseBlockItemActionClip clip = new UseBlockItemActionClip();

                // The hit data is set from the whole use context rather than from a separate hit
                // result.
                clip.hit.setHitResult(kontext);
                clip.itemStack.set(kontext.getItemInHand().copy());
                clip.hand.set(kontext.getHand() == InteractionHand.MAIN_HAND);

                return clip;
            });
        }
    }
}
