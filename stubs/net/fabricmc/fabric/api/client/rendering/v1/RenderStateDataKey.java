// Stand-in for Fabric's render state data key (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

public final class RenderStateDataKey<T>
{
    private final Supplier<String> debugName;

    private RenderStateDataKey(Supplier<String> debugName)
    {
        this.debugName = debugName;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName)
    {
        return new RenderStateDataKey<>(debugName);
    }

    @Override
    public String toString()
    {
        return "RenderStateDataKey[" + this.debugName.get() + "]";
    }
}
