// Replacement for OpenMap's MapMouseEvent, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

import com.bbn.openmap.proj.coords.LatLonPoint;

/** A mouse event on the map, with the lat/lon of its point. */
public class MapMouseEvent extends MouseEvent {

    private static final long serialVersionUID = 1L;

    private final transient MapMouseMode mapMouseMode;
    private final LatLonPoint latLon;

    public MapMouseEvent(MapMouseMode mode, MouseEvent e, LatLonPoint latLon) {
        super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.mapMouseMode = mode;
        this.latLon = latLon;
    }

    /** The lat/lon under the mouse; null when the map has no projection. */
    public LatLonPoint getLatLon() {
        return latLon;
    }

    public MapMouseMode getMapMouseMode() {
        return mapMouseMode;
    }
}
