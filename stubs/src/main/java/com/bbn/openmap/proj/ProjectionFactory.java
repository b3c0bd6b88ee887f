// Replacement for OpenMap's ProjectionFactory, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

public class ProjectionFactory {

    public ProjectionFactory() {
    }

    public Projection makeProjection(ProjectionLoader loader, Point2D center, float scale, int width, int height) {
        return loader.create(center, scale, width, height);
    }
}
