package mare.databases.topography;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.omGraphics.OMColor;
import com.bbn.openmap.omGraphics.OMRaster;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import mare.Utilities;

/**
 * A Layer that draws the topography as a colored raster and reports the
 * current Lat/Lon and depth under the mouse as a property change.
 *
 */
public class TopographyLayer
        extends Layer
        implements MapMouseListener {

    /**
     * The transparent image that is used to draw the map.
     */
    OMRaster raster = null;

    /**
     * The component that will set the colors for the raster data.
     */
    ColorGenerator colorGenerator = new ColorGenerator();

    /**
     * ProperyChangeListener property to use when sending out the
     * Mouse Moved update.
     */
    public final static String MOUSE_MOVED = "mouseMoved";

    /**
     * ProperyChangeListener property to use when sending out the if
     * the Mouse exits.
     */
    public final static String MOUSE_EXITED = "mouseExited";

    /**
     * Must be set through setTopography before the first projection change or mouse move, because
     * getValue dereferences it without a null check.
     */
    private Topography topography = null;

    /**
     * Paint the layer.
     *
     * @param g the Graphics to put the rendered graphics into.
     */
    public void paint(Graphics g) {
        // The raster is null until the first doPrepare, so nothing is drawn before a projection
        // arrives. It is regenerated against the current projection before each render.
        if (raster != null) {
            raster.generate(getProjection());
            raster.render(g);
        }
        fireStatusUpdate(8359);
    }

    /**
     * Rebuild the raster for the current projection and repaint.
     */
    public void doPrepare() {
        raster = buildRaster();
        repaint();
    }

    /**
     * Generate an OMRaster object for the area viewed in the map.
     *
     * @return OMRaster object with depth data.
     */
    protected OMRaster buildRaster() {
        Projection proj = getProjection();
        int width = proj.getWidth();
        int height = proj.getHeight();
        // One ARGB int per screen pixel, row-major at index y * width + x. An 800 x 600 view means
        // 480000 topography lookups per rebuild.
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double value = getValue(x, y, proj);
                Color color;
                // Values at or below -1000000.0 are missing points and become fully transparent.
                // Other values are rounded to whole meters for the color lookup.
                if (value > -1000000.0) {
                    color = new Color(colorGenerator.getRGBforValue((int) Math.round(value)));
                } else {
                    color = OMColor.clear;
                }

                colors[y * width + x] = color.getRGB();
            }
        }
        return new OMRaster(0, 0, width, height, colors);
    }

    /**
     * Return the value of the topography data at the given screen
     * location, with the provided projection parameters.  Values of
     * -1000000.0 or below are treated as a missing point.
     */
    private double getValue(int xScreen, int yScreen, Projection proj) {
        double res = -1000000.0;
        Point2D ll = proj.inverse(xScreen, yScreen);
        // inverse gives x as longitude and y as latitude, while topography.getValue takes latitude
        // first.
        res = topography.getValue(ll.getY(), ll.getX());
        return res;
    }

    /*
     * Projection methods.
     */

    /**
     * ProjectionListener method.
     */
    public void projectionChanged(ProjectionEvent e) {
        Projection proj = setProjection(e);
        // A null projection skips the rebuild and keeps the previous raster.
        if (proj != null) {
            doPrepare();
        }
    }

    /*
     * MapMouseListener methods.
     */

    public MapMouseListener getMapMouseListener() {
        return this;
    }

    public String[] getMouseModeServiceList() {
        String[] ret = new String[1];
        ret[0] = "Gestures";
        return ret;
    }

    /**
     * Returning false leaves the event unconsumed, so other listeners still receive it.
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
        // Sent with no value, so listeners get only the property name.
        firePropertyChange(MOUSE_EXITED, null, null);
    }

    public boolean mouseDragged(MouseEvent e) {
        return false;
    }

    public boolean mouseMoved(MouseEvent e) {
        DecimalFormat df = new DecimalFormat("0.0");
        // The cast assumes a MapMouseEvent; any other MouseEvent throws ClassCastException.
        LatLonPoint ll = new LatLonPoint.Double(((MapMouseEvent) e).getLatLon());
        // Depth is looked up from the screen position under the current projection and shown to
        // one decimal, e.g. -23.46 gives "-23.5m". A missing point prints as "-1000000.0m".
        String label = Utilities.latToStr(ll.getLatitude()) + " " + Utilities.lonToStr(ll.getLongitude()) + " " + df.format(getValue(e.getX(), e.getY(), getProjection())) + "m";
        firePropertyChange(MOUSE_MOVED, null, label);
        return false;
    }

    public void mouseMoved() {
    }

    public void setTopography(Topography topography) {
        this.topography = topography;
    }

}
