// Stand-in for the physics mod's ragdoll mapper (optional mod; not rebuilt): keeps the registered hooks.
package net.diebuddies.physics.ragdoll;

import java.util.ArrayList;
import java.util.List;

public class RagdollMapper
{
    public static final List<RagdollHook> hooks = new ArrayList<>();

    public static void addHook(RagdollHook hook)
    {
        hooks.add(hook);
    }
}
