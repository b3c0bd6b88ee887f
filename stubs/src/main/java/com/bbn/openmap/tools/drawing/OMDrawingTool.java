// Replacement for OpenMap's OMDrawingTool, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.tools.drawing;

import java.awt.Component;
import java.awt.event.MouseEvent;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MapBean;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.omGraphics.EditableOMCircle;
import com.bbn.openmap.omGraphics.EditableOMGraphic;
import com.bbn.openmap.omGraphics.EditableOMPoly;
import com.bbn.openmap.omGraphics.GraphicAttributes;
import com.bbn.openmap.omGraphics.OMAction;
import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMPoly;

/**
 * Lets the user draw or edit one graphic at a time for a requestor layer. While active, the map's
 * MouseDelegator is switched to the "Drawing" mouse mode, whose events go to the current
 * editable; when it is done the requestor gets drawingComplete with ADD (64) for a new graphic or
 * UPDATE (128) for an edited one, and the mouse mode returns to "Gestures".
 */
public class OMDrawingTool {

    public static final String MODE_ID = "Drawing";

    private final OMMouseMode mouseMode = new OMMouseMode(MODE_ID);
    private volatile EditableOMGraphic currentEditable;
    private volatile DrawingToolRequestor requestor;
    private volatile int behaviorMask;

    public OMDrawingTool() {
        mouseMode.addMapMouseListener(new DrawingListener());
    }

    public EditableOMGraphic getCurrentEditable() {
        return currentEditable;
    }

    public void setCurrentEditable(EditableOMGraphic e) {
        currentEditable = e;
    }

    public void setBehaviorMask(int mask) {
        behaviorMask = mask;
    }

    /** Starts drawing a new graphic; returns it (of the editable's type) at once. */
    public OMGraphic edit(EditableOMGraphic eomg, DrawingToolRequestor requestor) {
        EditableOMGraphic old = currentEditable;
        if (old != null && old != eomg) {
            old.getGraphic().setSelected(false);
        }
        currentEditable = eomg;
        this.requestor = requestor;
        setMouseMode(MODE_ID);
        return eomg.getGraphic();
    }

    /** Starts editing an existing OMPoly or OMCircle (the same instance) for the requestor. */
    public void select(OMGraphic g, DrawingToolRequestor requestor, MouseEvent e) {
        EditableOMGraphic eomg;
        if (g instanceof OMPoly) {
            eomg = new EditableOMPoly(new GraphicAttributes());
        } else if (g instanceof OMCircle) {
            eomg = new EditableOMCircle(new GraphicAttributes());
        } else {
            return;
        }
        eomg.setGraphic(g);
        g.setSelected(true);
        edit(eomg, requestor);
        repaint();
    }

    public void notifyListener(OMGraphic g, OMAction a) {
        DrawingToolRequestor r = requestor;
        if (r != null) {
            r.drawingComplete(g, a);
        }
    }

    /** Stops drawing, clears the current editable and returns the map to the "Gestures" mode. */
    public void deactivate() {
        EditableOMGraphic e = currentEditable;
        if (e != null) {
            e.getGraphic().setSelected(false);
        }
        currentEditable = null;
        setMouseMode(OMMouseMode.MODE_ID);
        repaint();
    }

    private void setMouseMode(String id) {
        DrawingToolRequestor r = requestor;
        Component parent = r instanceof Component ? ((Component) r).getParent() : null;
        MouseDelegator md = parent instanceof MapBean ? ((MapBean) parent).getMouseDelegator() : null;
        if (md != null) {
            md.addMouseMode(mouseMode);
            md.setActiveMouseModeWithID(id);
        }
    }

    private void repaint() {
        if (requestor instanceof Component) {
            ((Component) requestor).repaint();
        }
    }

    /** Listener of the "Drawing" mode: feeds events to the current editable, finishes when it is done. */
    private class DrawingListener implements MapMouseListener {

        private boolean handle(MouseEvent e) {
            EditableOMGraphic eomg = currentEditable;
            DrawingToolRequestor r = requestor;
            if (eomg == null || !(e instanceof MapMouseEvent) || !(r instanceof Layer)) {
                return false;
            }
            boolean done = eomg.handleMouse((MapMouseEvent) e, ((Layer) r).getProjection());
            if (done) {
                int mask = eomg.isCreating() ? OMAction.ADD_GRAPHIC_MASK : OMAction.UPDATE_GRAPHIC_MASK;
                deactivate();
                notifyListener(eomg.getGraphic(), new OMAction(mask));
            }
            repaint();
            return true;
        }

        @Override
        public String[] getMouseModeServiceList() {
            return new String[] { MODE_ID };
        }

        @Override
        public boolean mousePressed(MouseEvent e) {
            return handle(e);
        }

        @Override
        public boolean mouseReleased(MouseEvent e) {
            return handle(e);
        }

        @Override
        public boolean mouseClicked(MouseEvent e) {
            return handle(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public boolean mouseDragged(MouseEvent e) {
            return handle(e);
        }

        @Override
        public boolean mouseMoved(MouseEvent e) {
            return handle(e);
        }

        @Override
        public void mouseMoved() {
        }
    }
}
