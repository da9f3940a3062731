// Stand-in for the game's storage of draw submissions (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Keeps custom geometry submissions per order slot until a feature dispatcher draws them. */
public class SubmitNodeStorage implements SubmitNodeCollector
{
    private final Map<Integer, Collection> collections = new TreeMap<>();

    @Override
    public OrderedSubmitNodeCollector order(int order)
    {
        return this.collections.computeIfAbsent(order, (key) -> new Collection());
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer)
    {
        this.order(0).submitCustomGeometry(pose, renderType, renderer);
    }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float width, boolean seeThrough)
    {
        this.order(0).submitShapeOutline(pose, shape, renderType, color, width, seeThrough);
    }

    @Override
    public void submitNameTag(PoseStack pose, Vec3 position, int light, Component text, boolean seeThrough, int background, CameraRenderState camera)
    {
        this.order(0).submitNameTag(pose, position, light, text, seeThrough, background, camera);
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor)
    {
        this.order(0).submitText(pose, x, y, text, dropShadow, mode, light, color, backgroundColor, outlineColor);
    }

    /** The texts of every slot, lowest order first. */
    public List<Text> texts()
    {
        List<Text> all = new ArrayList<>();

        this.collections.values().forEach((collection) -> all.addAll(collection.texts));

        return all;
    }

    /** The name tags of every slot, lowest order first. */
    public List<NameTag> nameTags()
    {
        List<NameTag> all = new ArrayList<>();

        this.collections.values().forEach((collection) -> all.addAll(collection.nameTags));

        return all;
    }

    /** The shape outlines of every slot, lowest order first. */
    public List<ShapeOutline> shapeOutlines()
    {
        List<ShapeOutline> all = new ArrayList<>();

        this.collections.values().forEach((collection) -> all.addAll(collection.shapeOutlines));

        return all;
    }

    /** The custom geometry of every slot, lowest order first. */
    public List<CustomGeometry> customGeometry()
    {
        List<CustomGeometry> all = new ArrayList<>();

        this.collections.values().forEach((collection) -> all.addAll(collection.customGeometry));

        return all;
    }

    public void clear()
    {
        this.collections.clear();
    }

    public record CustomGeometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer)
    {}

    public record NameTag(PoseStack.Pose pose, Vec3 position, Component text)
    {}

    public record Text(PoseStack.Pose pose, float x, float y, FormattedCharSequence text, int color)
    {}

    public record ShapeOutline(PoseStack.Pose pose, VoxelShape shape, RenderType renderType, int color)
    {}

    /**
     * Keeps only four kinds of submission, where the game's per-order collection also stores
     * models, items, blocks and other kinds for its feature renderers.
     */
    private static class Collection implements OrderedSubmitNodeCollector
    {
        private final List<CustomGeometry> customGeometry = new ArrayList<>();
        private final List<ShapeOutline> shapeOutlines = new ArrayList<>();
        private final List<NameTag> nameTags = new ArrayList<>();
        private final List<Text> texts = new ArrayList<>();

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor)
        {
            // Keeps only the pose, position, text and colour, dropping drop shadow, display mode,
            // light, background and outline colours, which the game keeps and draws the text with.
            this.texts.add(new Text(pose.last().copy(), x, y, text, color));
        }

        @Override
        public void submitNameTag(PoseStack pose, Vec3 position, int light, Component text, boolean seeThrough, int background, CameraRenderState camera)
        {
            // Keeps only the pose, position and text, dropping light, see-through, background and
            // camera, which the game keeps and draws the tag with.
            this.nameTags.add(new NameTag(pose.last().copy(), position, text));
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer)
        {
            this.customGeometry.add(new CustomGeometry(pose.last().copy(), renderType, renderer));
        }

        @Override
        public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float width, boolean seeThrough)
        {
            this.shapeOutlines.add(new ShapeOutline(pose.last().copy(), shape, renderType, color));
        }
    }
}
