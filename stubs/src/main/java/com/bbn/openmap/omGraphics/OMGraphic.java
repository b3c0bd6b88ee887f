// Replacement for OpenMap's OMGraphic, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import com.bbn.openmap.proj.Projection;

/**
 * A map graphic: generate(Projection) computes its screen shape, render(Graphics) draws the last
 * generated shape.
 */
public abstract class OMGraphic {

    public static final int RENDERTYPE_UNKNOWN = 0;
    public static final int RENDERTYPE_LATLON = 1;
    public static final int RENDERTYPE_XY = 2;
    public static final int RENDERTYPE_OFFSET = 3;

    public static final int LINETYPE_UNKNOWN = 0;
    public static final int LINETYPE_STRAIGHT = 1;
    public static final int LINETYPE_RHUMB = 2;
    public static final int LINETYPE_GREATCIRCLE = 3;

    public static final int DECIMAL_DEGREES = 0;
    public static final int RADIANS = 1;

    public static final String APP_OBJECT = "APP_OBJECT_KEY";

    private final Map<Object, Object> attributes = new HashMap<Object, Object>();
    protected volatile Paint linePaint = Color.black;
    protected volatile Paint fillPaint = OMColor.clear;
    protected volatile Paint selectPaint = Color.black;
    protected volatile TexturePaint textureMask;
    protected volatile Stroke stroke = new BasicStroke(1f);
    protected volatile boolean selected;
    protected volatile boolean needToRegenerate = true;
    /** Screen shape of the last generate, null when nothing is visible. */
    protected volatile Shape shape;

    public Object getAttribute(Object key) {
        synchronized (attributes) {
            return attributes.get(key);
        }
    }

    public void putAttribute(Object key, Object value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(Paint paint) {
        linePaint = paint;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    public Paint getSelectPaint() {
        return selectPaint;
    }

    public void setSelectPaint(Paint paint) {
        selectPaint = paint;
    }

    public void setTextureMask(TexturePaint texture) {
        textureMask = texture;
    }

    public void setStroke(Stroke s) {
        stroke = s;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    public void setNeedToRegenerate(boolean value) {
        needToRegenerate = value;
    }

    public boolean getNeedToRegenerate() {
        return needToRegenerate;
    }

    /** True for graphics whose inside counts (filled, distance 0 inside). */
    public boolean isClosed() {
        return false;
    }

    /** Computes the screen shape; false (and nothing drawn) when p is null or the graphic is not visible. */
    public abstract boolean generate(Projection p);

    /** Draws the last generated shape: fill, texture mask over the fill, then the outline. */
    public void render(Graphics g) {
        Shape s = shape;
        if (s == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        if (isClosed()) {
            Paint fill = fillPaint;
            if (fill != null && !(fill instanceof Color && ((Color) fill).getAlpha() == 0)) {
                g2.setPaint(fill);
                g2.fill(s);
            }
            if (textureMask != null) {
                g2.setPaint(textureMask);
                g2.fill(s);
            }
        }
        Paint line = selected ? selectPaint : linePaint;
        if (line != null) {
            g2.setPaint(line);
            g2.setStroke(stroke);
            g2.draw(s);
        }
    }

    /** Pixel distance from (x, y) to the graphic: 0 inside a closed shape, infinity when not generated. */
    public float distance(double x, double y) {
        Shape s = shape;
        if (s == null) {
            return Float.POSITIVE_INFINITY;
        }
        if (isClosed() && s.contains(x, y)) {
            return 0f;
        }
        return (float) outlineDistance(s, x, y);
    }

    /** Distance from (x, y) to the outline segments of s. */
    static double outlineDistance(Shape s, double x, double y) {
        double best = Double.POSITIVE_INFINITY;
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = s.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                best = Math.min(best, Point2D.distance(x, y, c[0], c[1]));
            } else {
                double nx = type == PathIterator.SEG_CLOSE ? startX : c[0];
                double ny = type == PathIterator.SEG_CLOSE ? startY : c[1];
                best = Math.min(best, java.awt.geom.Line2D.ptSegDist(lastX, lastY, nx, ny, x, y));
                lastX = nx;
                lastY = ny;
            }
        }
        return best;
    }

    /**
     * Screen point of (lat, lon) in decimal degrees. Points behind the horizon are returned clamped
     * to the horizon when clamp is true, else null.
     */
    static Point2D forward(Projection p, double lat, double lon, boolean clamp) {
        boolean visible = p.isPlotable(lat, lon);
        if (!visible && !clamp) {
            return null;
        }
        Point2D pt = p.forward(lat, lon);
        if (visible) {
            return pt;
        }
        // A hidden point lies mirrored on the disc; push it out to the horizon in that direction.
        double cx = p.getWidth() / 2.0, cy = p.getHeight() / 2.0;
        double dx = pt.getX() - cx, dy = pt.getY() - cy, d = Math.hypot(dx, dy);
        double r = p.getPlanetPixelRadius();
        if (d == 0) {
            return new Point2D.Double(cx + r, cy);
        }
        return new Point2D.Double(cx + dx * r / d, cy + dy * r / d);
    }
}
