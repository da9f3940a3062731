// Stand-in for Fabric's extra data on render states (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState
{
    /** The value stored under the key, or null. */
    <T> T getData(RenderStateDataKey<T> key);

    <T> void setData(RenderStateDataKey<T> key, T value);
}
