// Replacement for OpenMap's OMMouseMode, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * The "Gestures" mouse mode: wraps the map's mouse events in MapMouseEvents and offers them to the
 * registered listeners in order (top layer first) until one consumes the event. Other modes can
 * be made with another ID.
 */
public class OMMouseMode implements MapMouseMode {

    public static final String MODE_ID = "Gestures";

    private final String id;
    private final List<MapMouseListener> listeners = new CopyOnWriteArrayList<MapMouseListener>();

    public OMMouseMode() {
        this(MODE_ID);
    }

    public OMMouseMode(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void addMapMouseListener(MapMouseListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeMapMouseListener(MapMouseListener l) {
        listeners.remove(l);
    }

    protected MapMouseEvent toMapMouseEvent(MouseEvent e) {
        LatLonPoint ll = null;
        Component c = e.getComponent();
        if (c instanceof MapBean) {
            Projection p = ((MapBean) c).getProjection();
            if (p != null) {
                ll = (LatLonPoint) p.inverse(e.getX(), e.getY());
            }
        }
        return new MapMouseEvent(this, e, ll);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            if (l.mousePressed(me)) {
                return;
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            if (l.mouseReleased(me)) {
                return;
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            if (l.mouseClicked(me)) {
                return;
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag that no listener consumes does nothing more here, unlike OpenMap's OMMouseMode,
        // which pans the map on such a drag.
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            if (l.mouseDragged(me)) {
                return;
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        boolean consumed = false;
        for (MapMouseListener l : listeners) {
            if (consumed) {
                l.mouseMoved();
            } else {
                consumed = l.mouseMoved(me);
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            l.mouseEntered(me);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        MapMouseEvent me = toMapMouseEvent(e);
        for (MapMouseListener l : listeners) {
            l.mouseExited(me);
        }
    }
}
