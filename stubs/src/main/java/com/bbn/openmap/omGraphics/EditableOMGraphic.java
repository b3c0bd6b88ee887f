// Replacement for OpenMap's EditableOMGraphic, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.List;

import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.proj.Projection;

/**
 * A graphic being drawn (creating) or edited with the mouse through the OMDrawingTool. It wraps the
 * very graphic instance it edits.
 */
public abstract class EditableOMGraphic {

    /** Pixel distance within which a grip or the graphic counts as hit. */
    protected static final double TOLERANCE = 5;

    protected volatile boolean creating = true;

    public abstract OMGraphic getGraphic();

    /** Edits an existing graphic (no longer creating). */
    public abstract void setGraphic(OMGraphic g);

    public boolean isCreating() {
        return creating;
    }

    /**
     * Handles one map mouse event (pressed, released, clicked, dragged or moved) with the map's
     * projection; returns true when the drawing or edit is finished.
     */
    public abstract boolean handleMouse(MapMouseEvent e, Projection p);

    /** Screen positions of the grips (vertices, centre), null entries for hidden ones. */
    protected abstract List<Point2D> getGrips(Projection p);

    /** Draws the graphic while it is being created (edited ones are drawn by their list) and the grips. */
    public void render(Graphics g, Projection p) {
        OMGraphic omg = getGraphic();
        if (p == null || omg == null) {
            return;
        }
        omg.generate(p);
        if (creating) {
            omg.render(g);
        }
        for (Point2D pt : getGrips(p)) {
            if (pt != null) {
                int x = (int) Math.round(pt.getX()) - 3, y = (int) Math.round(pt.getY()) - 3;
                g.setColor(Color.white);
                g.fillRect(x, y, 6, 6);
                g.setColor(Color.black);
                g.drawRect(x, y, 6, 6);
            }
        }
    }

    /** Index of the grip nearest to (x, y) within TOLERANCE, or -1. */
    protected static int hitGrip(List<Point2D> grips, double x, double y) {
        int found = -1;
        double best = TOLERANCE;
        for (int i = 0; i < grips.size(); i++) {
            Point2D pt = grips.get(i);
            if (pt != null && pt.distance(x, y) <= best) {
                best = pt.distance(x, y);
                found = i;
            }
        }
        return found;
    }
}
