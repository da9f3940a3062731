/*
 * Manages named damage zones on the server. Chat commands under /hitbox create and edit entries in
 * a shared map, and an end-of-tick handler turns each active entry into an axis-aligned box and
 * hurts living non-player entities inside it, with cooldowns keyed by entity UUID. Before the
 * named boxes, the tick handler drains the boxes queued in FilmHitboxBridge.activeBoxes, copies
 * them to lastFrameBoxes for the wireframe, and applies their damage the same way. A named box
 * either stays at fixed coordinates or follows an entity, found by custom name or, when the
 * optional BBS mod is loaded, by reading an actor's replay name tag through reflection. register()
 * hooks in both the tick handler and the command tree, so nothing here runs until it has been
 * called.
 */
package com.norraria.bbstools.hitbox;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-seitiger Hitbox-Manager: ein Tick-Task prüft AABB-Überschneidungen
 * und fügt lebenden Nicht-Spieler-Entities Schaden zu.
 */
public final class DamageHitbox {

  private static final Logger LOG = LoggerFactory.getLogger("bbs/damage-hitbox");

  /**
   * Everything is static, so no instances are created.
   */
  private DamageHitbox() {}

  /**
   * Mutable state of one named hitbox. The command methods change it in place and the tick handler
   * reads it each tick. Per getBox, sizeX and sizeZ are half-widths and sizeY is half the height,
   * which is measured upward from the base.
   */
  static class HitboxData {
    String name;
    /**
     * Used as the box position only while the box is not attached, or when getBox receives no
     * entity position.
     */
    double x, y, z; // Position (ungebunden)
    double sizeX, sizeY, sizeZ;
    float damage;
    /**
     * A null value means the box is fixed in place. Otherwise findEntityPosition matches this
     * value against custom names and BBS name tags on every tick.
     */
    String attachedEntity; // Name des Entity für Attach
    /**
     * Added to the entity position only while the box is attached. detachHitbox folds these
     * offsets into x, y and z and then resets them to zero.
     */
    double offsetX, offsetY, offsetZ; // Offset relativ zum Entity
    /**
     * The tick handler skips inactive boxes entirely: they deal no damage, prune no cooldowns and
     * draw no particles.
     */
    boolean active = true;

    /**
     * Picks the attached entity's position plus the offset, or the stored fixed position. It then
     * builds a box centered on that point horizontally but with its floor at the point's y.
     * Example: center (10, 64, 5) and sizes 1, 2, 1 give x 9..11, y 64..68, z 4..6.
     */
    AABB getBox(net.minecraft.world.phys.Vec3 entityPos) {
      double cx, cy, cz;

      // Both conditions must hold. An attached box passed a null position falls back to its stored
      // x, y, z.
      if (attachedEntity != null && entityPos != null) {
        cx = entityPos.x + offsetX;
        cy = entityPos.y + offsetY;
        cz = entityPos.z + offsetZ;
      } else {
        cx = x;
        cy = y;
        cz = z;
      }

      return new AABB(
          cx - sizeX, cy, cz - sizeZ,
          cx + sizeX, cy + sizeY * 2, cz + sizeZ);
    }
  }

  /**
   * Keyed by hitbox name, so names are unique. A concurrent map lets the tick handler iterate
   * while commands add or remove entries, without a ConcurrentModificationException.
   */
  private static final Map<String, HitboxData> HITBOXES = new ConcurrentHashMap<>();

  // Cooldown: Entity UUID → letzter Treffer-Tick (pro Hitbox)
  private static final Map<String, Map<UUID, Long>> COOLDOWNS = new ConcurrentHashMap<>();

  /**
   * Also the fallback for film boxes without an eighth array element. An entity hit at tick 100
   * can be hit again from tick 110.
   */
  private static final int DAMAGE_COOLDOWN_TICKS = 10; // 0.5s zwischen Schaden
  /**
   * Particles are drawn only on ticks divisible by 5, such as 0, 5 and 10.
   */
  private static final int PARTICLE_INTERVAL = 5; // Particles alle 5 Ticks
  // Debug-Anzeige (Wireframe-Partikel) standardmäßig AUS.
  // Mit /hitbox show gezielt einschalten.
  private static volatile boolean showDebug = false;

  /**
   * Call this once during mod initialisation. It adds the end-of-tick listener and registers the
   * /hitbox tree each time commands are registered.
   */
  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(DamageHitbox::onServerTick);

    CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
      dispatcher.register(buildTree()));
  }

  /**
   * Requires gamemaster permission level. Names are single words. The attach entity name is a
   * greedy string so names with spaces work, which is why it must be the last argument. Brigadier
   * rejects a damage below 0 and sizes outside 0.1..50 before any handler runs. Handlers return 1
   * on success and 0 when the name or entity is not found.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> buildTree() {
    return literal("hitbox")
        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
        // create <name> <damage> <sizeX> <sizeY> <sizeZ>
        .then(literal("create")
            .then(argument("name", StringArgumentType.word())
                .then(argument("damage", FloatArgumentType.floatArg(0))
                    .then(argument("sizeX", DoubleArgumentType.doubleArg(0.1, 50))
                        .then(argument("sizeY", DoubleArgumentType.doubleArg(0.1, 50))
                            .then(argument("sizeZ", DoubleArgumentType.doubleArg(0.1, 50))
                                .executes(ctx -> createHitbox(
                                    ctx.getSource(),
                                    StringArgumentType.getString(ctx, "name"),
                                    FloatArgumentType.getFloat(ctx, "damage"),
                                    DoubleArgumentType.getDouble(ctx, "sizeX"),
                                    DoubleArgumentType.getDouble(ctx, "sizeY"),
                                    DoubleArgumentType.getDouble(ctx, "sizeZ")))))))))
        // move <name> <x> <y> <z>
        .then(literal("move")
            .then(argument("name", StringArgumentType.word())
                .then(argument("x", DoubleArgumentType.doubleArg())
                    .then(argument("y", DoubleArgumentType.doubleArg())
                        .then(argument("z", DoubleArgumentType.doubleArg())
                            .executes(ctx -> moveHitbox(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                DoubleArgumentType.getDouble(ctx, "x"),
                                DoubleArgumentType.getDouble(ctx, "y"),
                                DoubleArgumentType.getDouble(ctx, "z"))))))))
        // scale <name> <sizeX> <sizeY> <sizeZ>
        .then(literal("scale")
            .then(argument("name", StringArgumentType.word())
                .then(argument("sizeX", DoubleArgumentType.doubleArg(0.1, 50))
                    .then(argument("sizeY", DoubleArgumentType.doubleArg(0.1, 50))
                        .then(argument("sizeZ", DoubleArgumentType.doubleArg(0.1, 50))
                            .executes(ctx -> scaleHitbox(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                DoubleArgumentType.getDouble(ctx, "sizeX"),
                                DoubleArgumentType.getDouble(ctx, "sizeY"),
                                DoubleArgumentType.getDouble(ctx, "sizeZ"))))))))
        // damage <name> <amount>
        .then(literal("damage")
            .then(argument("name", StringArgumentType.word())
                .then(argument("amount", FloatArgumentType.floatArg(0))
                    .executes(ctx -> setDamage(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "name"),
                        FloatArgumentType.getFloat(ctx, "amount"))))))
        // attach <name> <entityname>
        .then(literal("attach")
            .then(argument("name", StringArgumentType.word())
                .then(argument("entity", StringArgumentType.greedyString())
                    .executes(ctx -> attachHitbox(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "name"),
                        StringArgumentType.getString(ctx, "entity"))))))
        // detach <name>
        .then(literal("detach")
            .then(argument("name", StringArgumentType.word())
                .executes(ctx -> detachHitbox(
                    ctx.getSource(),
                    StringArgumentType.getString(ctx, "name")))))
        // offset <name> <x> <y> <z>
        .then(literal("offset")
            .then(argument("name", StringArgumentType.word())
                .then(argument("x", DoubleArgumentType.doubleArg())
                    .then(argument("y", DoubleArgumentType.doubleArg())
                        .then(argument("z", DoubleArgumentType.doubleArg())
                            .executes(ctx -> offsetHitbox(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                DoubleArgumentType.getDouble(ctx, "x"),
                                DoubleArgumentType.getDouble(ctx, "y"),
                                DoubleArgumentType.getDouble(ctx, "z"))))))))
        // toggle <name>
        .then(literal("toggle")
            .then(argument("name", StringArgumentType.word())
                .executes(ctx -> toggleHitbox(
                    ctx.getSource(),
                    StringArgumentType.getString(ctx, "name")))))
        // remove <name>
        .then(literal("remove")
            .then(argument("name", StringArgumentType.word())
                .executes(ctx -> removeHitbox(
                    ctx.getSource(),
                    StringArgumentType.getString(ctx, "name")))))
        // clear
        .then(literal("clear")
            .executes(ctx -> clearHitboxes(ctx.getSource())))
        // list
        .then(literal("list")
            .executes(ctx -> listHitboxes(ctx.getSource())))
        // show — schaltet Debug-Partikel UND Film-Wireframe ein
        .then(literal("show")
            .executes(ctx -> {
              // Sets both flags together, so the named-box particles and the film wireframe always
              // switch as a pair.
              showDebug = true;
              FilmHitboxBridge.showWireframe = true;
              final var src = ctx.getSource();
              src.sendSuccess(() -> Component.literal("§aHitbox debug particles + wireframe ON"), false);
              return 1;
            }))
        // hide
        .then(literal("hide")
            .executes(ctx -> {
              // Clears both flags, mirroring show.
              showDebug = false;
              FilmHitboxBridge.showWireframe = false;
              final var src = ctx.getSource();
              src.sendSuccess(() -> Component.literal("§cHitbox debug particles + wireframe OFF"), false);
              return 1;
            }));
  }

  /**
   * Runs two phases per tick. First it handles the queued film boxes with the shared "__film__"
   * cooldown map. Then it handles the active named boxes, each with its own cooldown map. Film
   * boxes are processed even when no named boxes exist.
   */
  private static void onServerTick(net.minecraft.server.MinecraftServer server) {
    // The server tick count is the clock for every cooldown and interval check.
    long tick = server.getTickCount();

    // === Film-Hitboxen ===
    java.util.List<double[]> filmBoxes = new java.util.ArrayList<>(FilmHitboxBridge.activeBoxes);
    // Works on a snapshot of the queue and publishes that snapshot for wireframe drawing.
    FilmHitboxBridge.lastFrameBoxes = filmBoxes;   // fürs Wireframe
    // Clearing means each film box lasts one tick, so the producer must queue it again every tick
    // to keep it active.
    FilmHitboxBridge.activeBoxes.clear();
    if (!filmBoxes.isEmpty()) {
      // The array holds no world, so the same coordinates are tested in every loaded dimension.
      for (var world : server.getAllLevels()) {
        for (double[] fb : filmBoxes) {
          // Array layout: indices 0-2 hold the position, 3-5 the half-extents as in getBox, 6 the
          // damage and 7 an optional cooldown.
          double fx = fb[0], fy = fb[1], fz = fb[2];
          double fsx = fb[3], fsy = fb[4], fsz = fb[5];
          float fdmg = (float) fb[6];
          // Cooldown in Ticks: optional aus Element 7, sonst 10 (0.5s) als Fallback.
          int cooldownTicks = fb.length > 7 ? (int) fb[7] : DAMAGE_COOLDOWN_TICKS;
          // Clamped so a cooldown of 0, a negative one or a fraction such as 0.4, which casts to
          // 0, becomes 1. With 1, an entity is hurt at most once per tick.
          if (cooldownTicks < 1) cooldownTicks = 1;
          // Same shape rule as HitboxData.getBox: the floor is at fy and the top is at fy + 2 *
          // fsy.
          AABB box = new AABB(fx - fsx, fy, fz - fsz, fx + fsx, fy + fsy * 2, fz + fsz);

          // Nur bei positivem Schaden Entities prüfen
          if (fdmg > 0) {
            // One map is shared by all film boxes. After any film box hits an entity, every other
            // film box also sees that entity as on cooldown, measured against its own cooldown
            // length.
            Map<UUID, Long> cooldowns = COOLDOWNS.computeIfAbsent("__film__", k -> new ConcurrentHashMap<>());
            // Passing null as the excluded entity keeps all entities. The predicate keeps living
            // non-players, so players are never damaged here.
            for (Entity e : world.getEntities((Entity) null, box, entity -> entity instanceof LivingEntity && !(entity instanceof ServerPlayer))) {
              LivingEntity living = (LivingEntity) e;
              if (!living.isAlive()) continue;
              UUID eid = living.getUUID();
              Long lastHit = cooldowns.get(eid);
              // Example: last hit at tick 100 with cooldown 10. At tick 109 the gap is 9 < 10, so
              // the entity is skipped. At tick 110 it is hurt.
              if (lastHit != null && (tick - lastHit) < cooldownTicks) continue;
              // Damage comes from the level's generic damage source.
              living.hurt(world.damageSources().generic(), fdmg);
              cooldowns.put(eid, tick);
            }
          }
        }
      }
    }

    // Named-box phase; it only starts after the film phase, so an empty map never blocks film
    // damage.
    if (HITBOXES.isEmpty()) return;

    for (var world : server.getAllLevels()) {
      for (HitboxData hb : HITBOXES.values()) {
        if (!hb.active) continue;

        // Ziel-Position ermitteln (Entity oder Position)
        Vec3 entityPos = null;
        if (hb.attachedEntity != null) {
          // The entity is searched for in this world only. Worlds where it is not found skip the
          // box, so an attached box acts only where its entity is.
          entityPos = findEntityPosition(world, hb.attachedEntity);
          if (entityPos == null) continue; // Entity nicht gefunden → überspringen
        }

        AABB box = hb.getBox(entityPos);
        // Each box's cooldown map is created on first use and dropped by remove and clear.
        Map<UUID, Long> cooldowns = COOLDOWNS.computeIfAbsent(hb.name, k -> new ConcurrentHashMap<>());

        // Entities finden, die im Intersect sind
        for (Entity e : world.getEntities((Entity) null, box, entity -> entity instanceof LivingEntity && !(entity instanceof ServerPlayer))) {
          LivingEntity living = (LivingEntity) e;
          // The damage check runs per entity, so a zero-damage box still draws particles but hurts
          // nothing.
          if (!living.isAlive() || hb.damage <= 0) continue;

          UUID eid = living.getUUID();

          // Cooldown prüfen
          Long lastHit = cooldowns.get(eid);
          // Named boxes always use the fixed 10-tick cooldown, unlike film boxes.
          if (lastHit != null && (tick - lastHit) < DAMAGE_COOLDOWN_TICKS) continue;

          living.hurt(world.damageSources().generic(), hb.damage);
          cooldowns.put(eid, tick);
        }

        // Cooldowns alt entfernen (>30s)
        if (tick % 200 == 0) {
          // Every 200 ticks (10 s), entries older than 600 ticks are dropped. This runs once per
          // world for each active, located box, so repeat runs in the same tick only find nothing
          // more to drop.
          cooldowns.entrySet().removeIf(entry -> (tick - entry.getValue()) > 600);
        }

        // Particle-Visualisierung
        if (showDebug && tick % PARTICLE_INTERVAL == 0) {
          // The box drawn is the one just used for damage, so attached boxes show where they
          // currently are.
          spawnBoxParticles(world, box);
        }
      }
    }
  }

  /**
   * Scans every entity in the world and returns the position of the first match. The custom-name
   * check comes first, then the BBS actor name tag. Returns null when nothing matches, and all
   * callers treat null as not found.
   */
  private static net.minecraft.world.phys.Vec3 findEntityPosition(ServerLevel world, String name) {
    for (Entity e : world.getAllEntities()) {
      if (e == null) continue;
      // Standard Minecraft: Custom Name
      if (e.hasCustomName() && name.equals(e.getCustomName().getString())) {
        return e.position();
      }
      // bbs-mod: ActorEntity → Replay → nameTag (nur bei installiertem BBS)
      try {
        // The lookup is cached. Without BBS it yields null, and the loop moves on to the next
        // entity.
        Class<?> actorClass = actorKlasse();
        if (actorClass == null || !actorClass.isInstance(e)) continue;
        // getDeclaredField only searches ActorEntity itself, not its superclasses. setAccessible
        // allows reading the field even when it is not public.
        var replayField = actorClass.getDeclaredField("replay");
        replayField.setAccessible(true);
        Object replay = replayField.get(e);
        if (replay == null) continue;
        // Versuche nameTag Label zu lesen
        var nameTagField = replay.getClass().getField("nameTag");
        Object nameTagValue = nameTagField.get(replay);
        if (nameTagValue != null) {
          // Wert über get() auslesen
          var getValue = nameTagValue.getClass().getMethod("get");
          Object result = getValue.invoke(nameTagValue);
          // Only a String result is compared with the searched name.
          if (result instanceof String s && name.equals(s)) {
            return e.position();
          }
        }
      } catch (Exception ignored) {}
    }
    return null;
  }

  /**
   * Draws the 12 edges of the box, each as 5 evenly spaced points (t = 0, 0.25, 0.5, 0.75, 1).
   * That is 60 particle calls per box, with every corner drawn three times.
   */
  private static void spawnBoxParticles(ServerLevel world, AABB box) {
    // Wireframe mit Partikeln — 12 Kanten des Quaders
    double minX = box.minX, minY = box.minY, minZ = box.minZ;
    double maxX = box.maxX, maxY = box.maxY, maxZ = box.maxZ;

    int steps = 4; // Zwischenpunkte pro Kante

    // 12 Kanten als Partikel-Linien
    for (int i = 0; i <= steps; i++) {
      double t = i / (double) steps;
      // Bottom face
      spawnParticle(world, minX + t * (maxX - minX), minY, minZ);
      spawnParticle(world, minX + t * (maxX - minX), minY, maxZ);
      spawnParticle(world, minX, minY, minZ + t * (maxZ - minZ));
      spawnParticle(world, maxX, minY, minZ + t * (maxZ - minZ));
      // Top face
      spawnParticle(world, minX + t * (maxX - minX), maxY, minZ);
      spawnParticle(world, minX + t * (maxX - minX), maxY, maxZ);
      spawnParticle(world, minX, maxY, minZ + t * (maxZ - minZ));
      spawnParticle(world, maxX, maxY, minZ + t * (maxZ - minZ));
      // Vertical edges
      spawnParticle(world, minX, minY + t * (maxY - minY), minZ);
      spawnParticle(world, maxX, minY + t * (maxY - minY), minZ);
      spawnParticle(world, minX, minY + t * (maxY - minY), maxZ);
      spawnParticle(world, maxX, minY + t * (maxY - minY), maxZ);
    }
  }

  private static void spawnParticle(ServerLevel world, double x, double y, double z) {
    // Count 1 with zero spread and zero speed places one particle exactly at the point.
    world.sendParticles(ParticleTypes.DUST_PLUME, x, y, z, 1, 0, 0, 0, 0);
  }

  /**
   * Centers the new box at the command source position. It starts active, unattached and with zero
   * offsets. A duplicate name is reported and returns 0 without replacing the existing box.
   */
  private static int createHitbox(CommandSourceStack source, String name, float damage, double sizeX, double sizeY, double sizeZ) {
    if (HITBOXES.containsKey(name)) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' already exists"), false);
      return 0;
    }

    var pos = source.getPosition();
    HitboxData hb = new HitboxData();
    hb.name = name;
    hb.x = pos.x;
    hb.y = pos.y;
    hb.z = pos.z;
    hb.sizeX = sizeX;
    hb.sizeY = sizeY;
    hb.sizeZ = sizeZ;
    hb.damage = damage;
    HITBOXES.put(name, hb);

    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' created (%.1f DMG, %.1fx%.1fx%.1f)", name, damage, sizeX, sizeY, sizeZ)), false);
    return 1;
  }

  /**
   * Sets the fixed position. While the box is attached, getBox ignores these values, and detach
   * overwrites them when it finds the entity.
   */
  private static int moveHitbox(CommandSourceStack source, String name, double x, double y, double z) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    hb.x = x;
    hb.y = y;
    hb.z = z;
    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' moved to %.2f %.2f %.2f", name, x, y, z)), false);
    return 1;
  }

  /**
   * The new values are half-extents (sizeY is half the height), already limited to 0.1..50 by the
   * argument parser.
   */
  private static int scaleHitbox(CommandSourceStack source, String name, double sizeX, double sizeY, double sizeZ) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    hb.sizeX = sizeX;
    hb.sizeY = sizeY;
    hb.sizeZ = sizeZ;
    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' size: %.1fx%.1fx%.1f", name, sizeX, sizeY, sizeZ)), false);
    return 1;
  }

  /**
   * A damage of 0 is accepted and turns the box into a marker that never hurts.
   */
  private static int setDamage(CommandSourceStack source, String name, float damage) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    hb.damage = damage;
    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' damage: %.1f", name, damage)), false);
    return 1;
  }

  /**
   * Only checks that an entity with this name exists in some world right now. The name is stored,
   * not the entity, so each tick follows whichever entity matches first. Existing offsets are
   * kept.
   */
  private static int attachHitbox(CommandSourceStack source, String name, String entityName) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    boolean found = false;
    for (ServerLevel world : source.getServer().getAllLevels()) {
      if (findEntityPosition(world, entityName) != null) {
        found = true;
        break;
      }
    }
    if (!found) {
      source.sendSuccess(() -> Component.literal("§cEntity '" + entityName + "' not found"), false);
      return 0;
    }
    hb.attachedEntity = entityName;
    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' attached to '%s'", name, entityName)), false);
    return 1;
  }

  /**
   * Keeps the box where it last was: for each world where the entity is found, it stores that
   * position plus the offset, so the last such world wins. Example: entity at (10, 64, 5) with
   * offset (0, 1, 0) becomes a fixed box at (10, 65, 5). If the entity is found nowhere, the old
   * x, y, z stay. This also succeeds for a box that was never attached.
   */
  private static int detachHitbox(CommandSourceStack source, String name) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    // Aktuelle Entity-Position als Fixposition übernehmen
    for (ServerLevel world : source.getServer().getAllLevels()) {
      if (hb.attachedEntity != null) {
        Vec3 entityPos = findEntityPosition(world, hb.attachedEntity);
        if (entityPos != null) {
          hb.x = entityPos.x + hb.offsetX;
          hb.y = entityPos.y + hb.offsetY;
          hb.z = entityPos.z + hb.offsetZ;
        }
      }
    }
    hb.attachedEntity = null;
    hb.offsetX = 0;
    hb.offsetY = 0;
    hb.offsetZ = 0;
    source.sendSuccess(() -> Component.literal("§aHitbox '" + name + "' detached"), false);
    return 1;
  }

  private static int offsetHitbox(CommandSourceStack source, String name, double x, double y, double z) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    hb.offsetX = x;
    hb.offsetY = y;
    hb.offsetZ = z;
    source.sendSuccess(() -> Component.literal(String.format(
        "§aHitbox '%s' offset: %.2f %.2f %.2f", name, x, y, z)), false);
    return 1;
  }

  /**
   * Flips the active flag and keeps the box's cooldowns, so a box switched back on respects
   * earlier hits.
   */
  private static int toggleHitbox(CommandSourceStack source, String name) {
    HitboxData hb = HITBOXES.get(name);
    if (hb == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    hb.active = !hb.active;
    String state = hb.active ? "§aenabled" : "§cdisabled";
    source.sendSuccess(() -> Component.literal("§eHitbox '" + name + "' " + state), false);
    return 1;
  }

  /**
   * Also discards the box's cooldown map, so a new box with the same name starts with no
   * cooldowns.
   */
  private static int removeHitbox(CommandSourceStack source, String name) {
    if (HITBOXES.remove(name) == null) {
      source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' not found"), false);
      return 0;
    }
    COOLDOWNS.remove(name);
    source.sendSuccess(() -> Component.literal("§cHitbox '" + name + "' removed"), false);
    return 1;
  }

  /**
   * The count is read before clearing. Clearing COOLDOWNS also resets the shared "__film__" map.
   */
  private static int clearHitboxes(CommandSourceStack source) {
    int count = HITBOXES.size();
    HITBOXES.clear();
    COOLDOWNS.clear();
    source.sendSuccess(() -> Component.literal("§c" + count + " hitboxes removed"), false);
    return 1;
  }

  /**
   * Sends a header and then one line per box, in the map's iteration order rather than creation
   * order. A green or red dot shows the active state, and an attachment suffix appears only for
   * attached boxes. An empty map still counts as success.
   */
  private static int listHitboxes(CommandSourceStack source) {
    if (HITBOXES.isEmpty()) {
      source.sendSuccess(() -> Component.literal("§7No hitboxes"), false);
      return 1;
    }
    source.sendSuccess(() -> Component.literal("§6=== Hitboxes ==="), false);
    for (HitboxData hb : HITBOXES.values()) {
      String attached = hb.attachedEntity != null ? " -> '" + hb.attachedEntity + "'" : "";
      String status = hb.active ? "§a●" : "§c●";
      String fAttached = attached;
      HitboxData fHb = hb;
      source.sendSuccess(() -> Component.literal(String.format(
          "%s §e%s §7(%.1f DMG, %.1fx%.1fx%.1f)%s",
          status, fHb.name, fHb.damage, fHb.sizeX, fHb.sizeY, fHb.sizeZ, fAttached)), false);
    }
    return 1;
  }

  // BBS-Mod ist optional: ActorEntity per Reflection statt Import nachschlagen,
  // damit die Mod ohne BBS lauffähig bleibt.
  // Fehlendes BBS wird mit einem Sentinel gecacht, damit die Suche nicht jedes Mal wiederholt wird.
  private static final Class<?> KEINE_KLASSE = Void.class;
  /**
   * Null means the lookup has not run yet. After the first lookup it holds either the actor class
   * or the sentinel.
   */
  private static volatile Class<?> actorKlasseCache;

  /**
   * Runs Class.forName only once the cache is filled. Any Throwable stores the sentinel, which
   * also covers linkage errors. Callers receive null instead of the sentinel, so null always means
   * BBS is not present.
   */
  private static Class<?> actorKlasse() {
    Class<?> gemerkt = actorKlasseCache;
    if (gemerkt == null) {
      try {
        gemerkt = Class.forName("braridor.bbs_mod.entity.ActorEntity");
      } catch (Throwable ohneBbs) {
        gemerkt = KEINE_KLASSE;
      }
      actorKlasseCache = gemerkt;
    }
    return gemerkt == KEINE_KLASSE ? null : gemerkt;
  }
}
