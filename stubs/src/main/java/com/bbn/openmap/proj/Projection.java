// Replacement for OpenMap's Projection, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Maps lat/lon (decimal degrees; in a Point2D x = longitude, y = latitude) to screen pixels of a
 * map of getWidth() x getHeight() pixels, y growing downward.
 */
public interface Projection {

    int getWidth();

    int getHeight();

    /** Lat/lon point (x = lon, y = lat) to screen pixel. */
    Point2D forward(Point2D llp);

    Point2D forward(double lat, double lon);

    /** Screen pixel to a LatLonPoint; never null, points off the globe go to the horizon. */
    Point2D inverse(double x, double y);

    Point2D inverse(Point2D xy);

    Projection makeClone();

    LatLonPoint getCenter();

    float getScale();

    /** True when the point is on the visible side of the globe. */
    boolean isPlotable(double lat, double lon);

    /** Radius of the globe in pixels. */
    double getPlanetPixelRadius();
}
