/*
 * Draws a set of NamedArea outlines as filled great-circle polygons on an OpenMap map and offers
 * itself as its own map mouse listener, though it consumes no event. setHydroPolygons and
 * setMasterList build a fresh graphics list and swap it in whole. projectionChanged reprojects
 * that list, and paint only renders what was last generated.
 */
package mare;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMColor;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.proj.Projection;

import mare.marinedata.NamedArea;

/**
 * Layer of named sea polygons (e.g. the Baltic regions). Each polygon carries its name under the
 * attribute "APP_OBJECT_KEY". The layer is its own map mouse listener; subclasses override the
 * mouse methods they need.
 */
public class HydroPolygonLayer extends Layer implements MapMouseListener {
    /**
     * Protected, so subclasses work on the same list that paint renders.
     */
    protected OMGraphicList masterList = new OMGraphicList();
    /**
     * Starts empty, so calling setMasterList before any setHydroPolygons gives an empty layer.
     */
    private Set<NamedArea> hydroPolygons = Collections.emptySet();
    private Color lineColor = Color.black;
    private Color fillColor = OMColor.clear;

    public HydroPolygonLayer() {
    }

    /**
     * Colours are read only when the list is built, so setMasterList must be called afterwards to
     * show a change.
     */
    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    /**
     * Sets the polygons and rebuilds the list.
     */
    public void setHydroPolygons(Set<NamedArea> hydroPolygons) {
        // Must not be null, because setMasterList iterates it.
        this.hydroPolygons = hydroPolygons;
        setMasterList();
    }

    /**
     * Rebuilds the list from the polygons with the current line and fill colours.
     */
    public void setMasterList() {
        OMGraphicList list = new OMGraphicList();
        for (NamedArea area : hydroPolygons) {
            OMPoly poly = new OMPoly(area.getCoord(), OMGraphic.DECIMAL_DEGREES, OMGraphic.LINETYPE_GREATCIRCLE);
            poly.setIsPolygon(true);
            poly.setLinePaint(lineColor);
            poly.setFillPaint(fillColor);
            // Ties each graphic back to the name of the area it was drawn from.
            poly.putAttribute("APP_OBJECT_KEY", area.getName());
            list.add(poly);
        }
        list.generate(getProjection());
        // The list is built aside and assigned in one step, so paint never renders a half-filled
        // list.
        masterList = list;
        repaint();
    }

    public void projectionChanged(ProjectionEvent e) {
        Projection proj = setProjection(e);
        if (proj != null) masterList.generate(proj);
        repaint();
    }

    public void paint(Graphics g) {
        masterList.render(g);
    }

    public MapMouseListener getMapMouseListener() {
        return this;
    }

    /**
     * Names the mouse modes in which this layer receives events.
     */
    public String[] getMouseModeServiceList() {
        return new String[] {"Gestures", "Pan"};
    }

    /**
     * Returning false leaves each event unconsumed, so other listeners in the mode still get it.
     */
    public boolean mousePressed(MouseEvent e) {
        return false;
    }

    public boolean mouseReleased(MouseEvent e) {
        return false;
    }

    public boolean mouseClicked(MouseEvent e) {
        return false;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public boolean mouseDragged(MouseEvent e) {
        return false;
    }

    public boolean mouseMoved(MouseEvent e) {
        return false;
    }

    public void mouseMoved() {
    }
}
