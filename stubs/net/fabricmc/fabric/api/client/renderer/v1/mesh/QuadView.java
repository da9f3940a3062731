// Stand-in for Fabric's read-only quad (host; not rebuilt).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public interface QuadView
{
    BakedQuad toBakedQuad(TextureAtlasSprite sprite);
}
