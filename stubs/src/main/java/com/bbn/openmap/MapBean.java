// Replacement for OpenMap's MapBean, written from this project's callers; not OpenMap's code.
package com.bbn.openmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.ZoomEvent;
import com.bbn.openmap.event.ZoomListener;
import com.bbn.openmap.proj.Orthographic;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * The map: paints a background and the globe, and shows the layers that are on the map as child
 * components covering it (index 0 = top). Every change of the projection, including resizing, is
 * sent to the layers.
 */
public class MapBean extends JComponent implements ZoomListener {

    private static final long serialVersionUID = 1L;

    private static final Color BACKGROUND = new Color(0xE8, 0xE8, 0xE8);
    private static final Color SEA = new Color(0xC8, 0xDC, 0xF0);

    private final Object lock = new Object();
    private volatile Projection projection;
    private volatile Layer[] layers = new Layer[0];
    private volatile MouseDelegator mouseDelegator;

    public MapBean() {
        super.setLayout(null);
        super.setOpaque(true);
        super.setBackground(BACKGROUND);
    }

    public static String getCopyrightMessage() {
        return "Map display\n"
                + "A small replacement for the parts of the OpenMap programming interface that this program uses,\n"
                + "written for this program from its own calls; it is not BBN's OpenMap.";
    }

    public void setProjection(Projection p) {
        projection = p;
        fireProjectionChanged(layers, p);
        repaint();
    }

    public Projection getProjection() {
        return projection;
    }

    public void setCenter(LatLonPoint center) {
        setCenter(center.getY(), center.getX());
    }

    public void setCenter(double lat, double lon) {
        Projection p = projection;
        if (p != null) {
            setProjection(new Orthographic(new LatLonPoint.Double(lat, lon), p.getScale(), p.getWidth(), p.getHeight()));
        }
    }

    public void setScale(float scale) {
        Projection p = projection;
        if (p != null && scale > 0) {
            setProjection(new Orthographic(p.getCenter(), scale, p.getWidth(), p.getHeight()));
        }
    }

    public float getScale() {
        Projection p = projection;
        return p == null ? 0f : p.getScale();
    }

    /** Relative zoom multiplies the scale by the amount, absolute zoom sets it. */
    @Override
    public void zoom(ZoomEvent e) {
        setScale(e.isRelative() ? getScale() * e.getAmount() : e.getAmount());
    }

    /** The lat/lon (a LatLonPoint) under the mouse. */
    public Point2D getCoordinates(MouseEvent e) {
        Projection p = projection;
        return p == null ? null : p.inverse(e.getX(), e.getY());
    }

    /** The layers on the map, top first. */
    public Layer[] getLayers() {
        return layers.clone();
    }

    /**
     * Puts exactly these layers on the map (index 0 = top). Layers new on the map get the current
     * projection on the calling thread; the components are rearranged on the event thread.
     */
    public void setLayers(Layer[] onLayers) {
        fireProjectionChanged(putLayers(onLayers), projection);
    }

    /** Stores the new layer list, schedules the component update and returns the layers new on the map. */
    Layer[] putLayers(Layer[] onLayers) {
        List<Layer> added = new ArrayList<Layer>();
        synchronized (lock) {
            List<Layer> old = Arrays.asList(layers);
            for (Layer l : onLayers) {
                if (!old.contains(l)) {
                    added.add(l);
                }
            }
            layers = onLayers.clone();
        }
        if (SwingUtilities.isEventDispatchThread()) {
            syncChildren();
        } else {
            SwingUtilities.invokeLater(this::syncChildren);
        }
        return added.toArray(new Layer[0]);
    }

    private void syncChildren() {
        Layer[] ls = layers;
        List<Layer> keep = Arrays.asList(ls);
        for (Component c : getComponents()) {
            if (!keep.contains(c)) {
                remove(c);
            }
        }
        for (int i = 0; i < ls.length; i++) {
            if (i >= getComponentCount() || getComponent(i) != ls[i]) {
                add(ls[i], i);
            }
            ls[i].setBounds(0, 0, getWidth(), getHeight());
        }
        repaint();
    }

    void fireProjectionChanged(Layer[] targets, Projection p) {
        if (p == null) {
            return;
        }
        for (Layer l : targets) {
            l.projectionChanged(new ProjectionEvent(this, p));
        }
    }

    /** Keeps the layers covering the map and the projection sized to the map. */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        for (Component c : getComponents()) {
            c.setBounds(0, 0, width, height);
        }
        Projection p = projection;
        if (width > 0 && height > 0 && p != null && (p.getWidth() != width || p.getHeight() != height)) {
            setProjection(new Orthographic(p.getCenter(), p.getScale(), width, height));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Projection p = projection;
        if (isPreferredSizeSet() || p == null) {
            return super.getPreferredSize();
        }
        return new Dimension(p.getWidth(), p.getHeight());
    }

    /** Layers overlap. */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Projection p = projection;
        if (p != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double r = p.getPlanetPixelRadius();
            g2.setColor(SEA);
            g2.fill(new Ellipse2D.Double(p.getWidth() / 2.0 - r, p.getHeight() / 2.0 - r, 2 * r, 2 * r));
            g2.dispose();
        }
    }

    /** The MouseDelegator that serves this map, if any. */
    public MouseDelegator getMouseDelegator() {
        return mouseDelegator;
    }

    void setMouseDelegator(MouseDelegator md) {
        mouseDelegator = md;
    }
}
