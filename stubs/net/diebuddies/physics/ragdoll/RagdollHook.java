// Stand-in for the physics mod's ragdoll hook (optional mod; not rebuilt): what a mod registers to hear of ragdolls; this stand-in makes no ragdolls, so it calls no hook.
package net.diebuddies.physics.ragdoll;

public interface RagdollHook
{}
