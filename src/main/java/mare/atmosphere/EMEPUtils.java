package mare.atmosphere;

import java.awt.geom.Point2D;

public class EMEPUtils {

    // Grid limits
    private static final int xMin = 1;
    private static final int xMax = 132;
    private static final int yMin = 1;
    private static final int yMax = 111;

    // Polar stereographic coordinates of north pole in units of grid distances
    private static final double xPol = 8;
    private static final double yPol = 110;
    // Grid spacing in km
    private static final double d = 50;
    // Effective radius of earth in km
    private static final double R = 6370.997;
    // Reference latitude for polar stereographic projection
    private static final double phi_0 = Math.toRadians(60);
    // Meridian with y-axis parallel to axis of projection
    private static final double lambda_0 = Math.toRadians(-32);
    // Distance scale
    private static final double M = (R / d) * (1.0 + Math.sin(phi_0));

    public static double emepLatitude(double x, double y) {
        return emepXY2LatLon(x, y).getY();
    }

    public static double emepLongitude(double x, double y) {
        return emepXY2LatLon(x, y).getX();
    }

    public static double emepX(double lat, double lon) {
        return emepLatLon2XY(lat, lon).getX();
    }

    public static double emepY(double lat, double lon) {
        return emepLatLon2XY(lat, lon).getY();
    }

    // Area of the grid cell (i, j) on the polar stereographic grid
    public static double emepCellArea(int i, int j) {
        double u1 = (i - 0.5 - xPol) / M;
        double v1 = (j - 0.5 - yPol) / M;
        double u2 = (i + 0.5 - xPol) / M;
        double v2 = (j + 0.5 - yPol) / M;
        double res = 2 * R * R;
        res = res * (i_uv(u2, v2) - i_uv(u1, v2) - i_uv(u2, v1) + i_uv(u1, v1));
        return res;
    }

    // Area integral term evaluated at the scaled grid coordinates (u, v)
    private static double i_uv(double u, double v) {
        double ui = 1.0 / Math.sqrt(1 + u * u);
        double vi = 1.0 / Math.sqrt(1 + v * v);
        return v * vi * Math.atan(u * vi) + u * ui * Math.atan(v * ui);
    }

    public static Point2D emepXY2LatLon(double x, double y) {
        double dx = x - xPol;
        double dy = yPol - y;
        double r = Math.sqrt(dx * dx + dy * dy);
        double lat = 0.5 * Math.PI - 2.0 * Math.atan(r / M);
        double lon = lambda_0 + Math.atan2((x - xPol), (yPol - y));
        return new Point2D.Double(Math.toDegrees(lon), Math.toDegrees(lat));
    }

    public static Point2D emepLatLon2XY(double lat, double lon) {
        double rlat = Math.toRadians(lat);
        double rlon = Math.toRadians(lon);
        return emepLatRadLonRad2XY(rlat, rlon);
    }

    public static Point2D emepLatRadLonRad2XY(double rlat, double rlon) {
        double M_tan = M * Math.tan((0.5 * Math.PI - rlat) / 2.0);
        double x = xPol + M_tan * Math.sin(rlon - lambda_0);
        double y = yPol - M_tan * Math.cos(rlon - lambda_0);
        return new Point2D.Double(x, y);
    }

    // Returns latitudes and longitudes of cell corners measured from its center -0.5 (west or south)
    // to +0.5 (east or north)
    public static Point2D[] emepCellCornersLatLon(int i, int j) {
        Point2D[] corners = new Point2D.Double[4];
        corners[0] = emepXY2LatLon(i - 0.5, j - 0.5);
        corners[1] = emepXY2LatLon(i - 0.5, j + 0.5);
        corners[2] = emepXY2LatLon(i + 0.5, j + 0.5);
        corners[3] = emepXY2LatLon(i + 0.5, j - 0.5);

        return corners;
    }

    // Get formated year string: six digit values get a '-' after the fourth digit,
    // otherwise the first four digits are followed by a label taken from the last
    // digit of years above 9999 (a blank for shorter years).
    // isTrimmed = true => eliminates white spaces
    public static String getStrYear(int year, boolean isTrimmed) {
        char[] label = {' ', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i'};
        StringBuffer buf = new StringBuffer(String.valueOf(year));

        if (buf.length() == 6) {
            buf.insert(4, "-");

        } else {
            buf.setLength(4);
            int n = (year > 9999) ? year % 10 : 9;
            buf.append(label[9 - n]);
        }

        return (isTrimmed) ? buf.toString().trim() : buf.toString();
    }

    public static void main(String args[]) {
        int x = 65, y = 80;
        double lat = EMEPUtils.emepLatitude(x, y);
        double lon = EMEPUtils.emepLongitude(x, y);
        System.out.println(x);
        System.out.println(y);
        System.out.println(lat);
        System.out.println(lon);
        System.out.println("Latitude LowLeft= " + EMEPUtils.emepLatitude(x - 0.5, y - 0.5));
        System.out.println("Longitude LowLeft= " + EMEPUtils.emepLongitude(x - 0.5, y - 0.5));
        System.out.println(EMEPUtils.emepX(lat, lon));
        System.out.println(EMEPUtils.emepY(lat, lon));
    }

    public static int getMaxX() {
        return xMax;
    }

    public static int getMinX() {
        return xMin;
    }

    public static int getMaxY() {
        return yMax;
    }

    public static int getMinY() {
        return yMin;
    }
}
