// Stand-in for the game's standard render types (host; not rebuilt).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes
{
    public static final RenderType LINES = new RenderType("lines", RenderPipelines.LINES);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block", RenderPipelines.TRANSLUCENT_MOVING_BLOCK);
    private static final RenderType GLINT = new RenderType("glint", RenderPipelines.ENTITY_TRANSLUCENT_CULL);
    private static final RenderType GLINT_TRANSLUCENT = new RenderType("glint_translucent", RenderPipelines.ENTITY_TRANSLUCENT_CULL, OutputTarget.ITEM_ENTITY_TARGET);

    private RenderTypes()
    {}

    public static RenderType lines()
    {
        return LINES;
    }

    public static RenderType translucentMovingBlock()
    {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType glint()
    {
        return GLINT;
    }

    public static RenderType glintTranslucent()
    {
        return GLINT_TRANSLUCENT;
    }

    /** The translucent layer items are drawn with, into the item entity target. */
    public static RenderType itemEntityTranslucentCull(Identifier texture)
    {
        return new RenderType("item_entity_translucent_cull[" + texture + "]", RenderPipelines.ENTITY_TRANSLUCENT_CULL, OutputTarget.ITEM_ENTITY_TARGET);
    }

    /** The translucent entity layer a round shadow texture is drawn with. */
    public static RenderType entityShadow(Identifier texture)
    {
        return new RenderType("entity_shadow[" + texture + "]", RenderPipelines.ENTITY_TRANSLUCENT_CULL);
    }
}
