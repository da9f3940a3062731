package com.norraria.bbstools.ragdoll;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

/** Per-actor ragdoll state: bones and simulation parameters. */
public final class ActorRagdoll {
    /**
     * Velocity is never stored. It is the difference between position and prevPosition, as Verlet
     * integration needs.
     */
    public static final class BoneNode {
        public final String name;
        public final String parent;       // null for root
        /**
         * This is the distance to the parent at spawn. It is 0 for the root or when the parent was
         * missing.
         */
        public final float   restLength;
        public final Vector3f position = new Vector3f();
        public final Vector3f prevPosition = new Vector3f();
        public final Vector3f initialPosition = new Vector3f(); // anchoring target

        public BoneNode(String name, String parent, float restLength) {
            this.name = name;
            this.parent = parent;
            this.restLength = restLength;
        }
    }

    /** All bones in the skeleton, keyed by name. */
    public final Map<String, BoneNode> bones = new HashMap<>();

    /** Damping factor (1.0 = no damping, 0.0 = instant stop). */
    public float   damping = 0.94f;
    /** Gravity added per tick (negative y pulls down). */
    public final Vector3f gravity = new Vector3f(0f, -0.04f, 0f);
    /** Number of constraint solver iterations per tick. */
    public int constraintIterations = 6;
    /** The ground plane Y; bones are clamped above it. */
    public float groundY = 0f;
    /** Ticks until the ragdoll auto-expires. */
    public int ticksRemaining = 600;
    /** True while the ragdoll is actively simulating. */
    public boolean active = true;
    /** One-shot diagnostic log flags. */
    public boolean loggedMatch = false;
    public boolean loggedTick = false;
    public boolean loggedRender = false;
    public boolean loggedApply = false;

    /** Add a bone at the given initial position and store it by name. */
    public BoneNode add(String name, String parent, Vector3f initialPos, float restLength) {
        BoneNode node = new BoneNode(name, parent, restLength);
        node.position.set(initialPos);
        // Setting prevPosition equal to position means the bone starts with zero velocity.
        node.prevPosition.set(initialPos);
        node.initialPosition.set(initialPos);
        // A bone with the same name replaces the earlier one.
        bones.put(name, node);
        return node;
    }

    public BoneNode get(String name) { return bones.get(name); }
}
