// Replacement for OpenMap's OMPoly, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import com.bbn.openmap.proj.Projection;

/**
 * A lat/lon polyline or polygon. Vertices are kept in radians as {lat0, lon0, lat1, lon1, ...}.
 * Great-circle edges are drawn through points at most one degree apart.
 */
public class OMPoly extends OMGraphic {

    private volatile double[] rawllpts = new double[0];
    private volatile int lineType = LINETYPE_STRAIGHT;
    private volatile boolean isPolygon;

    public OMPoly() {
    }

    /**
     * @param llPoints {lat0, lon0, lat1, lon1, ...}
     * @param units DECIMAL_DEGREES (0) or RADIANS (1)
     * @param lineType LINETYPE_STRAIGHT, LINETYPE_RHUMB or LINETYPE_GREATCIRCLE
     */
    public OMPoly(double[] llPoints, int units, int lineType) {
        this.lineType = lineType;
        rawllpts = toRadians(llPoints, units);
    }

    private static double[] toRadians(double[] llPoints, int units) {
        // The constructor and setLocation convert a copy here, so the caller's array keeps its
        // degrees; OpenMap converts a degree array to radians in place and stores that same array.
        double[] ll = llPoints.clone();
        if (units != RADIANS) {
            for (int i = 0; i < ll.length; i++) {
                ll[i] = Math.toRadians(ll[i]);
            }
        }
        return ll;
    }

    public void setLocation(double[] llPoints, int units) {
        rawllpts = toRadians(llPoints, units);
        needToRegenerate = true;
    }

    /** The vertices in radians, {lat0, lon0, ...}, exactly as stored. */
    public double[] getLatLonArray() {
        return rawllpts;
    }

    public void setIsPolygon(boolean value) {
        isPolygon = value;
    }

    public boolean isPolygon() {
        return isPolygon;
    }

    @Override
    public boolean isClosed() {
        return isPolygon;
    }

    public void setLineType(int type) {
        lineType = type;
    }

    public int getLineType() {
        return lineType;
    }

    @Override
    public boolean generate(Projection p) {
        if (p == null) {
            return false;
        }
        double[] ll = densify(rawllpts, isPolygon);
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        boolean anyVisible = false, penDown = false;
        for (int i = 0; i + 1 < ll.length; i += 2) {
            double lat = Math.toDegrees(ll[i]), lon = Math.toDegrees(ll[i + 1]);
            Point2D pt = forward(p, lat, lon, false);
            if (pt != null) {
                anyVisible = true;
            } else if (isPolygon) {
                pt = forward(p, lat, lon, true);
            }
            if (pt == null) {
                penDown = false;
            } else if (penDown) {
                path.lineTo(pt.getX(), pt.getY());
            } else {
                path.moveTo(pt.getX(), pt.getY());
                penDown = true;
            }
        }
        if (isPolygon && anyVisible) {
            path.closePath();
        }
        shape = anyVisible ? path : null;
        needToRegenerate = false;
        return anyVisible;
    }

    /** Adds points along long great-circle edges (closing edge too for polygons). */
    private double[] densify(double[] ll, boolean closed) {
        // Only great-circle edges get extra points in this stub, so LINETYPE_RHUMB edges come out
        // as straight screen segments, like LINETYPE_STRAIGHT; OpenMap projects rhumb edges as
        // rhumb lines.
        if (lineType != LINETYPE_GREATCIRCLE || ll.length < 4) {
            return ll;
        }
        int n = ll.length / 2;
        double step = Math.toRadians(1);
        double[] out = new double[64];
        int k = 0;
        for (int i = 0; i < n; i++) {
            double la1 = ll[2 * i], lo1 = ll[2 * i + 1];
            int j = i + 1;
            if (j == n) {
                if (!closed) {
                    out = grow(out, k + 2);
                    out[k++] = la1;
                    out[k++] = lo1;
                    break;
                }
                j = 0;
            }
            double la2 = ll[2 * j], lo2 = ll[2 * j + 1];
            double d = arc(la1, lo1, la2, lo2);
            int parts = Math.max(1, (int) Math.ceil(d / step));
            out = grow(out, k + 2 * parts);
            for (int s = 0; s < parts; s++) {
                double[] q = interpolate(la1, lo1, la2, lo2, d, (double) s / parts);
                out[k++] = q[0];
                out[k++] = q[1];
            }
        }
        return java.util.Arrays.copyOf(out, k);
    }

    private static double[] grow(double[] a, int need) {
        return need <= a.length ? a : java.util.Arrays.copyOf(a, Math.max(need, a.length * 2));
    }

    /** Great-circle angle between two points, radians. */
    static double arc(double la1, double lo1, double la2, double lo2) {
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(lo2 - lo1);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** Point at fraction f of the great-circle arc d from point 1 to point 2, radians. */
    private static double[] interpolate(double la1, double lo1, double la2, double lo2, double d, double f) {
        if (d < 1e-12 || f == 0) {
            return new double[] { la1, lo1 };
        }
        double a = Math.sin((1 - f) * d) / Math.sin(d), b = Math.sin(f * d) / Math.sin(d);
        double x = a * Math.cos(la1) * Math.cos(lo1) + b * Math.cos(la2) * Math.cos(lo2);
        double y = a * Math.cos(la1) * Math.sin(lo1) + b * Math.cos(la2) * Math.sin(lo2);
        double z = a * Math.sin(la1) + b * Math.sin(la2);
        return new double[] { Math.atan2(z, Math.hypot(x, y)), Math.atan2(y, x) };
    }
}
