// Replacement for OpenMap's Orthographic projection, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Spherical orthographic projection (the globe seen from infinitely far away above the center).
 * Immutable.
 */
public class Orthographic implements Projection {

    /** Equatorial earth radius in metres. */
    public static final double EARTH_RADIUS = 6378137.0;
    /** Screen pixels per metre (about 83 dpi). */
    public static final double PIXELS_PER_METER = 3272.0;

    private final double centerLat;
    private final double centerLon;
    private final float scale;
    private final int width;
    private final int height;

    private final double sinLat0;
    private final double cosLat0;
    private final double lon0;
    private final double radius;

    /** center: x = longitude, y = latitude (degrees); scale: map scale 1:scale. */
    public Orthographic(Point2D center, float scale, int width, int height) {
        LatLonPoint c = new LatLonPoint.Double(center.getY(), center.getX());
        this.centerLat = c.getY();
        this.centerLon = c.getX();
        this.scale = scale;
        this.width = width;
        this.height = height;
        double lat0 = Math.toRadians(centerLat);
        sinLat0 = Math.sin(lat0);
        cosLat0 = Math.cos(lat0);
        lon0 = Math.toRadians(centerLon);
        radius = EARTH_RADIUS * PIXELS_PER_METER / scale;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public LatLonPoint getCenter() {
        return new LatLonPoint.Double(centerLat, centerLon);
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public double getPlanetPixelRadius() {
        return radius;
    }

    @Override
    public Point2D forward(Point2D llp) {
        return forward(llp.getY(), llp.getX());
    }

    @Override
    public Point2D forward(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double dLon = Math.toRadians(lon) - lon0;
        double cosPhi = Math.cos(phi);
        double x = radius * cosPhi * Math.sin(dLon);
        double y = radius * (cosLat0 * Math.sin(phi) - sinLat0 * cosPhi * Math.cos(dLon));
        return new Point2D.Double(width / 2.0 + x, height / 2.0 - y);
    }

    @Override
    public boolean isPlotable(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double cosc = sinLat0 * Math.sin(phi) + cosLat0 * Math.cos(phi) * Math.cos(Math.toRadians(lon) - lon0);
        return cosc >= 0;
    }

    @Override
    public Point2D inverse(Point2D xy) {
        return inverse(xy.getX(), xy.getY());
    }

    @Override
    public Point2D inverse(double sx, double sy) {
        double x = sx - width / 2.0;
        double y = height / 2.0 - sy;
        double rho = Math.sqrt(x * x + y * y);
        if (rho == 0) {
            return new LatLonPoint.Double(centerLat, centerLon);
        }
        if (rho > radius) {
            // off the globe: clamp to the horizon point in the same direction
            x = x * radius / rho;
            y = y * radius / rho;
            rho = radius;
        }
        double c = Math.asin(Math.min(1.0, rho / radius));
        double sinC = Math.sin(c);
        double cosC = Math.cos(c);
        double phi = Math.asin(Math.max(-1.0, Math.min(1.0, cosC * sinLat0 + y * sinC * cosLat0 / rho)));
        double lambda = lon0 + Math.atan2(x * sinC, rho * cosLat0 * cosC - y * sinLat0 * sinC);
        return new LatLonPoint.Double(Math.toDegrees(phi), Math.toDegrees(lambda));
    }

    @Override
    public Projection makeClone() {
        return new Orthographic(new LatLonPoint.Double(centerLat, centerLon), scale, width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Orthographic)) {
            return false;
        }
        Orthographic p = (Orthographic) o;
        return p.centerLat == centerLat && p.centerLon == centerLon && p.scale == scale
                && p.width == width && p.height == height;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(centerLat, centerLon, scale, width, height);
    }

    @Override
    public String toString() {
        return "Orthographic[center=" + centerLat + "," + centerLon + " scale=" + scale + " " + width + "x" + height + "]";
    }
}
