package com.norraria.bbstools.ragdoll;

import com.norraria.bbstools.sonden.ArmeeFilter;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braridor.bbs_mod.entity.IEntityFormProvider;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.network.ServerNetwork;
import braridor.bbs_mod.resources.Link;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ragdoll commands.
 *
 * /ragdollswap replaces the nearest entity (BBS Actors preferred) with a vanilla mob that:
 * 1. Is spawned where the original stood, after the original is discarded
 * 2. Gets the type of the Actor's MobForm (or an explicit type argument)
 * 3. Receives the requested velocity so it physics-flies
 * 4. Has its AI disabled and is killed one tick later
 *
 * /ragdoll, /ragdolly and /ragdollplayer instead hand BBS Actors to ActorRagdollRuntime.
 */
public final class RagdollSwap
{
    private static final Logger LOG = LoggerFactory.getLogger("bbs/ragdoll-swap");
    /**
     * Each token must match as a whole: "x1.5", "Y-2" and "z3." all match, but "x.5", "x+1" and
     * "x1e3" do not and are skipped without an error.
     */
    private static final Pattern AXIS_PATTERN = Pattern.compile("([xyz])(-?\\d+\\.?\\d*)", Pattern.CASE_INSENSITIVE);
    private static final double SEARCH_RADIUS = 50;
    private static final int KILL_DELAY_TICKS = 1; // delay between spawn and kill of the thrown mob

    /**
     * Only ever read and written from command handlers and the server tick, both on the server
     * thread. Entries are added but never removed here.
     */
    private static final Set<UUID> RAGDOLLED = new HashSet<>();
    // Pending kills: spawned mobs that get killed a few ticks after spawning.
    private record PendingKill(UUID uuid, ServerLevel world, long killAtTick, double vx, double vy, double vz) {}
    /**
     * Iterator.remove on these queues is used to drop due entries while the scan continues.
     * Not-yet-due entries stay in place.
     */
    private static final ConcurrentLinkedQueue<PendingKill> PENDING_KILLS = new ConcurrentLinkedQueue<>();
    // /ragdollplayer: spectator → previous-gamemode restore scheduling. On each END_SERVER_TICK,
    // compare currentTick to restoreAtTick and flip gamemode back plus teleport to clone's
    // final position when ready.
    private record PendingPlayerRestore(UUID playerUuid, UUID actorUuid, ServerLevel world, long restoreAtTick, GameType previousGameMode) {}
    private static final ConcurrentLinkedQueue<PendingPlayerRestore> PENDING_RESTORES = new ConcurrentLinkedQueue<>();
    // Fake ServerPlayers (and other entities) to discard once their timer fires.
    private record PendingDiscard(UUID uuid, ServerLevel world, long discardAtTick) {}
    private static final ConcurrentLinkedQueue<PendingDiscard> PENDING_FAKE_PLAYER_DISCARDS = new ConcurrentLinkedQueue<>();
    /**
     * At 20 ticks per second.
     */
    private static final int DEFAULT_RAGDOLL_PLAYER_DURATION_TICKS = 100; // 5s

    private RagdollSwap()
    {}

    public static void register()
    {
        // Server-tick hook drives BBS-actor ragdoll simulation and the pending queues.
        ServerTickEvents.END_SERVER_TICK.register(RagdollSwap::onServerTick);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
        {
            dispatcher.register(Commands.literal("ragdollswap")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> executeFromArgs(ctx.getSource(), ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                    .executes(ctx -> executeFromArgs(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));

            dispatcher.register(Commands.literal("ragdoll")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> executeRagdoll(ctx.getSource(), ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                    .executes(ctx -> executeRagdoll(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));

            // /ragdolly — form-swap to the cml_ragdoll model, then throw.
            dispatcher.register(Commands.literal("ragdolly")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> executeRagdolly(ctx.getSource(), ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                    .executes(ctx -> executeRagdolly(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));

            // /ragdollplayer — toss a CLONE actor (never the player themselves). Clone
            // spawns at player's pos, inherits the player's BBS form, ragdolls, and its
            // resting position becomes the teleport-target after the ragdoll timer
            // expires. Player is set to spectator for the duration so they watch the
            // flight + see their clone land.
            dispatcher.register(Commands.literal("ragdollplayer")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> executeRagdollPlayer(ctx.getSource(), ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                    .executes(ctx -> executeRagdollPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));
        });
    }

    /**
     * /ragdoll — finds the nearest BBS ActorEntity within SEARCH_RADIUS (excluding players,
     * entities already ragdolled and army mobs) and registers it with
     * ActorRagdollRuntime.startTemplate() at its current position and yaw with the given
     * velocity. The Actor keeps its BBS form since setForm() is never called here.
     */
    private static int executeRagdoll(CommandSourceStack source, String args)
    {
        System.out.println("[BBS-DBG] /ragdoll invoked — args=\"" + args + "\" — ragdoll v2 build is running.");
        // An empty or blank argument splits to [""], which is why empty tokens are skipped below.
        String[] parts = args.trim().split("\\s+");
        double vx = 0, vy = 0, vz = 0;
        for (String part : parts)
        {
            if (part.isEmpty()) continue;
            Matcher m = AXIS_PATTERN.matcher(part);
            // Tokens that do not match are ignored. A repeated axis takes its last value: "x1 x2"
            // gives vx=2.
            if (m.matches())
            {
                // Group 2 is always digits with an optional '-' and '.', so parseDouble does not
                // throw here.
                double val = Double.parseDouble(m.group(2));
                switch (m.group(1).toLowerCase())
                {
                    case "x" -> vx = val;
                    case "y" -> vy = val;
                    case "z" -> vz = val;
                }
            }
        }

        ServerLevel world = source.getLevel();
        Vec3 sourcePos = source.getPosition();
        // Squared distances avoid a sqrt per entity: 50 becomes 2500.
        double searchRadiusSq = SEARCH_RADIUS * SEARCH_RADIUS;

        Class<?> actorClass = null;
        try { actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity"); }
        catch (ClassNotFoundException ignored) {}

        LivingEntity nearestActor = null;
        double nearestDist = Double.MAX_VALUE;
        int totalEntities = 0;
        int livingCount = 0;
        int actorCount = 0;
        for (Entity e : world.getAllEntities())
        {
            totalEntities++;
            if (!(e instanceof LivingEntity le)) continue;
            livingCount++;
            if (e instanceof Player) continue;
            if (RAGDOLLED.contains(e.getUUID())) continue;
            if (ArmeeFilter.istArmee.test(e.getUUID())) continue;
            if (actorClass == null || !actorClass.isInstance(le)) continue;
            // Counted before the radius check, so this is every Actor in the world, not only those
            // in range.
            actorCount++;

            double d = le.position().distanceToSqr(sourcePos);
            // The radius is inclusive: d equal to 2500 (50²) is kept.
            if (d > searchRadiusSq) continue;
            // Strict '<' keeps the first entity found when distances tie.
            if (d < nearestDist)
            {
                nearestDist = d;
                nearestActor = le;
            }
        }

        // Diagnostic summary so the user can see what actually matched the scan.
        final int finalTotal = totalEntities;
        final int finalLiving = livingCount;
        final int finalActor = actorCount;
        final boolean classOk = actorClass != null;
        source.sendSuccess(() -> Component.literal("§7[ragdoll-debug] scan: total=" + finalTotal
            + " living=" + finalLiving
            + " actors=" + finalActor
            + " actorClass=" + (classOk ? "OK" : "MISSING")), false);

        if (nearestActor == null)
        {
            source.sendSuccess(() -> Component.literal("§cNo BBS Actor within " + (int) SEARCH_RADIUS
                + " blocks. Use /ragdollswap for vanilla mobs."), false);
            return 0;
        }

        Vector3f vel = new Vector3f((float) vx, (float) vy, (float) vz);
        ActorRagdollRuntime.startTemplate(
            nearestActor.getUUID(),
            (float) nearestActor.getX(),
            (float) nearestActor.getY(),
            (float) nearestActor.getZ(),
            nearestActor.getYRot(),
            vel);

        LivingEntity finalTarget = nearestActor;
        source.sendSuccess(() -> Component.literal("§aRagdoll started on Actor "
            + finalTarget.getUUID().toString().substring(0, 8)
            + " (active: " + ActorRagdollRuntime.activeCount() + ")"), false);
        return 1;
    }

    /**
     * /ragdolly — targets the nearest BBS Actor, swaps its form to a ModelForm using the
     * cml_ragdoll model (carrying over the Actor's texture link) via Actor.setForm(),
     * broadcasts the new form to the players of the world, then registers the Actor with
     * ActorRagdollRuntime.
     */
    private static int executeRagdolly(CommandSourceStack source, String args)
    {
        System.out.println("[BBS-DBG] /ragdolly invoked — args=\"" + args + "\".");
        String[] parts = args.trim().split("\\s+");
        double vx = 0, vy = 0, vz = 0;
        for (String part : parts)
        {
            if (part.isEmpty()) continue;
            Matcher m = AXIS_PATTERN.matcher(part);
            if (m.matches())
            {
                double val = Double.parseDouble(m.group(2));
                switch (m.group(1).toLowerCase())
                {
                    case "x" -> vx = val;
                    case "y" -> vy = val;
                    case "z" -> vz = val;
                }
            }
        }

        ServerLevel world = source.getLevel();
        Vec3 sourcePos = source.getPosition();
        double searchRadiusSq = SEARCH_RADIUS * SEARCH_RADIUS;

        Class<?> actorClass = null;
        try { actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity"); }
        catch (ClassNotFoundException ignored) {}

        LivingEntity nearestActor = null;
        double nearestDist = Double.MAX_VALUE;
        for (Entity e : world.getAllEntities())
        {
            if (!(e instanceof LivingEntity le)) continue;
            if (e instanceof Player) continue;
            if (RAGDOLLED.contains(e.getUUID())) continue;
            if (ArmeeFilter.istArmee.test(e.getUUID())) continue;
            if (actorClass == null || !actorClass.isInstance(le)) continue;
            double d = le.position().distanceToSqr(sourcePos);
            if (d > searchRadiusSq) continue;
            if (d < nearestDist) { nearestDist = d; nearestActor = le; }
        }

        if (nearestActor == null)
        {
            source.sendSuccess(() -> Component.literal("§cNo BBS Actor within " + (int) SEARCH_RADIUS + " blocks."), false);
            return 0;
        }

        // Read the NPC's existing texture link before swapping — it is reused on the
        // cml_ragdoll form so the new geometry takes on the NPC's skin.
        String texLinkStr = getBBSFormTextureLink(nearestActor);

        // Form-swap: ActorEntity.setForm(new ModelForm() with model=cml_ragdoll).
        try
        {
            ModelForm newForm = new ModelForm();
            newForm.model.set("cml_ragdoll");
            // An empty link is skipped, so the ModelForm keeps its own default texture.
            if (texLinkStr != null && !texLinkStr.isEmpty())
            {
                Link texLink = Link.create(texLinkStr);
                if (texLink != null) newForm.texture.set(texLink);
            }

            Class<?> ac = Class.forName("braridor.bbs_mod.entity.ActorEntity");
            Method setForm = ac.getMethod("setForm", Form.class);
            // setForm is looked up with Form as its exact parameter type.
            setForm.invoke(nearestActor, newForm);

            // Explicitly send the new form to every player in the world.
            for (ServerPlayer p : world.players())
                ServerNetwork.sendEntityForm(p, (IEntityFormProvider) nearestActor);
        }
        catch (Throwable t)
        {
            // Any failure here, including a failed cast to IEntityFormProvider, returns before
            // startTemplate, so the Actor is not ragdolled. A form already set by setForm stays on
            // the Actor.
            LOG.warn("[ragdolly] form-swap failed: {}", t.toString());
            source.sendSuccess(() -> Component.literal("§cForm-swap failed: " + t.getClass().getSimpleName()), false);
            return 0;
        }

        Vector3f vel = new Vector3f((float) vx, (float) vy, (float) vz);
        ActorRagdollRuntime.startTemplate(
            nearestActor.getUUID(),
            (float) nearestActor.getX(),
            (float) nearestActor.getY(),
            (float) nearestActor.getZ(),
            nearestActor.getYRot(),
            vel);

        // texLinkStr is surfaced in the feedback below for verification.
        LivingEntity finalTarget = nearestActor;
        String finalTex = texLinkStr;
        source.sendSuccess(() -> Component.literal("§aRagdolly: actor "
            + finalTarget.getUUID().toString().substring(0, 8)
            + " swapped to cml_ragdoll (texture=" + (finalTex == null ? "default" : finalTex) + ")"), false);
        return 1;
    }

    /**
     * /ragdollplayer [vx vy vz] [d=TICKS]
     * Spawns a CLONE ActorEntity at player's position, copies the player's BBS form onto
     * it and registers it with ActorRagdollRuntime.
     * Player themselves only goes to spectator mode for the ragdoll duration, then is
     * teleported to the clone's final resting position and restored to their previous
     * gamemode. The clone is discarded at that point.
     *
     * Default throw: horizontal toss opposite the player's view × 1.5 blocks/tick,
     * with 0.8 upward for an arc. Axis args (x/y/z) override the throw vector. The `d=NN`
     * arg overrides the default timer (100 ticks = 5s), minimum 10 ticks enforced.
     */
    private static int executeRagdollPlayer(CommandSourceStack source, String args)
    {
        ServerPlayer player;
        try { player = source.getPlayerOrException(); }
        catch (CommandSyntaxException e)
        {
            source.sendSuccess(() -> Component.literal("§c/ragdollplayer must be run as a player."), false);
            return 0;
        }

        double vx = 0, vy = 0, vz = 0;
        int durationTicks = DEFAULT_RAGDOLL_PLAYER_DURATION_TICKS;
        String[] parts = args.trim().split("\\s+");
        for (String part : parts)
        {
            if (part.isEmpty()) continue;
            // The d= check comes before the axis pattern. "d=5" and "d=-3" both give 10 ticks.
            // "d=abc" keeps the value set so far.
            if (part.toLowerCase().startsWith("d="))
            {
                try { durationTicks = Math.max(10, Integer.parseInt(part.substring(2))); }
                catch (NumberFormatException ignored) {}
                continue;
            }
            Matcher m = AXIS_PATTERN.matcher(part);
            if (m.matches())
            {
                double val = Double.parseDouble(m.group(2));
                switch (m.group(1).toLowerCase())
                {
                    case "x" -> vx = val;
                    case "y" -> vy = val;
                    case "z" -> vz = val;
                }
            }
        }

        // Default toss: opposite of facing + upward arc.
        if (vx == 0 && vy == 0 && vz == 0)
        {
            // Only the horizontal part of the view is used and y is fixed. Facing straight along
            // +z, look=(0,0,1) gives v=(0,0.8,-1.5). Looking straight down makes x and z near 0,
            // so the toss is almost purely upward.
            Vec3 look = player.getViewVector(1.0F);
            vx = -look.x * 1.5;
            vy = 0.8;
            vz = -look.z * 1.5;
        }

        ServerLevel world = source.getLevel();

        // Build a BBS ActorEntity by reflection: a brand-new ActorEntity of
        // BBSMod.ACTOR_ENTITY is constructed instead of throwing the player. Form copying
        // is best-effort: any failure there leaves the clone with default Actor
        // appearance but never blocks the toss itself.
        Class<?> actorClass;
        Object actorObj;
        try
        {
            actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity");
            Class<?> bbsModClass = Class.forName("braridor.bbs_mod.BBSMod");
            // ACTOR_ENTITY is a static field, hence get(null).
            Object actorType = bbsModClass.getField("ACTOR_ENTITY").get(null);
            actorObj = actorClass.getConstructor(EntityType.class,
                Level.class).newInstance(actorType, world);
        }
        catch (Throwable t)
        {
            LOG.warn("Could not build ActorEntity clone: {}", t.toString());
            source.sendSuccess(() -> Component.literal("§cFailed to spawn clone actor — BBS classes missing?"), false);
            return 0;
        }
        // If the constructed object is not living, it was never added to the world, so nothing
        // needs cleanup.
        if (!(actorObj instanceof LivingEntity clone))
        {
            source.sendSuccess(() -> Component.literal("§cActorEntity is not a LivingEntity."), false);
            return 0;
        }

        // Best-effort form copy. With a morph, we copy it onto the clone so visuals
        // match. Wrapped in its own try/catch so this part never blocks the actual throw.
        try
        {
            Class<?> morphClass = Class.forName("braridor.bbs_mod.morphing.Morph");
            Method getMorph = morphClass.getMethod("getMorph",
                Entity.class);
            // getMorph is static and is invoked with the player as the entity.
            Object morph = getMorph.invoke(null, player);
            if (morph != null)
            {
                Method getForm = morphClass.getMethod("getForm");
                Object form = getForm.invoke(morph);
                if (form != null)
                {
                    // FormUtils.copy returns a copy so the clone owns its form
                    // independently of the player's live morph state.
                    Class<?> formUtilsClass = Class.forName("braridor.bbs_mod.forms.FormUtils");
                    Method copy = formUtilsClass.getMethod("copy",
                        Class.forName("braridor.bbs_mod.forms.forms.Form"));
                    Object copiedForm = copy.invoke(null, form);
                    Method setForm = actorClass.getMethod("setForm",
                        Class.forName("braridor.bbs_mod.forms.forms.Form"));
                    setForm.invoke(clone, copiedForm);
                }
            }
        }
        catch (Throwable t)
        {
            // This also catches a missing Morph or FormUtils class, so the message can appear when
            // BBS classes differ.
            LOG.info("Player has no BBS morph form — clone will use default appearance ({}).", t.toString());
        }

        // Snap clone to the player's pose and apply the throw's initial velocity so the
        // ragdoll's first tick already has motion.
        clone.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        // Snap and rotations are set before addFreshEntity, so the clone enters the world at the
        // player's exact pose.
        clone.setYHeadRot(player.getYHeadRot());
        clone.setYBodyRot(player.yBodyRot);
        clone.setDeltaMovement(vx, vy, vz);
        // Flags the new velocity for the next entity sync to clients, so the clone is seen moving
        // from its first tick.
        clone.hurtMarked = true;

        // This returns before the gamemode change, so a failed spawn leaves the player untouched.
        if (!world.addFreshEntity(clone))
        {
            source.sendSuccess(() -> Component.literal("§cFailed to spawn clone in world."), false);
            return 0;
        }

        // Player → spectator for the duration. Remember the previous gamemode so we can
        // restore it.
        GameType prevMode = player.gameMode.getGameModeForPlayer();
        for (PendingPlayerRestore pending : PENDING_RESTORES)
            if (pending.playerUuid().equals(player.getUUID())) prevMode = pending.previousGameMode();
        // prevMode was read before this switch. Reading it afterwards would restore the player
        // into spectator.
        player.setGameMode(GameType.SPECTATOR);

        // Register the clone with ActorRagdollRuntime.
        try
        {
            Vector3f vel = new Vector3f((float) vx, (float) vy, (float) vz);
            ActorRagdollRuntime.startTemplate(clone.getUUID(),
                (float) clone.getX(), (float) clone.getY(), (float) clone.getZ(),
                clone.getYRot(), vel);
        }
        catch (Throwable t)
        {
            LOG.warn("ActorRagdollRuntime.startTemplate failed for player-clone: {}", t.toString());
        }

        // Example: tick 1000 with d=100 gives restoreAtTick 1100.
        PENDING_RESTORES.add(new PendingPlayerRestore(
            player.getUUID(),
            clone.getUUID(),
            world,
            world.getServer().getTickCount() + durationTicks,
            prevMode));

        double fvx = vx, fvy = vy, fvz = vz;
        int fduration = durationTicks;
        // The seconds shown assume 20 ticks per second: 100 gives 5.0s.
        source.sendSuccess(() -> Component.literal(String.format(
            "§aRagdoll-player: clone tossed (%.2f, %.2f, %.2f), restore in %d ticks (%.1fs).",
            fvx, fvy, fvz, fduration, fduration / 20.0f)), false);
        return 1;
    }

    /**
     * Walks PENDING_RESTORES on every END_SERVER_TICK. When current tick reaches the
     * scheduled slot, resolves the clone's resting position from the world, discards the
     * clone, teleports the original player there and restores their previous gamemode.
     * If the clone is missing, the player's current position is used instead.
     */
    private static void processPendingPlayerRestores(MinecraftServer server)
    {
        if (PENDING_RESTORES.isEmpty()) return;
        long currentTick = server.getTickCount();
        Iterator<PendingPlayerRestore> it = PENDING_RESTORES.iterator();
        while (it.hasNext())
        {
            PendingPlayerRestore pr = it.next();
            // Entries that are not yet due are kept for a later tick.
            if (currentTick < pr.restoreAtTick()) continue;
            // An offline player's entry is kept until they are back online. The entry is removed
            // before the remaining lookups, so a restore runs at most once.
            ServerPlayer player = server.getPlayerList().getPlayer(pr.playerUuid());
            if (player == null) continue;
            it.remove();
            // The clone is looked up only in the world it was spawned in. If it is unloaded or
            // gone, this is null and the fallback below applies. ActorRagdollRuntime.tick() has
            // already run this tick, so the position read here includes this tick's simulation.
            Entity actor = pr.world().getEntity(pr.actorUuid());

            double tpX, tpY, tpZ;
            if (actor != null)
            {
                tpX = actor.getX();
                tpY = actor.getY();
                tpZ = actor.getZ();
                // The clone's position is read before the discard and used as the teleport target.
                actor.discard();
            }
            else if (player != null)
            {
                // Clone removed — fall back to wherever the player currently stands so we
                // still restore their gamemode.
                tpX = player.getX();
                tpY = player.getY();
                tpZ = player.getZ();
            }
            else
            {
                // Both gone — nothing to restore.
                continue;
            }

            if (player != null)
            {
                // The teleport uses the clone's recorded world, even if the player has since
                // changed dimension. An empty relative set means absolute coordinates. The
                // player's own rotation is kept.
                player.teleportTo(
                    pr.world(),
                    tpX, tpY, tpZ,
                    Set.of(),
                    player.getYRot(),
                    player.getXRot(),
                    false);
                // Gamemode is restored after the teleport, so the player leaves spectator only
                // once at the target.
                player.setGameMode(pr.previousGameMode());
                player.sendSystemMessage(Component.literal(
                    "§7[ragdoll-player] restored to " + pr.previousGameMode().getName() + " at clone's resting position."),
                    false);
            }
        }
    }

    /**
     * Walks PENDING_FAKE_PLAYER_DISCARDS on every END_SERVER_TICK. Due fake players are
     * removed from the player list and discarded silently; other entities are discarded.
     */
    private static void processPendingFakePlayerDiscards(MinecraftServer server)
    {
        if (PENDING_FAKE_PLAYER_DISCARDS.isEmpty()) return;
        long currentTick = server.getTickCount();
        Iterator<PendingDiscard> it = PENDING_FAKE_PLAYER_DISCARDS.iterator();
        while (it.hasNext())
        {
            PendingDiscard pd = it.next();
            if (currentTick < pd.discardAtTick()) continue;
            it.remove();

            Entity e = pd.world().getEntity(pd.uuid());
            // Fake players are taken off the player list before being discarded. A failure to
            // remove them is only logged and the discard still runs.
            if (e instanceof ServerPlayer sp)
            {
                try
                {
                    server.getPlayerList().remove(sp);
                }
                catch (Throwable t)
                {
                    LOG.debug("PlayerManager.remove failed for fake player {}: {}", pd.uuid(), t.toString());
                }
                FakePlayerSpawner.discardSilently(sp);
                LOG.info("Discarded fake-player entity {}", pd.uuid());
                continue;
            }
            // An entity that can no longer be found is dropped without action.
            if (e != null) e.discard();
        }
    }

    /**
     * Runs every server tick: advances ActorRagdollRuntime, processes pending player
     * restores and fake-player discards, then kills the thrown mobs whose delay expired.
     */
    private static void onServerTick(MinecraftServer server)
    {
        // Drive server-side ragdoll simulation before the delayed-kill pass.
        ActorRagdollRuntime.tick();

        // /ragdollplayer: apply pending player gamemode restores.
        processPendingPlayerRestores(server);

        // Discard fake ServerPlayers whose timer fired.
        processPendingFakePlayerDiscards(server);

        // The queued kills are handled last, after the ragdoll tick and both other queues.
        if (PENDING_KILLS.isEmpty()) return;

        long currentTick = server.getTickCount();
        Iterator<PendingKill> it = PENDING_KILLS.iterator();
        while (it.hasNext())
        {
            PendingKill pk = it.next();
            if (currentTick < pk.killAtTick()) continue;
            it.remove();

            Entity e = pk.world().getEntity(pk.uuid());
            // Entries whose mob is missing or already dead are dropped with a warning and never
            // retried.
            if (!(e instanceof LivingEntity living) || !living.isAlive())
            {
                LOG.warn("Entity {} not found or already dead for delayed kill", pk.uuid());
                continue;
            }
            // Re-apply the throw velocity right before the kill.
            living.setDeltaMovement(pk.vx(), pk.vy(), pk.vz());
            living.hurtMarked = true;
            LOG.info("Killing {} after delay", living.getType());

            // level() returns a Level; kill() needs the ServerLevel.
            living.kill((ServerLevel) living.level());
        }
    }

    private static int executeFromArgs(CommandSourceStack source, String args)
    {
        String[] parts = args.trim().split("\\s+");
        String entityType = null;
        double vx = 0, vy = 0, vz = 0;

        for (String part : parts)
        {
            if (part.isEmpty()) continue;
            Matcher m = AXIS_PATTERN.matcher(part);
            if (m.matches())
            {
                double val = Double.parseDouble(m.group(2));
                switch (m.group(1).toLowerCase())
                {
                    case "x" -> vx = val;
                    case "y" -> vy = val;
                    case "z" -> vz = val;
                }
            }
            else
            {
                // Any token that is not an axis is taken as the type, and the last one wins.
                // "zombie x1 y0.5" gives type zombie and v=(1, 0.5, 0).
                entityType = part;
            }
        }

        return execute(source, vx, vy, vz, entityType);
    }

    private static int execute(CommandSourceStack source, double vx, double vy, double vz, String entityTypeOverride)
    {
        LOG.info("Command executed! vx={} vy={} vz={} type={}", vx, vy, vz, entityTypeOverride);

        ServerLevel world = source.getLevel();
        List<LivingEntity> bbsActors = new ArrayList<>();
        List<LivingEntity> allEntities = new ArrayList<>();

        Class<?> actorClass = null;
        try { actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity"); } catch (ClassNotFoundException ignored) {}

        Vec3 sourcePos = source.getPosition();
        double searchRadiusSq = SEARCH_RADIUS * SEARCH_RADIUS;

        for (Entity e : world.getAllEntities())
        {
            if (e == null) continue;
            if (!(e instanceof LivingEntity le)) continue;
            if (e instanceof Player) continue;
            // Already-ragdolled entities and army mobs stay untouched.
            if (RAGDOLLED.contains(e.getUUID())) continue;
            if (ArmeeFilter.istArmee.test(e.getUUID())) continue;

            double d = le.position().distanceToSqr(sourcePos);
            if (d > searchRadiusSq) continue;
            allEntities.add(le);

            if (actorClass != null && actorClass.isInstance(le))
            {
                bbsActors.add(le);
            }
        }

        LOG.info("Found {} BBS actors, {} entities within {} blocks", bbsActors.size(), allEntities.size(), SEARCH_RADIUS);

        // Actors win outright: if any Actor is within range, a nearer vanilla mob is never chosen.
        List<LivingEntity> candidates = bbsActors.isEmpty() ? allEntities : bbsActors;
        if (candidates.isEmpty())
        {
            LOG.warn("No entities found within radius!");
            source.sendSuccess(() -> Component.literal("§cNo entity within "+(int)SEARCH_RADIUS+" blocks (army mobs ignored)"), false);
            return 0;
        }

        // The list holds only entities within range, so element 0 is the closest. Sorting is
        // stable, so ties keep scan order.
        candidates.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(sourcePos)));
        LivingEntity target = candidates.get(0);

        LOG.info("Selected target: {} class={} at {}", target.getType(), target.getClass().getName(), target.position());

        // Position and yaw are captured now, because the target is discarded before the new mob is
        // placed.
        Vec3 spawnPos = target.position();
        float yaw = target.getYRot();

        // Determine entity type: explicit arg > BBS form > default
        EntityType<?> entityType;
        if (entityTypeOverride != null)
        {
            String typeIdLower = entityTypeOverride.toLowerCase();
            // "Cow" becomes "minecraft:cow". An id that already has a namespace is only
            // lowercased.
            String typeId = typeIdLower.contains(":") ? typeIdLower : "minecraft:" + typeIdLower;
            Identifier id = Identifier.tryParse(typeId);
            // containsKey is checked first so that an unknown id is reported as an error instead
            // of being looked up.
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            {
                source.sendSuccess(() -> Component.literal("§cUnknown entity type: " + typeId), false);
                return 0;
            }
            entityType = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        }
        else
        {
            EntityType<?> bbsType = getBBSFormEntityType(target);
            LOG.info("BBS form entity type: {}", bbsType);
            // If the form is not a MobForm or its id is unusable, the target's own type is
            // spawned.
            entityType = bbsType != null ? bbsType : target.getType();
        }

        // PLAYER can't be spawned as a plain entity — substitute a Zombie instead.
        // fakePlayer is never assigned here, so the regular entity path is always used.
        boolean substitutedPlayer = false;
        ServerPlayer fakePlayer = null;
        // Before this check, a MobForm may resolve to the player type, or it may be requested
        // explicitly.
        if (entityType == EntityTypes.PLAYER)
        {
            LOG.info("Player type requested \u2014 substituting Zombie with player-skin texture override.");
            entityType = EntityTypes.ZOMBIE;
            substitutedPlayer = true;
        }

        String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString();
        LOG.info("Final entity type: {}", entityTypeId);

        // Get BBS form texture link before discarding the Actor
        final String bbsTextureLink = getBBSFormTextureLink(target);
        LOG.info("BBS form texture link: {}", bbsTextureLink);

        // Spawn before discarding original
        final EntityType<?> finalType = entityType;
        final Vec3 finalSpawnPos = spawnPos;
        final double finalVx = vx, finalVy = vy, finalVz = vz;

        Entity spawned;
        if (fakePlayer != null)
        {
            spawned = fakePlayer;
        }
        else
        {
            // create() may return null, for example for types that cannot be made by command. That
            // path returns before anything is changed.
            spawned = finalType.create(world, EntitySpawnReason.COMMAND);
            if (spawned == null)
            {
                LOG.error("Failed to create entity of type {}", entityTypeId);
                source.sendSuccess(() -> Component.literal("§cEntity could not be created! Original actor kept."), false);
                return 0;
            }
        }

        // Discard original actor
        target.discard();
        LOG.info("Discarded original entity");

        // Place fresh-spawned entities (vanilla mobs) directly + schedule deferred kill so they
        // physics-fly after a tick.
        LOG.info("Spawning {} at {} with velocity {},{},{}", entityTypeId, spawnPos, finalVx, finalVy, finalVz);
        if (fakePlayer == null)
        {
            spawned.snapTo(spawnPos.x, spawnPos.y, spawnPos.z, yaw, 0);
            // No AI and the persistence flag keep the mob from walking or despawning during the
            // delay before its kill.
            spawned.setSilent(true);
            if (spawned instanceof Mob mob)
            {
                mob.setNoAi(true);
                mob.setPersistenceRequired();
            }
            // Mark invulnerable so nothing can drop health before the deferred kill fires.
            spawned.setInvulnerable(true);
        }
        spawned.setDeltaMovement(finalVx, finalVy, finalVz);

        // Added before spawning so that later /ragdoll, /ragdolly and /ragdollswap scans never
        // pick this mob as a target.
        RAGDOLLED.add(spawned.getUUID());

        if (fakePlayer == null)
        {
            // The result is only logged. The kill below is queued even if the add failed, and then
            // the kill pass finds no entity and logs a warning.
            boolean added = world.addFreshEntity(spawned);
            LOG.info("spawnEntity result: {}", added);
        }
        else
        {
            LOG.info("Fake player already in world via PlayerManager.onPlayerConnect");
        }

        // Register the BBS-form texture for this entity UUID so the vanilla-mob renderer
        // shows the Actor's original skin instead of the vanilla mob's default look.
        if (bbsTextureLink != null && !bbsTextureLink.isEmpty())
        {
            final UUID spawnedUuid = spawned.getUUID();
            try
            {
                // Guard client-only code path: dedicated servers must not load the client
                // registry class.
                if (FabricLoader.getInstance()
                    .getEnvironmentType() == EnvType.CLIENT)
                {
                    // Loaded by name so that no client-only class is referenced on a dedicated
                    // server.
                    Class<?> regCls = Class.forName("braridor.bbs_mod.staff.RagdollTextureRegistry");
                    Method m = regCls.getMethod("scheduleRegister",
                        UUID.class, String.class);
                    m.invoke(null, spawnedUuid, bbsTextureLink);
                }
            }
            catch (Throwable t)
            {
                LOG.warn("Could not schedule ragdoll texture registration: {}", t.toString());
            }
        }

        // Non-living types (any registry id is accepted) are spawned but never get a scheduled
        // kill.
        if (spawned instanceof LivingEntity living)
        {
            // Delay kill by KILL_DELAY_TICKS; the throw velocity is re-applied at kill time.
            long killAt = world.getServer().getTickCount() + KILL_DELAY_TICKS;
            // Example: created at server tick 1000, killAt = 1001. The pending-kill pass runs at
            // the end of that tick, which gives the mob one tick of flight.
            PENDING_KILLS.add(new PendingKill(spawned.getUUID(), world, killAt, finalVx, finalVy, finalVz));
            LOG.info("Scheduled kill at tick {} (current: {}, substitutedPlayer={})",
                killAt, world.getServer().getTickCount(), substitutedPlayer);
        }

        final String finalTypeId = entityTypeId;
        String suffix = (fakePlayer != null ? " §7(fake player)" : "")
            + (substitutedPlayer ? " §7(player→zombie fallback)" : "");
        source.sendSuccess(() -> Component.literal("§aRagdoll: " + finalTypeId + suffix +
            " @ " + String.format("%.1f %.1f %.1f", finalSpawnPos.x, finalSpawnPos.y, finalSpawnPos.z) +
            " v=(" + String.format("%.1f, %.1f, %.1f", finalVx, finalVy, finalVz) + ")"), false);
        return 1;
    }

    /**
     * Returns the entity type named by the Actor's MobForm, or null for non-Actors, a null form, a
     * non-MobForm, or a blank or unknown id. A missing BBS class also yields null, without
     * logging.
     */
    private static EntityType<?> getBBSFormEntityType(LivingEntity entity)
    {
        try
        {
            Class<?> actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity");
            if (!actorClass.isInstance(entity)) return null;

            Method getForm = actorClass.getMethod("getForm");
            Object form = getForm.invoke(entity);
            if (form == null)
            {
                LOG.info("getForm() returned null");
                return null;
            }

            LOG.info("Form class: {}", form.getClass().getName());

            Class<?> mobFormClass = Class.forName("braridor.bbs_mod.forms.forms.MobForm");
            if (!mobFormClass.isInstance(form))
            {
                LOG.info("Form is not MobForm: {}", form.getClass().getSimpleName());
                return null;
            }

            // mobID is a value wrapper read through its own get().
            Field mobIDField = mobFormClass.getField("mobID");
            Object mobIDValue = mobIDField.get(form);
            Method getValue = mobIDValue.getClass().getMethod("get");
            Object mobIdObj = getValue.invoke(mobIDValue);
            String mobId = mobIdObj != null ? mobIdObj.toString() : null;
            LOG.info("MobForm.mobID = {}", mobId);

            if (mobId == null || mobId.isEmpty()) return null;

            Identifier id = Identifier.tryParse(mobId);
            // As with the explicit type, unknown ids yield null instead of being looked up.
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
            return BuiltInRegistries.ENTITY_TYPE.getValue(id);
        }
        catch (ClassNotFoundException e) { return null; }
        catch (Exception e)
        {
            LOG.error("Failed to read BBS form entity type", e);
            return null;
        }
    }

    /**
     * Reads the `texture` link off the Actor's form via reflection.
     * Returns the link as a string, or null if no form / no texture.
     */
    private static String getBBSFormTextureLink(LivingEntity entity)
    {
        try
        {
            Class<?> actorClass = Class.forName("braridor.bbs_mod.entity.ActorEntity");
            if (!actorClass.isInstance(entity)) return null;
            Method getForm = actorClass.getMethod("getForm");
            Object form = getForm.invoke(entity);
            if (form == null) return null;
            return readTextureLinkFromForm(form);
        }
        catch (ClassNotFoundException e) { return null; }
        catch (Exception e)
        {
            LOG.warn("Failed to read BBS form texture: {}", e.toString());
            return null;
        }
    }

    /**
     * Inspects a BBS Form for a `texture` field by walking the class hierarchy for a field
     * named `texture` and reflecting on the wrapped link.
     */
    private static String readTextureLinkFromForm(Object form)
    {
        // Returns the first non-empty link, searching from the form's own class up to but not
        // including Object. A subclass's texture field therefore wins over a superclass's.
        Class<?> cls = form.getClass();
        while (cls != null && cls != Object.class)
        {
            try
            {
                Field texField = cls.getDeclaredField("texture");
                // The field may be private, so it needs to be made accessible before it can be
                // read.
                texField.setAccessible(true);
                Object value = texField.get(form);
                String link = unwrapLink(value);
                // A null or empty link here does not stop the search, so a superclass field is
                // tried next.
                if (link != null && !link.isEmpty()) return link;
            }
            catch (NoSuchFieldException ignored) {}
            catch (Exception e)
            {
                LOG.warn("readTextureLinkFromForm field-access failed: {}", e.toString());
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Turns a texture field value into a link string. Handles three shapes:
     *   1. A value wrapper with .get() returning a Link or String
     *   2. A Link whose toString() contains ':' (or has getSource()/getPath())
     *   3. Plain String already
     */
    private static String unwrapLink(Object value)
    {
        if (value == null) return null;
        Object inner = value;
        try
        {
            // Values without a get() keep inner as the value itself; an empty wrapper has no link.
            Method getM = value.getClass().getMethod("get");
            inner = getM.invoke(value);
        }
        catch (Throwable ignored) {}
        if (inner == null) return null;
        if (inner instanceof CharSequence cs) return cs.toString();
        String s = inner.toString();
        // A string with ':' is taken as an already complete "source:path" link.
        if (s != null && s.contains(":")) return s;
        // Fall back to source+path accessor
        try
        {
            Method getSource = inner.getClass().getMethod("getSource");
            Method getPath = inner.getClass().getMethod("getPath");
            Object src = getSource.invoke(inner);
            Object path = getPath.invoke(inner);
            // If either accessor returns null, the plain toString result is used instead.
            if (src == null || path == null) return s;
            return src + ":" + path;
        }
        catch (Throwable ignored) {}
        return s;
    }
}
