/*
 * Draws gridded EMEP values as a semi-transparent raster over an OpenMap map and reports the value
 * under the mouse. A projection change stores the new projection and, once a data handler and a
 * palette are set, rebuilds the raster pixel by pixel: each screen pixel is inverse-projected to
 * latitude/longitude, turned into EMEP grid coordinates, looked up in the data handler and
 * coloured by the palette. paint then regenerates the stored raster for the current projection and
 * renders it. Mouse events are never consumed; they are republished as property changes for other
 * components to act on.
 */
package mare.emep;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMColor;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import mare.Palette;

/**
 * This class supplies a raster representation buffered over the current map
 * projection.
 */
public class EmepDataLayer extends Layer implements MapMouseListener {

    /**
     * Last raster built; while it is null paint draws nothing.
     */
    OMRaster raster = null;
    /**
     * Handed to the palette for every pixel that has data; pixels without data stay fully clear
     * whatever this is.
     */
    private int alpha = 100;            // Значение в диапазоне [0..255]:
                                        //    0 - полностью прозрачный,
                                        //  255 - полностью непрозрачный.
    private boolean interpolateValues = false;
    private DataHandler dataHandler = null;
    private Palette drawPalette = null;

    public static final String MOUSE_MOVED = "mouseMoved";
    public static final String MOUSE_EXITED = "mouseExited";
    public static final String MOUSE_CLICKED = "mouseClicked";


    @Override
    public void paint(Graphics g) {
        if (raster != null) {
            raster.generate(getProjection());
            raster.render(g);
        }
        fireStatusUpdate(8359);
    }

    /**
     * Prepare the raster for painting.
     */
    public void doPrepare() {
        // All three are needed because buildRaster uses the handler and the palette for every
        // pixel; otherwise the previous raster, if any, stays in place.
        if (dataHandler != null && dataHandler.getData() != null && drawPalette != null) {
            raster = buildRaster();
            repaint();
        }
    }

    protected OMRaster buildRaster() {
        Projection proj = getProjection();
        int width = proj.getWidth();
        int height = proj.getHeight();

        int[] colors = new int[width * height];

        // Colours are stored row by row at index y * width + x; an 800 by 600 projection means
        // 480000 value lookups on each rebuild.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double f = getValue(x, y, proj);
                Color color;
                if (f != DataHandler.NO_DATA) {
                    // здесь получаем цвет, учитываю альфу
                    color = drawPalette.getColorForFunction(f, alpha);
                } else { // прозрачный фон, если NA
                    color = OMColor.clear;
                }
                colors[y * width + x] = color.getRGB();
            }
        }
        // Anchored at screen pixel (0, 0) and sized to the projection, so it covers exactly the
        // visible map.
        return new OMRaster(0, 0, width, height, colors);
    }

    public void ClearMap() {
        // Hides the data by swapping in a fully transparent raster of the current size; the data
        // handler stays attached.
        raster = buildClearRaster();
        repaint();
    }

    protected OMRaster buildClearRaster() {
        Projection proj = getProjection();
        int width = proj.getWidth();
        int height = proj.getHeight();

        int[] colors = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                colors[y * width + x] = OMColor.clear.getRGB();
            }
        }
        return new OMRaster(0, 0, width, height, colors);
    }

    /**
     * Get the value at the given x, y screen coordinate, using the given
     * projection.
     */
    private double getValue(int xScreen, int yScreen, Projection proj) {

        //  screen --> value
        double res = DataHandler.NO_DATA;
        // A pixel off the projected map does not come back to itself after inverse then forward
        // projection, so the 2-pixel test skips such pixels and leaves them NO_DATA.
        Point2D ll = proj.inverse(xScreen, yScreen);
        Point2D p = proj.forward(ll);
        if (Math.abs(xScreen - p.getX()) < 2 && Math.abs(yScreen - p.getY()) < 2) {
            // mouse reaction inside map only
            // пересчитываем из градусов в координаты сетки EMEP
            Point2D point = EMEPUtils.emepLatLon2XY(ll.getY(), ll.getX());
            // The grid coordinates are fractional; turning them into a value is left to the data
            // handler, together with the interpolation flag.
            double x  = point.getX();
            double y  = point.getY();
            res = dataHandler.getValue(x, y, interpolateValues);
        }
        return res;

    }

    /**
     * Get the time series at the given x, y screen coordinate, using the given
     * projection.
     */
    Point2D[] getTimeSeries(int xScreen, int yScreen, Projection proj) {

        //  screen --> value
        Point2D[] res = null;
        // Same on-map test as getValue; null is returned off the map, otherwise whatever the
        // handler gives for that grid point.
        Point2D ll = proj.inverse(xScreen, yScreen);
        Point2D p = proj.forward(ll);
        if (Math.abs(xScreen - p.getX()) < 2 && Math.abs(yScreen - p.getY()) < 2) {
            // mouse reaction inside map only
            Point2D point = EMEPUtils.emepLatLon2XY(ll.getY(), ll.getX());
            double x = point.getX();
            double y = point.getY();
            res = dataHandler.getTimeSeries(x, y);
        }
        return res;
    }

    public void setDrawPalette(Palette palette) {
        drawPalette = palette;
    }

    public Palette getDrawPalette() {
        return drawPalette;
    }

    
    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    @Override
    public void projectionChanged(ProjectionEvent e) {
        // A null result skips the rebuild.
        Projection proj = setProjection(e);
        if (proj != null) {
            doPrepare();
        }
    }

    @Override
    public MapMouseListener getMapMouseListener() {
        return this;
    }

    @Override
    public String[] getMouseModeServiceList() {
        // Registers this listener only with the mouse mode named Gestures.
        String[] ret = new String[1];
        ret[0] = "Gestures";
        return ret;
    }

    @Override
    public boolean mousePressed(MouseEvent e) {
        // Returning false leaves the event unconsumed so other listeners also get it.
        return false;
    }

    @Override
    public boolean mouseReleased(MouseEvent e) {
        return false;
    }

    @Override
    public boolean mouseClicked(MouseEvent e) {
        // Clicks are forwarded only once metadata is present; the event itself is the new value,
        // so listeners can read the click position.
        if (dataHandler != null && dataHandler.metadata != null) {
            firePropertyChange(MOUSE_CLICKED, null, e);
        }
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        firePropertyChange(MOUSE_EXITED, null, null);
    }

    @Override
    public boolean mouseDragged(MouseEvent e) {
        return false;
    }

    @Override
    public boolean mouseMoved(MouseEvent e) {
        if (dataHandler != null) {
            // The value under the cursor, NO_DATA off the map, is sent as the new value; with a
            // null old value the change is always fired.
            firePropertyChange(MOUSE_MOVED, null, getValue(e.getX(), e.getY(), getProjection()));
        }
        return false;
    }

    @Override
    public void mouseMoved() {
    }

    public boolean isInterpolateValues() {
        return interpolateValues;
    }

    public void setInterpolateValues(boolean interpolateValues) {
        // Takes effect at the next doPrepare; the current raster is not rebuilt here.
        this.interpolateValues = interpolateValues;
    }

}
