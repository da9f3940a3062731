// Stand-in for the physics mod's block physics types (optional mod; not rebuilt): the names the block-destruction modes ask for.
package net.diebuddies.physics.settings.blocks;

public enum BlockPhysicsType
{
    BLOCKY,
    FRACTURED,
    FRACTURED_VOXEL,
    PARTICLES
}
