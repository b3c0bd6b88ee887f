// Replacement for OpenMap's OMGraphicHandlerLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer;

import java.awt.Graphics;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseInterpreter;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.StandardMapMouseInterpreter;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

/**
 * A layer that draws an OMGraphicList. prepare() builds/generates the list for the current
 * projection; doPrepare() runs it synchronously and repaints. Clicks on selectable graphics are
 * reported to select(...) by the layer's mouse interpreter.
 */
public class OMGraphicHandlerLayer extends Layer {

    private static final long serialVersionUID = 1L;

    private volatile OMGraphicList list = new OMGraphicList();
    private final StandardMapMouseInterpreter interpreter = new StandardMapMouseInterpreter(this);

    public OMGraphicHandlerLayer() {
    }

    public OMGraphicList getList() {
        return list;
    }

    public void setList(OMGraphicList l) {
        list = l;
    }

    /** Generates the current list with the current projection and returns it. */
    public OMGraphicList prepare() {
        OMGraphicList l = getList();
        if (l != null) {
            l.generate(getProjection());
        }
        return l;
    }

    /** prepare() on the caller's thread, then repaint. */
    public void doPrepare() {
        setList(prepare());
        repaint();
    }

    @Override
    public void projectionChanged(ProjectionEvent e) {
        if (setProjection(e) != null) {
            doPrepare();
        }
    }

    @Override
    public void paint(Graphics g) {
        OMGraphicList l = getList();
        if (l != null) {
            l.render(g);
        }
    }

    public boolean isSelectable(OMGraphic omg) {
        return false;
    }

    public boolean isHighlightable(OMGraphic omg) {
        return false;
    }

    /** Called with the clicked graphic when it is selectable; does nothing by default. */
    public void select(OMGraphicList list) {
    }

    public MapMouseInterpreter getMouseEventInterpreter() {
        return interpreter;
    }

    @Override
    public MapMouseListener getMapMouseListener() {
        return getMouseEventInterpreter();
    }
}
