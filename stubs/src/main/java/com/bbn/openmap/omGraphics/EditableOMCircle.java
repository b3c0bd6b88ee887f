// Replacement for OpenMap's EditableOMCircle, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Draws a new OMCircle (press = centre, drag = radius, release finishes) or edits one (drag the
 * centre grip to move it, drag the rim to resize it; a click away from the circle finishes).
 */
public class EditableOMCircle extends EditableOMGraphic {

    private static final int NONE = 0, CENTER = 1, RIM = 2;

    private volatile OMCircle circle;
    private int dragging = NONE;

    public EditableOMCircle(GraphicAttributes ga) {
        circle = new OMCircle(0, 0, 0);
        ga.setTo(circle);
    }

    @Override
    public OMGraphic getGraphic() {
        return circle;
    }

    @Override
    public void setGraphic(OMGraphic g) {
        circle = (OMCircle) g;
        creating = false;
    }

    /** Nothing to draw before the centre of a new circle is pressed. */
    @Override
    public void render(java.awt.Graphics g, Projection p) {
        if (!creating || dragging != NONE) {
            super.render(g, p);
        }
    }

    @Override
    protected List<Point2D> getGrips(Projection p) {
        if (creating && dragging == NONE) {
            return Collections.emptyList();
        }
        LatLonPoint c = circle.getCenter();
        return Collections.singletonList(OMGraphic.forward(p, c.getY(), c.getX(), false));
    }

    /** Great-circle distance from the centre to ll, degrees. */
    private double radiusTo(LatLonPoint ll) {
        LatLonPoint c = circle.getCenter();
        return Math.toDegrees(OMPoly.arc(Math.toRadians(c.getY()), Math.toRadians(c.getX()),
                Math.toRadians(ll.getY()), Math.toRadians(ll.getX())));
    }

    @Override
    public synchronized boolean handleMouse(MapMouseEvent e, Projection p) {
        LatLonPoint ll = e.getLatLon();
        if (ll == null || p == null) {
            return false;
        }
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            if (creating) {
                circle.setCenter(ll.getY(), ll.getX());
                circle.setRadius(0);
                dragging = RIM;
            } else if (hitGrip(getGrips(p), e.getX(), e.getY()) >= 0) {
                dragging = CENTER;
            } else {
                circle.generate(p);
                java.awt.Shape s = circle.shape;
                dragging = s != null && OMGraphic.outlineDistance(s, e.getX(), e.getY()) <= TOLERANCE ? RIM : NONE;
            }
            break;
        case MouseEvent.MOUSE_DRAGGED:
            if (dragging == CENTER) {
                circle.setCenter(ll.getY(), ll.getX());
            } else if (dragging == RIM) {
                circle.setRadius(radiusTo(ll));
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            boolean done = creating && dragging == RIM;
            dragging = NONE;
            return done;
        case MouseEvent.MOUSE_CLICKED:
            if (!creating) {
                circle.generate(p);
                return circle.distance(e.getX(), e.getY()) > TOLERANCE;
            }
            break;
        default:
            break;
        }
        return false;
    }
}
