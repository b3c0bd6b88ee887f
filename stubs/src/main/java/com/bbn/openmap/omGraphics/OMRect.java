// Replacement for OpenMap's OMRect, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.bbn.openmap.proj.Projection;

/** A rectangle given in pixel offsets from a lat/lon anchor; keeps its size at every zoom. */
public class OMRect extends OMGraphic {

    private final double lat;
    private final double lon;
    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;

    public OMRect(double lat, double lon, int x1, int y1, int x2, int y2) {
        this.lat = lat;
        this.lon = lon;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean generate(Projection p) {
        Point2D pt = p == null ? null : forward(p, lat, lon, false);
        if (pt == null) {
            shape = null;
            return false;
        }
        double ax = pt.getX() + Math.min(x1, x2), ay = pt.getY() + Math.min(y1, y2);
        shape = new Rectangle2D.Double(ax, ay, Math.abs(x2 - x1), Math.abs(y2 - y1));
        needToRegenerate = false;
        return true;
    }
}
