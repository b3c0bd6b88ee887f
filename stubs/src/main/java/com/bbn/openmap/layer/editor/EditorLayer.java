// Replacement for OpenMap's EditorLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.editor;

import java.awt.Graphics;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.EditableOMGraphic;
import com.bbn.openmap.omGraphics.OMAction;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.tools.drawing.DrawingToolRequestor;
import com.bbn.openmap.tools.drawing.OMDrawingTool;

/**
 * A graphics layer whose graphics the user draws and edits with its OMDrawingTool: a selected
 * graphic is handed to the tool for editing, finished drawings come back in drawingComplete.
 */
public class EditorLayer extends OMGraphicHandlerLayer implements DrawingToolRequestor {

    private static final long serialVersionUID = 1L;

    private final OMDrawingTool drawingTool = new OMDrawingTool();

    public EditorLayer() {
    }

    public OMDrawingTool getDrawingTool() {
        return drawingTool;
    }

    /** ADD puts a new graphic into the list, DELETE takes it out. */
    @Override
    public void drawingComplete(OMGraphic omg, OMAction action) {
        OMGraphicList list = getList();
        if (list != null && omg != null) {
            if (action.isMask(OMAction.DELETE_GRAPHIC_MASK)) {
                list.remove(omg);
            } else if ((action.getValue() == 0 || action.isMask(OMAction.ADD_GRAPHIC_MASK)) && !list.contains(omg)) {
                list.add(omg);
                omg.generate(getProjection());
            }
        }
        repaint();
    }

    /** Starts editing the first graphic of the list with the drawing tool. */
    @Override
    public void select(OMGraphicList omgl) {
        if (omgl != null && omgl.size() > 0) {
            drawingTool.select(omgl.getOMGraphicAt(0), this, getMouseEventInterpreter().getCurrentMouseEvent());
        }
    }

    /** The list, then the graphic being drawn or edited with its grips. */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        EditableOMGraphic eomg = drawingTool.getCurrentEditable();
        if (eomg != null) {
            eomg.render(g, getProjection());
        }
    }
}
