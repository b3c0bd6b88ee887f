/*
 * Loads an ETOPO elevation grid through the OpenMap ETOPOLayer buffer at the given minute spacing
 * and returns bilinearly interpolated elevations for latitude and longitude points.
 */
package mare.databases.topography;

import com.bbn.openmap.layer.etopo.ETOPOLayer;

public class ETOPOBuffer extends ETOPOLayer {

   public ETOPOBuffer(String pathToETOPODir, int resolution) {
      super(pathToETOPODir);
      minuteSpacing = resolution;
      super.loadBuffer();
   }

   public int getElevation(float lat, float lon) {
      int el = -999999999;

      float scaleY = (float) bufferHeight / 180;
      float scaleX = bufferWidth / 360.f;

      // the two-minute data starts at -180, the others at 0 degrees longitude
      if (minuteSpacing == 2) {
         lon += 180.;
      } else if (lon < 0) {
         lon += 360.;
      }

      // Row 0 is latitude 90 and rows grow southward. Example with scaleY = 6: lat 45.1 gives (90
      // - 45.1) * 6 = 269.4, so row 269, and dLat = 44.9 - 269 / 6, about 0.067 degrees into the
      // cell.
      int lat_idx = (int) Math.floor((90. - lat) * scaleY);
      int lon_idx = (int) Math.floor(lon * scaleX);

      float dLat = (float) (90. - lat - lat_idx / scaleY);
      float dLon = lon - lon_idx / scaleX;
      el = getElevation(lat_idx, lon_idx, dLat, dLon, 1 / scaleY, 1 / scaleX);

      return el;
   }

   /**
    * Rows past the bottom are clamped to the last row and columns wrap with modulo, so the +1
    * neighbours at the edges stay in range; an out-of-range offset is caught, printed and yields
    * -999999999.
    */
   private int getElevation(int latIndex, int lonIndex) {
      int res = -999999999;
      if (latIndex > bufferHeight - 1) {
         latIndex = bufferHeight - 1;
      }
      lonIndex = lonIndex % bufferWidth;
      int ofs = lonIndex + latIndex * bufferWidth;
      try {
         res = dataBuffer[ofs];
      } catch (Exception e) {
         e.printStackTrace();
      }
      return res;
   }

   private int getElevation(int latIndex, int lonIndex, float dLat, float dLon, float latDistance, float lonDistance) {
      int res = -999999;

      // bilinear interpolation between the four surrounding grid points
      res = (int) (interpolation(interpolation(getElevation(latIndex, lonIndex),
         getElevation(latIndex + 1, lonIndex), dLat, latDistance),
         interpolation(getElevation(latIndex, lonIndex + 1),
         getElevation(latIndex + 1, lonIndex + 1), dLat, latDistance), dLon, lonDistance));

      return res;
   }

   /**
    * Linear step from a toward b, where dx over distance is the fraction of a cell, e.g. 0.067 /
    * (1 / 6) gives about 0.4.
    */
   private float interpolation(float a, float b, float dx, float distance) {
      return a + dx * (b - a) / distance;
   }
}
