// Replacement for OpenMap's LatLonPoint, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj.coords;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * A point on the globe in decimal degrees: x = longitude, y = latitude. Latitude is clamped to
 * [-90, 90], longitude wrapped to [-180, 180).
 */
public abstract class LatLonPoint extends Point2D implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract float getLatitude();

    public abstract float getLongitude();

    public abstract void setLatitude(double lat);

    public abstract void setLongitude(double lon);

    public double getRadLat() {
        return Math.toRadians(getY());
    }

    public double getRadLon() {
        return Math.toRadians(getX());
    }

    /** Point2D contract: x = longitude, y = latitude. */
    @Override
    public void setLocation(double x, double y) {
        setLatitude(y);
        setLongitude(x);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[lat=" + getY() + ",lon=" + getX() + "]";
    }

    static double normalizeLat(double lat) {
        return Math.max(-90.0, Math.min(90.0, lat));
    }

    static double wrapLon(double lon) {
        // Here the range is [-180, 180), so exactly 180 becomes -180 (540: (540 + 180) % 360 = 0,
        // then 0 - 180 = -180). OpenMap's LatLonPoint wraps only values outside [-180, 180], so it
        // keeps 180 as 180.
        if (lon >= -180.0 && lon < 180.0) {
            return lon;
        }
        double l = (lon + 180.0) % 360.0;
        if (l < 0) {
            l += 360.0;
        }
        return l - 180.0;
    }

    /** Double precision point; persistable with XMLEncoder through the latitude/longitude properties. */
    public static class Double extends LatLonPoint {

        private static final long serialVersionUID = 1L;

        private double lat;
        private double lon;

        public Double() {
        }

        public Double(double lat, double lon) {
            setLatitude(lat);
            setLongitude(lon);
        }

        public Double(LatLonPoint pt) {
            this(pt.getY(), pt.getX());
        }

        @Override
        public double getX() {
            return lon;
        }

        @Override
        public double getY() {
            return lat;
        }

        @Override
        public float getLatitude() {
            return (float) lat;
        }

        @Override
        public float getLongitude() {
            return (float) lon;
        }

        public void setLatitude(float lat) {
            setLatitude((double) lat);
        }

        public void setLongitude(float lon) {
            setLongitude((double) lon);
        }

        @Override
        public void setLatitude(double lat) {
            this.lat = normalizeLat(lat);
        }

        @Override
        public void setLongitude(double lon) {
            this.lon = wrapLon(lon);
        }
    }
}
