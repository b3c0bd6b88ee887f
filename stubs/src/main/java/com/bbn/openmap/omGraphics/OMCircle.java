// Replacement for OpenMap's OMCircle, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/** A filled circle on the globe: centre in decimal degrees, radius in degrees of great-circle arc. */
public class OMCircle extends OMGraphic {

    private volatile double lat;
    private volatile double lon;
    private volatile double radius;

    public OMCircle(double lat, double lon, double radius) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public LatLonPoint getCenter() {
        return new LatLonPoint.Double(lat, lon);
    }

    public void setCenter(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        needToRegenerate = true;
    }

    /** Radius in decimal degrees of arc. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        needToRegenerate = true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    /** The rim as 72 points from the spherical destination formula. */
    @Override
    public boolean generate(Projection p) {
        if (p == null) {
            return false;
        }
        double la = Math.toRadians(lat), lo = Math.toRadians(lon), d = Math.toRadians(radius);
        Path2D.Double path = new Path2D.Double();
        boolean anyVisible = false;
        for (int i = 0; i < 72; i++) {
            double b = Math.toRadians(i * 5);
            double la2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(b));
            double lo2 = lo + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la),
                    Math.cos(d) - Math.sin(la) * Math.sin(la2));
            Point2D pt = forward(p, Math.toDegrees(la2), Math.toDegrees(lo2), false);
            if (pt != null) {
                anyVisible = true;
            } else {
                pt = forward(p, Math.toDegrees(la2), Math.toDegrees(lo2), true);
            }
            if (i == 0) {
                path.moveTo(pt.getX(), pt.getY());
            } else {
                path.lineTo(pt.getX(), pt.getY());
            }
        }
        path.closePath();
        shape = anyVisible ? path : null;
        needToRegenerate = false;
        return anyVisible;
    }
}
