/*
 * Draws the values held by a DataHandler as a coloured raster over an OpenMap map and reports the
 * value under the mouse. When the projection changes, projectionChanged stores it and calls
 * doPrepare, which rebuilds the raster only once a DataHandler with loaded data and a Palette have
 * both been set; paint then regenerates and renders that raster. Each screen pixel is turned into
 * latitude and longitude, then into EMEP grid coordinates, and looked up in the DataHandler, with
 * or without interpolation. Mouse moves publish the same lookup as a property change.
 */
package mare.atmosphere;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.geom.Point2D;

import mare.Palette;

public class EmepDataLayer extends Layer implements MapMouseListener {

    OMRaster raster = null;
    /**
     * Alpha passed to the palette for every pixel that has a value.
     */
    private int alpha = 100;
    private boolean interpolateValues = true;
    private DataHandler dataHandler = null;
    private Palette drawPalette = null;
    public static final String MOUSE_MOVED = "mouseMoved";
    public static final String MOUSE_EXITED = "mouseExited";

    // Renders the current raster and reports the layer status
    public void paint(java.awt.Graphics g) {
        if (raster != null) {
            raster.generate(getProjection());
            raster.render(g);
        }
        this.fireStatusUpdate(8359);
    }

    // Rebuilds the raster when data and palette are available
    public void doPrepare() {
        // buildRaster and getValue dereference the handler, its data and the palette, so all three
        // must be present before a rebuild.
        if (this.dataHandler != null && this.dataHandler.getData() != null && this.drawPalette != null) {
            this.raster = buildRaster();
            repaint();
        }
    }

    protected OMRaster buildRaster() {
        Projection proj = this.getProjection();
        int width = proj.getWidth();
        int height = proj.getHeight();
        // Pixels are stored row by row, so pixel (x, y) sits at y * width + x; with width 800,
        // pixel (3, 2) is at index 1603.
        int cdata[] = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                double f = this.getValue(x, y, proj);

                Color color;
                // Pixels outside the grid, or in cells that got no value, are left transparent so
                // the base map shows through.
                if (f != DataHandler.NO_DATA) {
                    color = this.drawPalette.getColorForFunction(f, this.alpha);
                } else {
                    color = com.bbn.openmap.omGraphics.OMColor.clear;
                }
                cdata[y * width + x] = color.getRGB();
            }
        }
        return new OMRaster(0, 0, width, height, cdata);
    }

    private double getValue(int xScreen, int yScreen, Projection proj) {
        double res = DataHandler.NO_DATA;

        Point2D ll = proj.inverse(xScreen, yScreen);
        // Projecting the inverted point forward again tests the round trip; pixels whose point
        // does not land within 2 pixels of where it started keep NO_DATA.
        Point2D p = proj.forward(ll);

        if (Math.abs(xScreen - p.getX()) < 2.0 && Math.abs(yScreen - p.getY()) < 2.0) {
            // The returned point holds longitude in x and latitude in y, while emepLatLon2XY takes
            // latitude first.
            Point2D point = EMEPUtils.emepLatLon2XY(ll.getY(), ll.getX());
            res = this.dataHandler.getValue(point.getX(), point.getY(), this.interpolateValues);
        }
        return res;
    }

    public void setDrawPalette(Palette palette) {
        // Setting the palette does not rebuild the raster; the new colours appear only after the
        // next doPrepare.
        this.drawPalette = palette;
    }

    public Palette getDrawPalette() {
        return this.drawPalette;
    }

    public void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    // Standard Layer functions.
    // This function is called on a layer by the
    // LayerHandler when the projection has changed.
    public void projectionChanged(ProjectionEvent e) {
        Projection proj = setProjection(e);
        if (proj != null) {
            this.doPrepare();
        }
    }

    /*******************************************
     * MapMouseListener methods follow.
     *******************************************/

    public com.bbn.openmap.event.MapMouseListener getMapMouseListener() {
        return this;
    }

    /**
     * Tells the mouse mode manager what services it
     * provides. This determines which MouseModes the
     * layer will get events from.
     * @return String[] of services provided.
     */
    public String[] getMouseModeServiceList() {
        return new String[]{"Gestures"};
    }

    public boolean mousePressed(java.awt.event.MouseEvent e) {
        return false;
    }

    public boolean mouseReleased(java.awt.event.MouseEvent e) {
        return false;
    }

    public boolean mouseClicked(java.awt.event.MouseEvent e) {
        return false;
    }

    public void mouseEntered(java.awt.event.MouseEvent e) {
    }

    public void mouseExited(java.awt.event.MouseEvent e) {
        // Sending null values lets listeners clear any value they show.
        this.firePropertyChange(EmepDataLayer.MOUSE_EXITED, null, null);
    }

    public boolean mouseDragged(java.awt.event.MouseEvent e) {
        return false;
    }

    public boolean mouseMoved(java.awt.event.MouseEvent e) {
        if (this.dataHandler != null) {
            // The published Double is NO_DATA (-500) when the pointer is off the grid, so
            // listeners must test for it.
            this.firePropertyChange(EmepDataLayer.MOUSE_MOVED, null,
                    Double.valueOf(this.getValue(e.getX(), e.getY(), this.getProjection())));
        }
        return false;
    }

    /**
     * Required by the MapMouseListener interface; nothing to do here.
     */
    public void mouseMoved() {
    }

    public boolean isInterpolateValues() {
        return this.interpolateValues;
    }

    public void setInterpolateValues(boolean interpolateValues) {
        // The raster is not rebuilt here, so the change shows only after the next doPrepare.
        this.interpolateValues = interpolateValues;
    }
}
