// Stand-in for the physics mod's block debris spawner (optional mod; not rebuilt): adds a body for the block at the position to the level's physics world; the velocity is for the physics engine, which is not here.
package net.diebuddies.minecraft;

import net.diebuddies.physics.PhysicsEntity;
import net.diebuddies.physics.PhysicsMod;
import net.diebuddies.physics.PhysicsWorld;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ParticleSpawner
{
    public static void spawnServerBlockPhysicsParticle(BlockState state, Level level, double x, double y, double z, double velX, double velY, double velZ)
    {
        PhysicsEntity entity = new PhysicsEntity(PhysicsEntity.Type.BLOCK, state);

        entity.x = x;
        entity.y = y;
        entity.z = z;
        PhysicsMod.instances.get(level).physicsWorld.getBodies().add(new PhysicsWorld.Body(null, entity));
    }
}
