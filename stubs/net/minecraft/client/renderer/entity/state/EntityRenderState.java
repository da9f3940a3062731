// Stand-in for the game's entity render state, with Fabric's extra data (host; not rebuilt).
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

public class EntityRenderState implements FabricRenderState
{
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();
    /** The packed block and sky light the entity is drawn with. */
    public int lightCoords;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key)
    {
        return (T) this.data.get(key);
    }

    @Override
    public <T> void setData(RenderStateDataKey<T> key, T value)
    {
        this.data.put(key, value);
    }

    /** One piece of the entity's round shadow. */
    public static class ShadowPiece
    {}

    /** The leash drawn from the entity. */
    public static class LeashState
    {}
}
