/*
 * Converts between the EMEP grid, a regular 0.1-degree latitude/longitude grid of 1200 columns by
 * 520 rows, and geographic degrees, and gives the area of one grid cell. Grid indices are cell
 * centres, so (0, 0) is latitude 30.05, longitude -29.95. Every conversion is linear and accepts
 * fractional or out-of-range indices without clamping.
 */
package mare.emep;

import java.awt.geom.Point2D;

class EMEPUtils {

    static final int xMin = 0, xMax = 1199;
    static final int yMin = 0, yMax = 519;
    private static final double ll_step = 0.1;
    private static final double lat_min = 30.05, lon_min = -29.95;
    private static final double R = 6370.997;  // EARTH RADIUS [KM]


    static double emepLatitude(double x, double y) {
        return emepXY2LatLon(x, y).getY();
    }

    static double emepLongitude(double x, double y) {
        return emepXY2LatLon(x, y).getX();
    }

    static double emepX(double lat, double lon) {
        return emepLatLon2XY(lat, lon).getX();
    }

    static double emepY(double lat, double lon) {
        return emepLatLon2XY(lat, lon).getY();
    }

    /*
    area of EMEP cell with indexes (i, j)
    */
    static double emepCellArea(int i, int j) {
        // Area in square kilometres on a sphere of radius R: one step of longitude in radians
        // times the sine difference across one step of latitude upward from lat_min + j*0.1. i
        // does not enter, since every cell in a row has the same area.
        double rad_ll_step = Math.toRadians(ll_step);
        double rad_lat0 = Math.toRadians(lat_min + j*ll_step);
        double rad_lat1 = rad_lat0  + rad_ll_step;
        double area = rad_ll_step * (Math.sin(rad_lat1) - Math.sin(rad_lat0)) * R * R;
        return area;
    }

    /*
    Convert grid x,y to latitude and longitude
    */
    static Point2D emepXY2LatLon(double x, double y) {
        // Example: x = 1199, y = 519 gives longitude 89.95 and latitude 81.95.
        double lat = lat_min + (y - yMin)*ll_step;
        double lon = lon_min + (x - xMin)*ll_step;
        // X holds longitude and Y latitude, the reverse of the argument order.
        return new Point2D.Double(lon, lat);
    }

    /**
     * Inverse of emepXY2LatLon: latitude 30.05, longitude -29.95 maps to (0, 0).
     */
    static Point2D emepLatLon2XY(double lat, double lon) {
        double x = xMin + (lon - lon_min)/ll_step;
        double y = yMin + (lat - lat_min)/ll_step;
        return new Point2D.Double(x, y);
    }

    /**
     * Expects radians, which are turned into degrees before the linear conversion.
     */
    static Point2D emepLatRadLonRad2XY(double rlat, double rlon) {
        return emepLatLon2XY(Math.toDegrees(rlat), Math.toDegrees(rlon));
    }

    
    public static void main(String[] args) {
        int x = 0, y = 0;
        double lat = emepLatitude(x, y), lon = emepLongitude(x, y);
        System.out.println(x);
        System.out.println(y);
        System.out.println(lat);
        System.out.println(lon);
        // Half a cell down and left of a centre is the cell's lower-left corner, latitude 30.0 and
        // longitude -30.0 for cell (0, 0).
        System.out.println("Latitude LowLeft= " + emepLatitude(x - 0.5, y - 0.5));
        System.out.println("Longitude LowLeft= " + emepLongitude(x - 0.5, y - 0.5));
        // Converting back should reproduce the starting indices, up to rounding.
        System.out.println(emepX(lat, lon));
        System.out.println(emepY(lat, lon));
    }
    
}
