// Replacement for OpenMap's PolyStateMachine, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics.editable;

/**
 * Edit state of an EditableOMPoly: setAddNode()/setDeleteNode() arm the next click on the polygon
 * to insert a vertex on the nearest edge / delete the nearest vertex.
 */
public class PolyStateMachine {

    public static final int NONE = 0;
    public static final int ADD_NODE = 1;
    public static final int DELETE_NODE = 2;

    private volatile int pending = NONE;

    public void setAddNode() {
        pending = ADD_NODE;
    }

    public void setDeleteNode() {
        pending = DELETE_NODE;
    }

    public int getPending() {
        return pending;
    }

    public void reset() {
        pending = NONE;
    }
}
