/*
 * Maps an elevation value to an RGB colour: positive values pick from a land palette in steps of
 * landBand, negative values from a water palette by depth class. Both palettes are built once in
 * the constructor by spline interpolation between a few anchor colours.
 */
package mare.databases.topography;

import java.awt.Color;

import mare.Spline;

public class ColorGenerator {

   int[][] OLD_waterPalette = {
      {0, 0, 255},
      {87, 141, 253},
      {111, 198, 255},
      {121, 215, 255},
      {146, 251, 254},
      {88, 250, 209},
      {58, 252, 136},
      {111, 253, 85},
      {182, 254, 129},
      {247, 253, 2},
      {253, 236, 19},
      {253, 171, 2},
      {253, 121, 2},
      {255, 0, 0}};
   int[][] recent_waterPalette = {
      {189, 239, 255},
      {51, 204, 255},
      {51, 153, 255},
      {51, 102, 255},
      {51, 51, 255},
      {51, 0, 204},
      {51, 51, 153},
      {51, 0, 153},
      {51, 0, 102}};
   int[][] waterPalette = {
      {212, 227, 238},
      {189, 208, 229},
      {164, 190, 213},
      {154, 182, 216},
      {143, 170, 207},
      {125, 153, 192}};


   int[][] landPalette = {
      {191, 239, 250},
      { 20, 95, 70},
      { 40, 102, 80},
      { 60, 128, 100},
      { 110, 153, 130},
      { 140, 175, 150},
      { 190, 200, 150},
      { 225, 200, 155},
      { 179, 158, 77},
      { 159, 142, 51},
      { 163, 152, 51},
      { 178, 165, 77},
      { 185, 165, 112},
      { 215, 205, 140},
      { 217, 217, 217},
      { 243, 243, 230}};

   int landNumColors = 40;
   int waterNumColors = 12;
   int landBand = 25;

   /**
    * Upper bounds of the depth classes; 13 bounds give twelve classes, so the water palette gets
    * ub.length - 1 = 12 colours.
    */
   int[] ub = {0, 25, 50, 75, 100, 150, 200, 300, 400, 500, 1000, 2000, 999999};
   boolean landClip = true;
   boolean waterClip = false;
   int[] landPal;
   int[] waterPal;
   int landMaxValue;
   int waterMaxValue;

   public ColorGenerator() {
      setPalette(landNumColors, landBand, landClip);
   }

   /**
    * Zero gives landPal[0]. Land example: 130 / 25 + 5 = 10 gives landPal[10]; with clipping any
    * index past 39 stays at 39, so every value from 850 up shares the last colour. Water example:
    * -120 passes bounds 25, 50, 75 and 100 and stops at 150, giving waterPal[4].
    */
   public int getRGBforValue(int source) {
      int rgb = landPal[0];
      if (source != 0) {
         int val = Math.abs(source);
         if (source > 0) {
            int ind = val / landBand + 5;
            ind = landClip ? (ind < landNumColors ? ind : landNumColors - 1) : ind % landNumColors;
            rgb = landPal[ind];
         } else {
            // find the depth class whose upper bound covers the value
            int i = 0;
            for (; val > ub[i + 1]; i++);
            rgb = waterPal[i];
         }
      }
      return rgb;
   }

   private void setPalette(int landNumColors, int landBand, boolean landClip) {
      this.landBand = landBand;
      this.landClip = landClip;
      this.landNumColors = landNumColors;
      this.landMaxValue = landNumColors * landBand;
      landPal = calculatePalette(landPalette, landNumColors);
      waterPal = calculatePalette(waterPalette, ub.length - 1);
   }

   /**
    * Places the anchor colours evenly over 0 to palLength and samples the red, green and blue
    * splines at each integer; with 16 land anchors and 40 entries anchor 1 sits at 40 / 15, about
    * 2.67. Color rejects channels outside 0 to 255, so sampled values must stay in that range.
    */
   private int[] calculatePalette(int[][] color, int palLength) {
      Spline rc = new Spline(100, -999.9);
      Spline gc = new Spline(100, -999.9);
      Spline bc = new Spline(100, -999.9);

      for (int i = 0; i < color.length; i++) {
         double coord = i / (color.length - 1.) * palLength;
         rc.add(coord, color[i][0]);
         gc.add(coord, color[i][1]);
         bc.add(coord, color[i][2]);
      }
      rc.calcSpline(-1.);
      gc.calcSpline(-1.);
      bc.calcSpline(-1.);

      int[] pal = new int[palLength];
      for (int i = 0; i < palLength; i++) {
         pal[i] = new Color((int) rc.get(i), (int) gc.get(i), (int) bc.get(i)).getRGB();
      }
      return pal;
   }
}
