/*
 * A mutable point of three double coordinates. Setting one point from another copies the values,
 * so the two stay independent afterwards.
 */
package braridor.bbs_mod.camera.data;

public class Point
{
    public double x;
    public double y;
    public double z;

    public Point(double x, double y, double z)
    {
        this.set(x, y, z);
    }

    public void set(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Point point)
    {
        this.set(point.x, point.y, point.z);
    }
}
