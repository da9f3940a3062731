/*
 * Measures an axis-aligned box around a Cubic model's geometry without drawing anything. messen
 * creates a fresh measurer, hands it to CubicRenderer.processRenderModel with a null builder and a
 * new PoseStack, then reads the result. Whenever renderGroup is called, it pushes every cube
 * corner and mesh vertex of that group through the current pose, and nimmAuf widens a shared
 * min/max pair. Because the bounds accumulate in instance fields, each instance serves one
 * measurement only, which messen ensures by creating a new one each time.
 */
package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelMesh;
import braridor.bbs_mod.utils.AABB;
import braridor.bbs_mod.utils.MatrixStackUtils;
import braridor.bbs_mod.utils.joml.Matrices;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * <p>Zeichnet NICHTS, sammelt nur die Eckpunkte eines Cubic-Models und spannt daraus eine Bounding Box auf.</p>
 * <p>Wird wie der normale Renderer durch {@link braridor.bbs_mod.cubic.render.CubicRenderer#processRenderModel} gejagt, nur misst {@link #renderGroup} statt zu zeichnen.</p>
 */
public class CubicBoundingBoxRenderer implements ICubicRenderer
{
    /**
     * Starts at the extreme float values so the first recorded point replaces both min and max on
     * every axis.
     */
    private final Vector3f min = new Vector3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    private final Vector3f max = new Vector3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    /**
     * Tells an empty walk apart from real bounds, since untouched min/max would produce a huge
     * negative extent.
     */
    private boolean anyGeometry;
    /**
     * Reused for every point so that measuring allocates no vector per vertex.
     */
    private final Vector4f punkt = new Vector4f();

    /**
     * Laeuft das Model ab und gibt die aufgespannte Ausdehnung zurueck, oder null ohne Geometrie.
     */
    public static AABB messen(Model model)
    {
        // Null or group-less models return null before any walk happens.
        if (model == null || model.topGroups.isEmpty())
        {
            return null;
        }

        CubicBoundingBoxRenderer messer = new CubicBoundingBoxRenderer();

        CubicRenderer.processRenderModel(messer, null, new PoseStack(), model);

        // Null when no group contributed a cube corner or mesh vertex.
        return messer.ergebnis();
    }

    private AABB ergebnis()
    {
        if (!this.anyGeometry)
        {
            return null;
        }

        // Position is the min corner and size is max minus min, e.g. min (-0.5, 0, -0.5) and max
        // (0.5, 2, 0.5) give AABB(-0.5, 0, -0.5, 1, 2, 1).
        return new AABB(this.min.x, this.min.y, this.min.z, this.max.x - this.min.x, this.max.y - this.min.y, this.max.z - this.min.z);
    }

    @Override
    public void applyGroupTransformations(PoseStack stack, ModelGroup group)
    {
        /* Gruppentransformation: Pivot, Rotation, Skalierung */
        Vector3f pivot = group.initial.translate;
        Vector3f rotate = group.initial.rotate;
        Vector3f scale = group.initial.scale;

        // Rotation and scale are applied about the pivot: translate to it, transform, and
        // translate back, with coordinates divided by 16.
        stack.translate(pivot.x / 16F, pivot.y / 16F, pivot.z / 16F);

        // An all-zero rotation skips the multiply, leaving the pose unchanged.
        if (rotate.x != 0F || rotate.y != 0F || rotate.z != 0F)
        {
            stack.mulPose(Matrices.toLocalRotationZYXDegrees(rotate));
        }

        MatrixStackUtils.scaleStack(stack, scale.x, scale.y, scale.z);

        stack.translate(-pivot.x / 16F, -pivot.y / 16F, -pivot.z / 16F);
    }

    @Override
    public boolean renderGroup(BufferBuilder builder, PoseStack stack, ModelGroup group, Model model)
    {
        /* Die Ecken der Würfel und die Punkte der Meshs landen mit der aktuellen Pose als Modell-Koordinaten, min/max halten sie fest */

        for (ModelCube cube : group.cubes)
        {
            // Cubes and meshes each push and pop their own pose, so the group pose reaches the
            // next group unchanged.
            this.messeWuerfel(stack, cube);
        }

        for (ModelMesh mesh : group.meshes)
        {
            this.messeMesh(stack, mesh);
        }

        /* Nie echt gezeichnet */
        return false;
    }

    private void messeWuerfel(PoseStack stack, ModelCube cube)
    {
        stack.pushPose();

        CubicCubeRenderer.moveToPivot(stack, cube.pivot);
        CubicCubeRenderer.rotate(stack, cube.rotate);
        CubicCubeRenderer.moveBackFromPivot(stack, cube.pivot);

        // Inflate grows each side outward, e.g. origin 0, size 4, inflate 1 spans -1/16 to 5/16 on
        // that axis.
        float minX = (cube.origin.x - cube.inflate) / 16F;
        float minY = (cube.origin.y - cube.inflate) / 16F;
        float minZ = (cube.origin.z - cube.inflate) / 16F;
        float maxX = (cube.origin.x + cube.size.x + cube.inflate) / 16F;
        float maxY = (cube.origin.y + cube.size.y + cube.inflate) / 16F;
        float maxZ = (cube.origin.z + cube.size.z + cube.inflate) / 16F;

        Matrix4f matrix = stack.last().pose();

        // All eight corners are taken because after rotation any of them can be the extreme on an
        // axis.
        this.nimmAuf(matrix, minX, minY, minZ);
        this.nimmAuf(matrix, maxX, minY, minZ);
        this.nimmAuf(matrix, minX, maxY, minZ);
        this.nimmAuf(matrix, maxX, maxY, minZ);
        this.nimmAuf(matrix, minX, minY, maxZ);
        this.nimmAuf(matrix, maxX, minY, maxZ);
        this.nimmAuf(matrix, minX, maxY, maxZ);
        this.nimmAuf(matrix, maxX, maxY, maxZ);

        stack.popPose();
    }

    private void messeMesh(PoseStack stack, ModelMesh mesh)
    {
        stack.pushPose();

        CubicCubeRenderer.moveToPivot(stack, mesh.origin);
        CubicCubeRenderer.rotate(stack, mesh.rotate);
        CubicCubeRenderer.moveBackFromPivot(stack, mesh.origin);

        Matrix4f matrix = stack.last().pose();

        /* Gemessen werden die Basis-Vertices des Meshs */
        for (Vector3f vertex : mesh.baseData.vertices)
        {
            // Mesh vertices are divided by 16 like cube bounds; only baseData is read, so any
            // other vertex data of the mesh does not affect the box.
            this.nimmAuf(matrix, vertex.x / 16F, vertex.y / 16F, vertex.z / 16F);
        }

        stack.popPose();
    }

    private void nimmAuf(Matrix4f matrix, float x, float y, float z)
    {
        // w is 1 so the matrix translation applies; the result is read without dividing by w.
        this.punkt.set(x, y, z, 1F);
        matrix.transform(this.punkt);

        if (this.punkt.x < this.min.x) this.min.x = this.punkt.x;
        if (this.punkt.y < this.min.y) this.min.y = this.punkt.y;
        if (this.punkt.z < this.min.z) this.min.z = this.punkt.z;
        if (this.punkt.x > this.max.x) this.max.x = this.punkt.x;
        if (this.punkt.y > this.max.y) this.max.y = this.punkt.y;
        if (this.punkt.z > this.max.z) this.max.z = this.punkt.z;

        this.anyGeometry = true;
    }
}
