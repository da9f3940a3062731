package braridor.bbs_mod.camera.data;

import java.util.Objects;

import braridor.bbs_mod.camera.Camera;

/**
 * Kameraposition: Punkt und Winkel (mit Sichtfeld, in Grad).
 */
public class Position
{
    /** A position at the origin looking along +Z with the default field of view; not to be changed. */
    public static final Position ZERO = new Position();

    public final Point point = new Point(0, 0, 0);
    public final Angle angle = new Angle(0, 0);

    public Position()
    {}

    /** A position where the camera is. */
    public Position(Camera camera)
    {
        this.set(camera);
    }

    public Position(double x, double y, double z, float yaw, float pitch)
    {
        this.set(x, y, z, yaw, pitch);
    }

    public Position set(double x, double y, double z, float yaw, float pitch)
    {
        this.point.set(x, y, z);
        this.angle.yaw = yaw;
        this.angle.pitch = pitch;

        return this;
    }

    public Position set(Position position)
    {
        this.point.set(position.point);
        this.angle.set(position.angle);

        return this;
    }

    /** Takes the camera's position, angles and field of view. */
    public Position set(Camera camera)
    {
        this.point.set(camera.position.x, camera.position.y, camera.position.z);
        this.angle.set((float) Math.toDegrees(camera.rotation.y), (float) Math.toDegrees(camera.rotation.x), (float) Math.toDegrees(camera.rotation.z), (float) Math.toDegrees(camera.fov));

        return this;
    }

    /** Puts the camera here. */
    public void apply(Camera camera)
    {
        camera.position.set(this.point.x, this.point.y, this.point.z);
        camera.rotation.set((float) Math.toRadians(this.angle.pitch), (float) Math.toRadians(this.angle.yaw), (float) Math.toRadians(this.angle.roll));
        camera.fov = (float) Math.toRadians(this.angle.fov);
        camera.ortho = false;
    }

    public Position copy()
    {
        return new Position().set(this);
    }

    /** Takes the point, angles and field of view of that position. */
    public void copy(Position position)
    {
        this.set(position);
    }

    /** Same point, angles and field of view. */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Position position
            && this.point.x == position.point.x && this.point.y == position.point.y && this.point.z == position.point.z
            && this.angle.yaw == position.angle.yaw && this.angle.pitch == position.angle.pitch
            && this.angle.roll == position.angle.roll && this.angle.fov == position.angle.fov;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.point.x, this.point.y, this.point.z, this.angle.yaw, this.angle.pitch, this.angle.roll, this.angle.fov);
    }
}
