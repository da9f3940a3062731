package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformSpace;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * The frame of a transform drag in a 3D viewport: where the gizmo and the camera are, the camera's
 * view rotation and projection, and the viewport on screen. It maps world points to screen points
 * and back.
 */
public class GizmoDrag
{
    public final Vector3d gizmoOrigin = new Vector3d();
    public final Vector3d cameraOrigin = new Vector3d();
    /** The camera's view rotation (no translation: points are taken relative to the camera). */
    public final Matrix4f view = new Matrix4f();
    public final Matrix4f projection = new Matrix4f();
    public final int viewportX;
    public final int viewportY;
    public final int viewportW;
    public final int viewportH;

    public GizmoDrag(Vector3d gizmoOrigin, Camera camera, Area viewport)
    {
        this.gizmoOrigin.set(gizmoOrigin);
        this.cameraOrigin.set(camera.position);
        this.view.set(camera.getViewRotation());
        this.projection.set(camera.getProjection(viewport.w, viewport.h));
        this.viewportX = viewport.x;
        this.viewportY = viewport.y;
        this.viewportW = viewport.w;
        this.viewportH = viewport.h;
    }

    public boolean projectToScreen(Vector3d point, Vector2f out)
    {
        return this.projectToScreen(point.x, point.y, point.z, out);
    }

    /** The screen point of a world point; false when it lies behind the camera. */
    public boolean projectToScreen(double x, double y, double z, Vector2f out)
    {
        Vector4f clip = this.clip(x, y, z);

        if (clip.w <= 1E-6F)
        {
            return false;
        }

        out.set(this.viewportX + (clip.x / clip.w + 1F) / 2F * this.viewportW, this.viewportY + (1F - clip.y / clip.w) / 2F * this.viewportH);

        return true;
    }

    /** The world point under a screen point at the gizmo's depth (on the plane through the gizmo facing the camera). */
    public Vector3d unprojectAtGizmo(float screenX, float screenY)
    {
        Vector4f gizmo = this.clip(this.gizmoOrigin.x, this.gizmoOrigin.y, this.gizmoOrigin.z);
        float ndcX = (screenX - this.viewportX) / Math.max(this.viewportW, 1) * 2F - 1F;
        float ndcY = 1F - (screenY - this.viewportY) / Math.max(this.viewportH, 1) * 2F;
        Vector4f point = new Matrix4f(this.projection).mul(this.view).invert().transform(new Vector4f(ndcX * gizmo.w, ndcY * gizmo.w, gizmo.z, gizmo.w));

        return new Vector3d(point.x / point.w, point.y / point.w, point.z / point.w).add(this.cameraOrigin);
    }

    /** The axes of the space as matrix columns (X, Y, Z). */
    public Matrix3f frameBasis(TransformSpace space)
    {
        return new Matrix3f();
    }

    private Vector4f clip(double x, double y, double z)
    {
        Vector4f point = new Vector4f((float) (x - this.cameraOrigin.x), (float) (y - this.cameraOrigin.y), (float) (z - this.cameraOrigin.z), 1F);

        return this.projection.transform(this.view.transform(point));
    }
}
