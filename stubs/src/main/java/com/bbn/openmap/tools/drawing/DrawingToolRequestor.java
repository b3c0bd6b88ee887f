// Replacement for OpenMap's DrawingToolRequestor, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.tools.drawing;

import com.bbn.openmap.omGraphics.OMAction;
import com.bbn.openmap.omGraphics.OMGraphic;

/** Told by the OMDrawingTool when a graphic has been drawn, edited or deleted. */
public interface DrawingToolRequestor {

    void drawingComplete(OMGraphic omg, OMAction action);
}
