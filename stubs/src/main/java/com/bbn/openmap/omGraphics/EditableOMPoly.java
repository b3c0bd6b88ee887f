// Replacement for OpenMap's EditableOMPoly, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.omGraphics.editable.PolyStateMachine;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Draws a new OMPoly (each click adds a vertex, the mouse drags a rubber-band vertex, a double
 * click finishes) or edits one (drag a vertex; add/delete a vertex after the state machine is
 * armed; a click away from the polygon finishes).
 */
public class EditableOMPoly extends EditableOMGraphic {

    private volatile OMPoly poly;
    private final PolyStateMachine stateMachine = new PolyStateMachine();
    /** Vertices in degrees {lat, lon}, without a closing copy of the first one. */
    private final List<double[]> vertices = new ArrayList<double[]>();
    private int dragIndex = -1;

    public EditableOMPoly(GraphicAttributes ga) {
        poly = new OMPoly();
        ga.setTo(poly);
        poly.setLineType(ga.getLineType());
    }

    public void setEnclosed(boolean value) {
        poly.setIsPolygon(value);
    }

    public PolyStateMachine getStateMachine() {
        return stateMachine;
    }

    @Override
    public OMGraphic getGraphic() {
        return poly;
    }

    @Override
    public void setGraphic(OMGraphic g) {
        poly = (OMPoly) g;
        creating = false;
        synchronized (vertices) {
            vertices.clear();
            double[] ll = poly.getLatLonArray();
            for (int i = 0; i + 1 < ll.length; i += 2) {
                vertices.add(new double[] { Math.toDegrees(ll[i]), Math.toDegrees(ll[i + 1]) });
            }
            int n = vertices.size();
            if (poly.isPolygon() && n > 1 && vertices.get(0)[0] == vertices.get(n - 1)[0]
                    && vertices.get(0)[1] == vertices.get(n - 1)[1]) {
                vertices.remove(n - 1);
            }
        }
    }

    /** Writes the vertices (plus an optional rubber-band point) into the polygon. */
    private void update(LatLonPoint extra) {
        synchronized (vertices) {
            int n = vertices.size() + (extra == null ? 0 : 1);
            double[] ll = new double[2 * n];
            for (int i = 0; i < vertices.size(); i++) {
                ll[2 * i] = vertices.get(i)[0];
                ll[2 * i + 1] = vertices.get(i)[1];
            }
            if (extra != null) {
                ll[2 * n - 2] = extra.getY();
                ll[2 * n - 1] = extra.getX();
            }
            poly.setLocation(ll, OMGraphic.DECIMAL_DEGREES);
        }
    }

    @Override
    protected List<Point2D> getGrips(Projection p) {
        List<Point2D> grips = new ArrayList<Point2D>();
        synchronized (vertices) {
            for (double[] v : vertices) {
                grips.add(OMGraphic.forward(p, v[0], v[1], false));
            }
        }
        return grips;
    }

    @Override
    public boolean handleMouse(MapMouseEvent e, Projection p) {
        LatLonPoint ll = e.getLatLon();
        if (ll == null || p == null) {
            return false;
        }
        synchronized (vertices) {
            return creating ? create(e, ll) : edit(e, ll, p);
        }
    }

    private boolean create(MapMouseEvent e, LatLonPoint ll) {
        if (e.getID() == MouseEvent.MOUSE_CLICKED) {
            if (e.getClickCount() >= 2) {
                update(null);
                return true;
            }
            vertices.add(new double[] { ll.getY(), ll.getX() });
            update(null);
        } else if (e.getID() == MouseEvent.MOUSE_MOVED && !vertices.isEmpty()) {
            update(ll);
        }
        return false;
    }

    private boolean edit(MapMouseEvent e, LatLonPoint ll, Projection p) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            dragIndex = stateMachine.getPending() == PolyStateMachine.NONE ? hitGrip(getGrips(p), e.getX(), e.getY()) : -1;
            break;
        case MouseEvent.MOUSE_DRAGGED:
            if (dragIndex >= 0) {
                vertices.set(dragIndex, new double[] { ll.getY(), ll.getX() });
                update(null);
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            dragIndex = -1;
            break;
        case MouseEvent.MOUSE_CLICKED:
            int pending = stateMachine.getPending();
            stateMachine.reset();
            if (pending == PolyStateMachine.ADD_NODE) {
                vertices.add(nearestEdge(getGrips(p), e.getX(), e.getY()) + 1, new double[] { ll.getY(), ll.getX() });
                update(null);
            } else if (pending == PolyStateMachine.DELETE_NODE) {
                int i = nearestGrip(getGrips(p), e.getX(), e.getY());
                if (i >= 0 && vertices.size() > 3) {
                    vertices.remove(i);
                    update(null);
                }
            } else {
                poly.generate(p);
                return poly.distance(e.getX(), e.getY()) > TOLERANCE;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /** Index i of the edge (i, i+1) nearest to (x, y); the closing edge counts for polygons. */
    private int nearestEdge(List<Point2D> g, double x, double y) {
        int n = g.size(), found = n - 1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            if (g.get(i) == null || g.get(j) == null || (j == 0 && !poly.isPolygon())) {
                continue;
            }
            double d = Line2D.ptSegDist(g.get(i).getX(), g.get(i).getY(), g.get(j).getX(), g.get(j).getY(), x, y);
            if (d < best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    private static int nearestGrip(List<Point2D> g, double x, double y) {
        int found = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < g.size(); i++) {
            if (g.get(i) != null && g.get(i).distance(x, y) < best) {
                best = g.get(i).distance(x, y);
                found = i;
            }
        }
        return found;
    }
}
