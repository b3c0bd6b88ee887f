// Replacement for OpenMap's SimpleColorGenerator, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics.grid;

import java.awt.geom.Point2D;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGrid;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;

/** Paints an OMGrid into a screen raster, one colour per grid value (calibratePointValue). */
public class SimpleColorGenerator {

    /** ARGB colour for a grid value; by default the value itself. */
    public int calibratePointValue(int value) {
        return value;
    }

    /**
     * A screen OMRaster of proj covering the projected grid; pixels outside the grid or off the
     * globe are transparent.
     */
    public OMGraphic generate(OMGrid grid, Projection proj) {
        if (proj == null) {
            return new OMRaster(0, 0, 0, 0, new int[0]);
        }
        // Screen bounding box of the grid outline, sampled along its edges.
        double lat0 = grid.getLatitude(), lon0 = grid.getLongitude();
        double lat1 = lat0 + grid.getRows() * grid.getVerticalResolution();
        double lon1 = lon0 + grid.getColumns() * grid.getHorizontalResolution();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int k = 0; k <= 20; k++) {
            double f = k / 20.0;
            double[][] pts = { { lat0, lon0 + f * (lon1 - lon0) }, { lat1, lon0 + f * (lon1 - lon0) },
                    { lat0 + f * (lat1 - lat0), lon0 }, { lat0 + f * (lat1 - lat0), lon1 } };
            for (double[] ll : pts) {
                if (proj.isPlotable(ll[0], ll[1])) {
                    Point2D p = proj.forward(ll[0], ll[1]);
                    minX = Math.min(minX, p.getX());
                    minY = Math.min(minY, p.getY());
                    maxX = Math.max(maxX, p.getX());
                    maxY = Math.max(maxY, p.getY());
                }
            }
        }
        int x0 = Math.max(0, (int) Math.floor(minX)), y0 = Math.max(0, (int) Math.floor(minY));
        int x1 = Math.min(proj.getWidth(), (int) Math.ceil(maxX) + 1);
        int y1 = Math.min(proj.getHeight(), (int) Math.ceil(maxY) + 1);
        int w = Math.max(0, x1 - x0), h = Math.max(0, y1 - y0);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Point2D ll = proj.inverse(x0 + x, y0 + y);
                Point2D back = proj.forward(ll);
                if (Math.abs(back.getX() - x0 - x) >= 2 || Math.abs(back.getY() - y0 - y) >= 2) {
                    continue; // off the globe
                }
                Object value = grid.valueAt(ll.getY(), ll.getX(), proj);
                if (value != null) {
                    pixels[y * w + x] = calibratePointValue((Integer) value);
                }
            }
        }
        return new OMRaster(x0, y0, w, h, pixels);
    }
}
