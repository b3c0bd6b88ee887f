// Replacement for OpenMap's OrthographicLoader, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

public class OrthographicLoader extends ProjectionLoader {

    public OrthographicLoader() {
    }

    @Override
    public Projection create(Point2D center, float scale, int width, int height) {
        return new Orthographic(center, scale, width, height);
    }
}
