// Stand-in for the game's collector of draw submissions within one order slot (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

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
}
