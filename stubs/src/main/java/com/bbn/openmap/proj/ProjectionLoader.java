// Replacement for OpenMap's ProjectionLoader, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

/** Creates projections of one type. */
public abstract class ProjectionLoader {

    /** center: x = longitude, y = latitude (degrees); scale: map scale 1:scale. */
    public abstract Projection create(Point2D center, float scale, int width, int height);
}
