// Replacement for OpenMap's OMGraphicList, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.omGraphics;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bbn.openmap.proj.Projection;

/**
 * A graphic made of graphics. In the default traverse mode index 0 is on top: drawn last, found
 * first. Paint setters propagate to the children; iterators are snapshots.
 */
public class OMGraphicList extends OMGraphic implements Iterable<OMGraphic> {

    public static final int FIRST_ADDED_ON_TOP = 0;
    public static final int LAST_ADDED_ON_TOP = 1;

    private final List<OMGraphic> graphics = new CopyOnWriteArrayList<OMGraphic>();
    private volatile int traverseMode = FIRST_ADDED_ON_TOP;
    private volatile Projection lastProjection;

    public OMGraphicList() {
    }

    /**
     * The capacity is ignored in this stub; in OpenMap it only presizes the backing ArrayList, so
     * nothing visible changes.
     */
    public OMGraphicList(int initialCapacity) {
    }

    public void add(OMGraphic g) {
        graphics.add(g);
    }

    public void add(int index, OMGraphic g) {
        graphics.add(index, g);
    }

    public void addOMGraphic(OMGraphic g) {
        graphics.add(g);
    }

    public boolean remove(OMGraphic g) {
        return graphics.remove(g);
    }

    public boolean contains(OMGraphic g) {
        return graphics.contains(g);
    }

    public void clear() {
        graphics.clear();
    }

    public int size() {
        return graphics.size();
    }

    public OMGraphic getOMGraphicAt(int i) {
        return graphics.get(i);
    }

    @Override
    public Iterator<OMGraphic> iterator() {
        // Iterators here walk a snapshot of the copy-on-write list, so later adds and removes
        // don't show and Iterator.remove throws UnsupportedOperationException; OpenMap hands out
        // its ArrayList's own iterator instead.
        return graphics.iterator();
    }

    public void setTraverseMode(int mode) {
        traverseMode = mode;
    }

    public int getTraverseMode() {
        return traverseMode;
    }

    /** The children, top-most first. */
    private OMGraphic[] topFirst() {
        OMGraphic[] a = graphics.toArray(new OMGraphic[0]);
        if (traverseMode == LAST_ADDED_ON_TOP) {
            for (int i = 0, j = a.length - 1; i < j; i++, j--) {
                OMGraphic t = a[i];
                a[i] = a[j];
                a[j] = t;
            }
        }
        return a;
    }

    @Override
    public boolean generate(Projection p) {
        if (p == null) {
            return false;
        }
        for (OMGraphic g : graphics) {
            g.generate(p);
        }
        lastProjection = p;
        needToRegenerate = false;
        return true;
    }

    /** Generates the children that need it (all of them when forced or when p changed). */
    public void project(Projection p, boolean forceProject) {
        if (p == null) {
            return;
        }
        boolean all = forceProject || !p.equals(lastProjection);
        for (OMGraphic g : graphics) {
            if (all || g.getNeedToRegenerate()) {
                g.generate(p);
            }
        }
        lastProjection = p;
    }

    /** Renders the children bottom to top. */
    @Override
    public void render(Graphics g) {
        OMGraphic[] a = topFirst();
        for (int i = a.length - 1; i >= 0; i--) {
            a[i].render(g);
        }
    }

    @Override
    public float distance(double x, double y) {
        float best = Float.POSITIVE_INFINITY;
        for (OMGraphic g : graphics) {
            best = Math.min(best, g.distance(x, y));
        }
        return best;
    }

    /** The direct child nearest to (x, y) within limit pixels (top-most on ties), or null. */
    public OMGraphic findClosest(int x, int y, float limit) {
        OMGraphic found = null;
        float best = Float.POSITIVE_INFINITY;
        for (OMGraphic g : topFirst()) {
            float d = g.distance(x, y);
            if (d <= limit && d < best) {
                best = d;
                found = g;
            }
        }
        return found;
    }

    public OMGraphic findClosest(int x, int y) {
        return findClosest(x, y, Float.MAX_VALUE);
    }

    @Override
    public void setLinePaint(Paint paint) {
        super.setLinePaint(paint);
        for (OMGraphic g : graphics) {
            g.setLinePaint(paint);
        }
    }

    @Override
    public void setFillPaint(Paint paint) {
        super.setFillPaint(paint);
        for (OMGraphic g : graphics) {
            g.setFillPaint(paint);
        }
    }

    @Override
    public void setSelectPaint(Paint paint) {
        super.setSelectPaint(paint);
        for (OMGraphic g : graphics) {
            g.setSelectPaint(paint);
        }
    }

    @Override
    public void setTextureMask(TexturePaint texture) {
        super.setTextureMask(texture);
        for (OMGraphic g : graphics) {
            g.setTextureMask(texture);
        }
    }

    @Override
    public void setSelected(boolean sel) {
        super.setSelected(sel);
        for (OMGraphic g : graphics) {
            g.setSelected(sel);
        }
    }

    @Override
    public void setNeedToRegenerate(boolean value) {
        super.setNeedToRegenerate(value);
        for (OMGraphic g : graphics) {
            g.setNeedToRegenerate(value);
        }
    }
}
