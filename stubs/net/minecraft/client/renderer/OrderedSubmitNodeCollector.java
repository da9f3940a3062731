// Stand-in for the game's collector of draw submissions within one order slot (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

public interface OrderedSubmitNodeCollector
{
    /** Queues geometry that the renderer writes later, with a copy of the current pose. */
    void submitCustomGeometry(PoseStack pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    /** Queues the outline of a shape; the stand-in draws none. */
    default void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float width, boolean seeThrough)
    {}

    /** Queues a name tag at the position (in the pose's space) facing the camera; the stand-in draws none. */
    default void submitNameTag(PoseStack pose, Vec3 position, int light, Component text, boolean seeThrough, int background, CameraRenderState camera)
    {}

    /** Queues text at (x, y) in the pose's space; the stand-in draws none. */
    default void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor)
    {}

    /** Queues the shadow pieces; the stand-in draws none. */
    default void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces)
    {}

    /** Queues the flames of a burning entity; the stand-in draws none. */
    default void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation)
    {}

    /** Queues a leash; the stand-in draws none. */
    default void submitLeash(PoseStack pose, EntityRenderState.LeashState leash)
    {}

    /** Queues a model posed from the state; the stand-in draws none. */
    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay, int outlineColor, TextureAtlasSprite sprite, int color, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay)
    {}

    /** Queues a moving block; the stand-in draws none. */
    default void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int light)
    {}

    /** Queues a block model's parts; the stand-in draws none. */
    default void submitBlockModel(PoseStack pose, RenderType renderType, List<BlockStateModelPart> parts, int[] tintLayers, int light, int overlay, int outlineColor)
    {}

    /** Queues the breaking overlay of a block model; the stand-in draws none. */
    default void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress)
    {}

    /** Queues an item's quads; the stand-in draws none. */
    default void submitItem(PoseStack pose, ItemDisplayContext displayContext, int light, int overlay, int outlineColor, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType)
    {}

    /** Queues a group of particles; the stand-in draws none. */
    default void submitQuadParticleGroup(QuadParticleRenderState state)
    {}

    /** Queues gizmo primitives; the stand-in draws none. */
    default void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera, boolean seeThrough)
    {}
}
