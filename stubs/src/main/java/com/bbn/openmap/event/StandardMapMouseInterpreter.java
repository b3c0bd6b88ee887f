// Replacement for OpenMap's StandardMapMouseInterpreter, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

/**
 * Default interpreter of an OMGraphicHandlerLayer ("Gestures" mode): a click on or near (4 px) a
 * selectable graphic of the layer's list selects it with layer.select(list of that graphic).
 */
public class StandardMapMouseInterpreter implements MapMouseInterpreter {

    private static final float CLICK_TOLERANCE = 4f;

    private final OMGraphicHandlerLayer layer;
    private volatile MouseEvent currentMouseEvent;

    public StandardMapMouseInterpreter(OMGraphicHandlerLayer layer) {
        this.layer = layer;
    }

    @Override
    public MouseEvent getCurrentMouseEvent() {
        return currentMouseEvent;
    }

    @Override
    public String[] getMouseModeServiceList() {
        return new String[] { OMMouseMode.MODE_ID };
    }

    @Override
    public boolean mouseClicked(MouseEvent e) {
        currentMouseEvent = e;
        OMGraphicList list = layer.getList();
        if (list == null) {
            return false;
        }
        OMGraphic g = list.findClosest(e.getX(), e.getY(), CLICK_TOLERANCE);
        if (g == null || !layer.isSelectable(g)) {
            return false;
        }
        OMGraphicList selected = new OMGraphicList();
        selected.add(g);
        layer.select(selected);
        return true;
    }

    @Override
    public boolean mousePressed(MouseEvent e) {
        currentMouseEvent = e;
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent e) {
        currentMouseEvent = e;
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public boolean mouseDragged(MouseEvent e) {
        currentMouseEvent = e;
        return false;
    }

    /**
     * Moving the pointer never highlights a graphic or shows a tooltip in this stub, unlike
     * OpenMap's interpreter, which highlights highlightable graphics under the pointer.
     */
    @Override
    public boolean mouseMoved(MouseEvent e) {
        return false;
    }

    @Override
    public void mouseMoved() {
    }
}
