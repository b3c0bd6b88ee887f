package mare;

/**
 * A point in three dimensions with public, mutable coordinates (for time-depth grids: x = time,
 * y = depth, z = value).
 */
public class Point3d {
    public double x;
    public double y;
    public double z;

    public Point3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
