// Replacement for OpenMap's MouseDelegator, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.MapMouseMode;

/**
 * Sends the MapBean's mouse events to the active mouse mode, and registers the MapMouseListeners
 * of the layers on the map with the modes they ask for (top layer first).
 */
public class MouseDelegator implements MapHandlerChild, MouseListener, MouseMotionListener, ContainerListener {

    private final List<MapMouseMode> modes = new CopyOnWriteArrayList<MapMouseMode>();
    /** Layer listeners this delegator registered with each mode. */
    private final Map<MapMouseMode, List<MapMouseListener>> registered = new HashMap<MapMouseMode, List<MapMouseListener>>();
    private volatile MapMouseMode activeMode;
    private volatile String requestedID;
    private volatile MapBean map;

    public MouseDelegator() {
    }

    /** Activates the mode with this ID, now or as soon as such a mode is added. */
    public void setActiveMouseModeWithID(String id) {
        requestedID = id;
        for (MapMouseMode m : modes) {
            if (m.getID().equals(id)) {
                // Unlike OpenMap's MouseDelegator, which tells its property change listeners when
                // the active mode changes, this stub only stores the new mode, so nothing else
                // learns of the switch.
                activeMode = m;
                return;
            }
        }
    }

    public MapMouseMode getActiveMouseMode() {
        return activeMode;
    }

    public String getActiveMouseModeID() {
        MapMouseMode m = activeMode;
        return m == null ? null : m.getID();
    }

    public void addMouseMode(MapMouseMode mode) {
        if (mode == null || modes.contains(mode)) {
            return;
        }
        modes.add(mode);
        if (activeMode == null || mode.getID().equals(requestedID)) {
            activeMode = mode;
        }
        updateListeners();
    }

    @Override
    public void findAndInit(Object obj) {
        if (obj instanceof MapMouseMode) {
            addMouseMode((MapMouseMode) obj);
        }
        if (obj instanceof MapBean && map == null) {
            MapBean mb = (MapBean) obj;
            map = mb;
            mb.setMouseDelegator(this);
            mb.addMouseListener(this);
            mb.addMouseMotionListener(this);
            mb.addContainerListener(this);
            updateListeners();
        }
    }

    /** Registers the listeners of the layers on the map, in layer order, with the modes they name. */
    private synchronized void updateListeners() {
        MapBean mb = map;
        if (mb == null) {
            return;
        }
        Component[] children = mb.getComponents();
        for (MapMouseMode mode : modes) {
            List<MapMouseListener> old = registered.get(mode);
            if (old != null) {
                for (MapMouseListener l : old) {
                    mode.removeMapMouseListener(l);
                }
            }
            List<MapMouseListener> now = new ArrayList<MapMouseListener>();
            for (Component c : children) {
                if (!(c instanceof Layer)) {
                    continue;
                }
                MapMouseListener l = ((Layer) c).getMapMouseListener();
                String[] ids = l == null ? null : l.getMouseModeServiceList();
                if (ids != null && Arrays.asList(ids).contains(mode.getID()) && !now.contains(l)) {
                    now.add(l);
                    mode.addMapMouseListener(l);
                }
            }
            registered.put(mode, now);
        }
    }

    @Override
    public void componentAdded(ContainerEvent e) {
        updateListeners();
    }

    @Override
    public void componentRemoved(ContainerEvent e) {
        updateListeners();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseClicked(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseReleased(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseEntered(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseExited(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseDragged(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        MapMouseMode m = activeMode;
        if (m != null) {
            m.mouseMoved(e);
        }
    }
}
