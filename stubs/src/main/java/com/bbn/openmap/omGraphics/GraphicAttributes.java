// Replacement for OpenMap's GraphicAttributes, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

/** Drawing attributes plus the render and line type of new graphics made with the drawing tool. */
public class GraphicAttributes extends DrawingAttributes {

    private int renderType = OMGraphic.RENDERTYPE_LATLON;
    private int lineType = OMGraphic.LINETYPE_STRAIGHT;
    private boolean enableLineTypeChoice = true;

    public GraphicAttributes() {
    }

    public void setRenderType(int type) {
        renderType = type;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int type) {
        lineType = type;
    }

    public void setEnableLineTypeChoice(boolean value) {
        enableLineTypeChoice = value;
    }
}
