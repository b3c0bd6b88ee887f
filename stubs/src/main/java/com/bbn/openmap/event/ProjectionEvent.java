// Replacement for OpenMap's ProjectionEvent, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.util.EventObject;

import com.bbn.openmap.proj.Projection;

/** Carries the map's current projection to its layers. */
public class ProjectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Projection projection;

    public ProjectionEvent(Object source, Projection projection) {
        super(source);
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }
}
