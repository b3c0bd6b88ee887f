/*
 * Holds a regular elevation grid read from the class-path resource elevation.dat and answers point
 * lookups and area or volume sums inside a polygon. Grid points are addressed by a longitude index
 * i and latitude index j; xIndex and yIndex map coordinates to the nearest point, latXY and lonXY
 * map back.
 */
package mare.databases.topography;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.InputStream;

import mare.Utilities;

public class Topography {

   static final double NO_DATA = -1.0e6;
   private short[][] depth = null;
   private double latBegin;
   private double latStep;
   private double latEnd;
   private double lonBegin;
   private double lonStep;
   private double lonEnd;

   public Topography() {
      readDepth();
   }

   /**
    * Layout: longitude count and latitude count as ints, then begin and step for latitude and
    * longitude as floats, then the shorts with latitude varying fastest. On failure the error is
    * printed and depth may stay null, making getValue return NO_DATA.
    */
   public void readDepth() {
      try {
         ClassLoader cl = this.getClass().getClassLoader();
         InputStream inp = cl.getResourceAsStream("elevation.dat");
         DataInputStream data = new DataInputStream(inp);
         int iLength = data.readInt();
         int jLength = data.readInt();
         latBegin = data.readFloat();
         latStep = data.readFloat();
         lonBegin = data.readFloat();
         lonStep = data.readFloat();
         latEnd = latBegin + latStep * (jLength - 1);
         lonEnd = lonBegin + lonStep * (iLength - 1);
         depth = new short[iLength][jLength];
         for (int i = 0; i < iLength; i++) {
            for (int j = 0; j < jLength; j++) {
               depth[i][j] = data.readShort();
            }
         }
         data.close();
         inp.close();
      } catch (Exception ex) {
         System.err.println("Error in Topography.readDepth()");
         ex.printStackTrace();
      }
   }

   /**
    * Returns -1 outside the grid, otherwise the nearest longitude index; e.g. lonBegin 10, lonStep
    * 0.1 and lon 10.26 give round(2.6) = 3.
    */
   private int xIndex(double lat, double lon) {
      int index = -1;
      if (lat >= latBegin && lat <= latEnd
         && lon >= lonBegin && lon <= lonEnd) {
         index = (int) Math.round((lon - lonBegin) / lonStep);
      }
      return index;
   }

   private int yIndex(double lat, double lon) {
      int index = -1;
      if (lat >= latBegin && lat <= latEnd
         && lon >= lonBegin && lon <= lonEnd) {
         index = (int) Math.round((lat - latBegin) / latStep);
      }
      return index;
   }

   private double latXY(int x, int y) {
      return latBegin + y * latStep;
   }

   private double lonXY(int x, int y) {
      return lonBegin + x * lonStep;
   }

   /**
    * An index of -1 or a null grid makes the array access throw, and the empty catch turns that
    * into NO_DATA.
    */
   public double getValue(double lat, double lon) {
      double value = NO_DATA;
      try {
         value = depth[xIndex(lat, lon)][yIndex(lat, lon)];
      } catch (Exception e) {
      }
      return value;
   }

   /**
    * With isArea true each cell counts with thickness 1, so h + 1 is never used and the result is
    * the summed area of cells below h.
    */
   public double getArea(Polygon polygon, double h) {
      return getAreaVolume(polygon, h, h + 1., true);
   }

   public double getVolume(Polygon polygon, double h0, double h1) {
      return getAreaVolume(polygon, h0, h1, false);
   }

   private double getAreaVolume(Polygon polygon, double h0, double h1, boolean isArea) {
      Rectangle bounds = polygon.getBounds();

      // The polygon bounds are widened to whole units, converted with coordDDMMtoDD and clamped to
      // the grid so xIndex and yIndex do not return -1 here.
      double lat_begin = Math.min(Math.max(Utilities.coordDDMMtoDD(Math.floor(bounds.getMinY())), latBegin), latEnd);
      double lat_end = Math.min(Math.max(Utilities.coordDDMMtoDD(Math.ceil(bounds.getMaxY())), latBegin), latEnd);
      double lon_begin = Math.min(Math.max(Utilities.coordDDMMtoDD(Math.floor(bounds.getMinX())), lonBegin), lonEnd);
      double lon_end = Math.min(Math.max(Utilities.coordDDMMtoDD(Math.ceil(bounds.getMaxX())), lonBegin), lonEnd);


      int iB = xIndex(lat_begin, lon_begin);
      int iE = xIndex(lat_end, lon_end);
      int jB = yIndex(lat_begin, lon_begin);
      int jE = yIndex(lat_end, lon_end);

      double volume = 0.;
      double thickness = 0.;

      double mile = 1852.;//m
      double h = 0.;

      for (int i = iB; i <= iE; i++) {
         for (int j = jB; j <= jE; j++) {
            if (polygon.contains(Utilities.coordDDtoDDMM(lonXY(i, j)),
               Utilities.coordDDtoDDMM(latXY(i, j)))) {
               h = depth[i][j];
               if (h < h0) {
                  //thickness should be negative
                  thickness = isArea ? 1. : (h < h1) ? -(h1 - h0) : -(h - h0);
                  // One minute of arc is taken as 1852 m, so a latStep of 0.01 degrees is 1111.2
                  // m; the east-west side shrinks with the cosine of latitude.
                  double cellArea = mile * 60. * latStep
                     * (mile * 60. * lonStep * Math.cos(Math.toRadians(latXY(i, j))));
                  volume += cellArea * thickness;
               }
            }
         }
      }
      return volume;
   }

}
