// Replacement for OpenMap's ProjectionListener, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

public interface ProjectionListener {

    void projectionChanged(ProjectionEvent e);
}
