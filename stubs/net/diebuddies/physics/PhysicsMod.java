// Stand-in for the physics mod's per-level instance (optional mod; not rebuilt): holds the level's physics world and its pending block updates, simulates nothing.
package net.diebuddies.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class PhysicsMod
{
    /** One instance per level; the mod makes it as the level loads, here when the level is first looked up. */
    public static final Map<Level, PhysicsMod> instances = new HashMap<>()
    {
        @Override
        public PhysicsMod get(Object key)
        {
            return key instanceof Level level ? this.computeIfAbsent(level, (l) -> new PhysicsMod()) : null;
        }
    };

    public final PhysicsWorld physicsWorld = new PhysicsWorld();
    /** Block updates waiting for the physics step (entries with a {@code pos} field); nothing queues any here. */
    public final List<Object> updateQueue = new ArrayList<>();
    public final Set<BlockPos> blockUpdates = new HashSet<>();
}
