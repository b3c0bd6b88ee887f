package mare.catchment;

import java.awt.geom.Point2D;

/**
 * Spherical Lambert azimuthal equal-area projection, forward and inverse, centred at 52°N 10°E
 * with fixed false easting and northing.
 */
public class testLAEA {
	  
  // Latitude of standard paralled
  private static final double phi_1 = Math.toRadians(52);

  // Longitude of centrol meridian
  private static final double lambda_0 = Math.toRadians(10);

  // False Northing
  private static final double False_Northing = 3210000;

  // False Easting
  private static final double False_Easting = 4321000;

  // Sphere Radius
  private static final double R = 6370997;

  /**
   *
   * Forward Map Projection Routine:
   * Lat/Lon degrees to LAEA X
   */
  static double getX(double lat, double lon) {

    // Latitude in radians
    double phi = Math.toRadians(lat);

    // Longitude in radians
    double lambda = Math.toRadians(lon);

    // At the projection centre k is 1, because 1 + sin²φ1 + cos²φ1 = 2. At the antipode the
    // denominator is 0 and k is infinite.
    double kCoeff = calcK(phi, lambda);
    return False_Easting + R * kCoeff * Math.cos(phi) * Math.sin(lambda - lambda_0);

  }

  /**
   *
   * Forward Map Projection Routine:
   * Lat/Lon degrees to LAEA Y
   */
  static double getY(double lat, double lon) {

    // Latitude in radians
    double phi = Math.toRadians(lat);

    // Longitude in radians
    double lambda = Math.toRadians(lon);
    double kCoeff = calcK(phi, lambda);
    return False_Northing + R * kCoeff * ((Math.cos(phi_1) * Math.sin(phi)) -
        (Math.sin(phi_1) * Math.cos(phi) * Math.cos(lambda - lambda_0)));
  }

  private static double calcK(double phi, double lambda){
    return Math.sqrt(2 / (1 + Math.sin(phi_1) * Math.sin(phi) + 
        Math.cos(phi_1) * Math.cos(phi) * Math.cos(lambda - lambda_0)));
  }

  /**
   *
   * Inverse Map Projection Routine:
   * LAEA X/Y to Latitude (degrees)
   */
  static double getLatitude(double x, double y){
    return Math.toDegrees(getLatLon(x, y).getY());
  }

  /**
   *
   * Inverse Map Projection Routine:
   * LAEA X/Y to Longitude (degrees)
   */
  static double getLongitude(double x, double y){
    return Math.toDegrees(getLatLon(x, y).getX());
  }

  /**
   *
   * Inverse Map Projection Routine:
   * LAEA X/Y to Lat/Lon (in radions)
   */  
  private static Point2D getLatLon(double xx, double yy){

    // Normalize X
    double x = (xx - False_Easting) / R;
    // Normalize Y
    double y = (yy - False_Northing) / R;

    double rho = Math.sqrt(x * x + y * y);
    // rho above 2 makes asin return NaN. rho of 0, the false origin itself, gives 0/0 in the phi
    // term and so NaN.
    double c = 2 * Math.asin(rho / 2);

    double phi = Math.asin (Math.cos(c) * Math.sin(phi_1) + 
        ((y * Math.sin(c) * Math.cos(phi_1)) / rho));

    // atan, not atan2, so returned longitudes lie only within 90° either side of the central
    // meridian.
    double lambda = lambda_0 + Math.atan((x * Math.sin(c)) /
        (rho * Math.cos(phi_1) * Math.cos(c) - y * Math.sin(phi_1) * Math.sin(c)));

    return new Point2D.Double(lambda, phi);
  }

  /**
   * Round trip: the printed lat and lon should match the inputs 48.90232 and 5.619995.
   */
  public static void main(String[] args){
    // Lambert Azimuthal Equal Area
    double x = testLAEA.getX(48.90232, 5.619995);
    double y = testLAEA.getY(48.90232,5.619995);
    double lat = testLAEA.getLatitude(x,y);
    double lon = testLAEA.getLongitude(x,y);
    System.out.printf(" %f, %f, %f, %f %n", x,y, lat,lon);
  }

}
