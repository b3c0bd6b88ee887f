// Replacement for OpenMap's MapMouseMode, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/** A mouse mode receives the map's AWT mouse events and hands them to its MapMouseListeners. */
public interface MapMouseMode extends MouseListener, MouseMotionListener {

    String getID();

    void addMapMouseListener(MapMouseListener l);

    void removeMapMouseListener(MapMouseListener l);
}
