// Replacement for OpenMap's EsriPolygonList, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * The rings of a multi-part shape record. Polygon rings are drawn as one shape filled by the
 * even-odd rule, so holes stay open.
 */
public class EsriPolygonList extends OMGraphicList {

    private volatile boolean polygon;

    public EsriPolygonList() {
    }

    @Override
    public boolean generate(Projection p) {
        if (!super.generate(p)) {
            return false;
        }
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        boolean any = false, closed = true;
        for (OMGraphic g : this) {
            Shape s = g instanceof EsriPolygon ? ((EsriPolygon) g).getScreenShape() : null;
            closed &= g instanceof EsriPolygon && ((EsriPolygon) g).isPolygon();
            if (s != null) {
                path.append(s, false);
                any = true;
            }
        }
        polygon = closed;
        shape = any ? path : null;
        return any;
    }

    @Override
    public void render(Graphics g) {
        Shape s = shape;
        if (s == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Paint fill = getFillPaint();
        if (polygon && fill != null && !(fill instanceof Color && ((Color) fill).getAlpha() == 0)) {
            g2.setPaint(fill);
            g2.fill(s);
        }
        if (polygon && textureMask != null) {
            g2.setPaint(textureMask);
            g2.fill(s);
        }
        Paint line = selected ? getSelectPaint() : getLinePaint();
        if (line != null) {
            g2.setPaint(line);
            g2.setStroke(stroke);
            g2.draw(s);
        }
    }

    /** 0 inside the filled area (not in a hole), else the pixel distance to the nearest edge. */
    @Override
    public float distance(double x, double y) {
        Shape s = shape;
        if (s == null) {
            return Float.POSITIVE_INFINITY;
        }
        if (polygon && s.contains(x, y)) {
            return 0f;
        }
        double best = Double.POSITIVE_INFINITY;
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
            } else {
                double nx = type == PathIterator.SEG_CLOSE ? startX : c[0];
                double ny = type == PathIterator.SEG_CLOSE ? startY : c[1];
                best = Math.min(best, Line2D.ptSegDist(lastX, lastY, nx, ny, x, y));
                lastX = nx;
                lastY = ny;
            }
        }
        return (float) best;
    }
}
