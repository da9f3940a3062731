// Stand-in for the physics mod's world (optional mod; not rebuilt): holds the bodies added to it until they are removed; no physics engine, nothing moves.
package net.diebuddies.physics;

import java.util.ArrayList;
import java.util.List;

public class PhysicsWorld
{
    private final List<Body> bodies = new ArrayList<>();

    /** Adds one body per mesh, each with the entity's settings, to the world and to {@code output}. */
    public void addBlockParticle(List<Mesh> toAdd, PhysicsEntity blockSetting, List<Object> output)
    {
        for (Mesh mesh : toAdd)
        {
            Body body = new Body(mesh, blockSetting);

            this.bodies.add(body);
            output.add(body);
        }
    }

    public void removeBody(Body body)
    {
        this.bodies.remove(body);
    }

    public List<Body> getBodies()
    {
        return this.bodies;
    }

    /** A rigid body: its mesh (null for a plain block) and its entity (position, rotation, lifetime, block setting). */
    public static final class Body
    {
        public final Mesh mesh;
        public final PhysicsEntity entity;

        public Body(Mesh mesh, PhysicsEntity entity)
        {
            this.mesh = mesh;
            this.entity = entity;
        }
    }
}
