// Replacement for OpenMap's OMGrid, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

/**
 * A lat/lon grid of int values. (lat, lon) is the south-west corner; data[i][j] is the cell i
 * steps east and j steps north, covering [lon + i*h, lon + (i+1)*h) x [lat + j*v, lat + (j+1)*v).
 * It is drawn through a colour generator (grid.SimpleColorGenerator), not by itself.
 */
public class OMGrid extends OMGraphic {

    private final double lat;
    private final double lon;
    private final double vResolution;
    private final double hResolution;
    private final int[][] data;

    public OMGrid(double lat, double lon, double vResolution, double hResolution, int[][] data) {
        this.lat = lat;
        this.lon = lon;
        this.vResolution = vResolution;
        this.hResolution = hResolution;
        this.data = data;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public double getVerticalResolution() {
        return vResolution;
    }

    public double getHorizontalResolution() {
        return hResolution;
    }

    /** Number of columns (along longitude). */
    public int getColumns() {
        return data.length;
    }

    /** Number of rows (along latitude). */
    public int getRows() {
        return data.length == 0 ? 0 : data[0].length;
    }

    @Override
    public boolean generate(Projection p) {
        needToRegenerate = false;
        return p != null;
    }

    /** The Integer value of the cell holding (lat, lon), or null outside the grid. */
    public Object valueAt(double lat, double lon, Projection proj) {
        int i = (int) Math.floor((lon - this.lon) / hResolution);
        int j = (int) Math.floor((lat - this.lat) / vResolution);
        if (i < 0 || j < 0 || i >= getColumns() || j >= getRows()) {
            return null;
        }
        return Integer.valueOf(data[i][j]);
    }
}
