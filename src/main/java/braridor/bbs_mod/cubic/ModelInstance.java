package braridor.bbs_mod.cubic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelMesh;
import braridor.bbs_mod.cubic.data.model.ModelQuad;
import braridor.bbs_mod.cubic.data.model.ModelVertex;
import braridor.bbs_mod.cubic.model.ModelConfig;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.cubic.render.vao.ModelVAO;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.obj.shapes.ShapeKeys;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.MathUtils;
import braridor.bbs_mod.utils.colors.Color;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A model loaded from the editor's assets (<code>models/&lt;id&gt;/</code>), shared by every form
 * that shows it.
 */
public class ModelInstance
{
    public final String id;
    public final IModel model;
    public final ModelConfig config = new ModelConfig();
    /** The model's own scale, under the form's. */
    public final Vector3f scale = new Vector3f(1F, 1F, 1F);
    /** The model's own texture; null without one. */
    public Link texture;
    /** GPU meshes of a cubic model's groups (none here: {@link #render} draws cubic models at once). */
    private final Map<ModelGroup, ModelVAO> vaos = new HashMap<>();
    /** GPU meshes of a BOBJ model, one per mesh, made when first drawn. */
    private final Map<BOBJLoader.CompiledData, BOBJModelVAO> bobjVaos = new HashMap<>();

    public ModelInstance(String id, IModel model)
    {
        this.id = id;
        this.model = model;
    }

    public IModel getModel()
    {
        return this.model;
    }

    /** The GPU meshes of a BOBJ model (none for a cubic one). */
    public List<BOBJModelVAO> getBOBJVAOs()
    {
        List<BOBJModelVAO> list = new ArrayList<>();

        if (this.model instanceof BOBJModel bobj)
        {
            for (BOBJLoader.CompiledData mesh : bobj.getMeshes())
            {
                list.add(this.bobjVaos.computeIfAbsent(mesh, (data) -> new BOBJModelVAO(data, bobj.getArmature())));
            }
        }

        return list;
    }

    public Vector3f getScale()
    {
        return this.scale;
    }

    public Link getTexture()
    {
        return this.texture;
    }

    /** The texture a material of the model is drawn with: the model's own texture, else the fallback. */
    public Link getMaterialTexture(String material, Link fallback)
    {
        return this.texture == null ? fallback : this.texture;
    }

    /**
     * Draws the posed cubic model's faces and mesh triangles (a picking pass in the stencil map's
     * current index instead of the colour); the cubic model is one material, named by its id.
     * Whether it drew (a BOBJ model is drawn by its meshes, not here).
     */
    public boolean render(PoseStack stack, Supplier<RenderPipeline> pipeline, Color color, int light, int overlay, StencilMap stencilMap, ShapeKeys shapeKeys, Function<String, Link> textures)
    {
        if (!(this.model instanceof Model cubic))
        {
            return false;
        }

        CubicMatrixRenderer matrices = new CubicMatrixRenderer(cubic);
        ByteBufferBuilder storage = new ByteBufferBuilder(4096);
        BufferBuilder builder = SofortZeichner.beginnen(storage, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
        int farbe = stencilMap == null ? color.getARGBColor() : 0xFF000000 | stencilMap.objectIndex;
        Vector4f punkt = new Vector4f();
        Vector3f normale = new Vector3f();

        CubicRenderer.processRenderModel(matrices, null, new PoseStack(), cubic);

        for (ModelGroup group : cubic.getAllGroups())
        {
            Matrix4f matrix = new Matrix4f(stack.last().pose()).mul(matrices.matrices.get(group.index));

            for (ModelCube cube : group.cubes)
            {
                Matrix4f wuerfel = new Matrix4f(matrix)
                    .translate(cube.pivot.x / 16F, cube.pivot.y / 16F, cube.pivot.z / 16F)
                    .rotateZ(MathUtils.toRad(cube.rotate.z)).rotateY(MathUtils.toRad(cube.rotate.y)).rotateX(MathUtils.toRad(cube.rotate.x))
                    .translate(-cube.pivot.x / 16F, -cube.pivot.y / 16F, -cube.pivot.z / 16F);

                for (ModelQuad quad : cube.quads)
                {
                    wuerfel.transformDirection(normale.set(quad.normal)).normalize();

                    for (ModelVertex vertex : quad.vertices)
                    {
                        wuerfel.transform(punkt.set(vertex.vertex, 1F));
                        builder.addVertex(punkt.x, punkt.y, punkt.z).setColor(farbe).setUv(vertex.uv.x, vertex.uv.y)
                            .setOverlay(overlay).setLight(light).setNormal(normale.x, normale.y, normale.z);
                    }
                }
            }

            for (ModelMesh mesh : group.meshes)
            {
                Matrix4f netz = new Matrix4f(matrix).translate(mesh.origin.x / 16F, mesh.origin.y / 16F, mesh.origin.z / 16F)
                    .rotateZ(MathUtils.toRad(mesh.rotate.z)).rotateY(MathUtils.toRad(mesh.rotate.y)).rotateX(MathUtils.toRad(mesh.rotate.x))
                    .translate(-mesh.origin.x / 16F, -mesh.origin.y / 16F, -mesh.origin.z / 16F);
                List<Vector3f> ecken = mesh.baseData.vertices;

                /* A triangle is drawn as a quad whose last corner comes twice */
                for (int i = 0; i + 2 < ecken.size(); i += 3)
                {
                    Vector3f a = ecken.get(i);

                    netz.transformDirection(normale.set(ecken.get(i + 1)).sub(a).cross(new Vector3f(ecken.get(i + 2)).sub(a))).normalize();

                    for (int k = 0; k < 4; k++)
                    {
                        Vector3f ecke = ecken.get(i + Math.min(k, 2));
                        Vector2f uv = mesh.baseData.uvs.get(i + Math.min(k, 2));

                        netz.transform(punkt.set(ecke.x / 16F, ecke.y / 16F, ecke.z / 16F, 1F));
                        builder.addVertex(punkt.x, punkt.y, punkt.z).setColor(farbe).setUv(uv.x, uv.y).setOverlay(overlay).setLight(light).setNormal(normale.x, normale.y, normale.z);
                    }
                }
            }
        }

        Link link = textures.apply(this.id);
        Texture texture = link == null ? null : BBSModClient.getTextures().getTexture(link);

        SofortZeichner.zeichnen(pipeline.get(), builder.build(), new Matrix4f(), null, texture == null ? null : SofortZeichner.entityTextur(texture));
        storage.close();

        return true;
    }
}
