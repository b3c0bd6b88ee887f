package mare.catchment;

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

@SuppressWarnings("serial")
public class DataLayer extends Layer implements MapMouseListener {

	OMRaster raster = null;
	private int alpha = 100; 
	private boolean interpolateValues = false;
	private DataHandler dataHandler = null;
	private Palette drawPalette = null;
	public static final String MOUSE_MOVED = "mouseMoved";
	public static final String MOUSE_EXITED = "mouseExited";
	 
	/**
	 * Paints the raster.
	 * 
	 * @param g
	 *            the java.awt.Graphics object we are painting with.
	 */
	@Override
	public void paint(Graphics g) {
	    if (raster != null){
	    	// Regenerate against the current projection before rendering so the raster lines up
	    	// with the map.
	    	raster.generate(getProjection());
	    	raster.render(g);
	    }
        fireStatusUpdate(8359);
	}

	/**
	 * Rebuilds the raster from the current data and palette and repaints the
	 * layer. Does nothing while data or palette are missing.
	 */
	public void doPrepare() {
		// Both data and palette are needed to colour pixels. Until then the old raster, or none,
		// stays in place.
		if ((dataHandler != null) && (dataHandler.getData() != null) && (drawPalette != null)){
			raster = buildRaster();
			repaint();
		}
	}

	protected OMRaster buildRaster() {
		Projection proj = getProjection();
		int width = proj.getWidth();
		int height = proj.getHeight();
		// One ARGB int per screen pixel, sized from the projection that was current when the build
		// started.
		int [] colors = new int[width * height];
		for (int y = 0; y < height; y++){
			for (int x = 0; x < width; x++){
				double f = getValue(x, y, proj);
				Color color;
				if (f != -500.) color = drawPalette.getColorForFunction(f, alpha);
				else color = OMColor.clear; 
				// Row-major fill: with width 800, pixel (3, 2) goes to index 2*800 + 3 = 1603.
				colors[y*width + x] = color.getRGB(); 
			}
		}
		return new OMRaster(0, 0, width, height, colors);
	}
	
	private double getValue(int xScreen, int yScreen, Projection proj){
		// -500 marks "no value". buildRaster paints it clear, and the status line in MapPanel
		// shows it as blank.
		double res = -500.; 
		Point2D ll = proj.inverse(xScreen, yScreen);
		Point2D p = proj.forward(ll); 
		// Keeps only pixels whose inverse point projects back to within 2 pixels of where it
		// started; any other pixel keeps -500 and is drawn clear.
		if ((Math.abs(xScreen - p.getX()) < 2) && (Math.abs(yScreen - p.getY()) < 2)){
			Point2D point = CatchmentUtils.getIndices_LatLon(ll.getY(), ll.getX());
			res = dataHandler.getValue(point.getX(), point.getY(), interpolateValues);
		}
		return res;
	}
	
	public void setDrawPalette(Palette palette) {
		drawPalette = palette; 
	}

	public Palette getDrawPalette() {
		return drawPalette;
	}
	
	public void setDataHandler(DataHandler dataHandler){
		this.dataHandler = dataHandler;
	}

	
	/**
	 * Informs the Layer to consider the new projection object.
	 * 
	 * @param e
	 *            ProjectionEvent
	 */
	@Override
	public void projectionChanged(ProjectionEvent e) {
		Projection proj = setProjection(e);
		// A null projection means there is nothing new to apply, so the existing raster is kept.
		if (proj == null) {
			return;
		}
		doPrepare();
	}

    ////////////////////////
    // Methods for the MapMouseListener interface
    ////////////////////////

    /**
     * The MapMouseListener implementation that this Layer provides for it's
     * components. The MouseDelegator manages the MapMouseListeners for the
     * MapBean, removing a lot of the MouseListener management code load from
     * the MapBean.
     */
	@Override
    public MapMouseListener getMapMouseListener() {
        return this;
    }

    /**
     * Tell the MouseDelegator what mouse modes this layer is interested in.
     * 
     * @return the mouse mode IDs
     */
    @Override
    public String[] getMouseModeServiceList() {
        // Must match the mode ID that MapPanel activates, or this layer gets no mouse events.
        return new String[] { "Gestures" };
    }

    /**
     * Does not consume mouse presses.
     * 
     * @return false
     */
    @Override
    public boolean mousePressed(MouseEvent e) {
        return false;
    }

    /**
     * Does not consume mouse releases.
     * 
     * @return false
     */
    @Override
    public boolean mouseReleased(MouseEvent e) {
        return false;
    }

    @Override
    public boolean mouseClicked(MouseEvent e) {
        return false;
    }

    /**
     * Present for compliance of MapMouseListener.
     * 
     * @param e
     *            A MouseEvent
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Mouse exits the map window, notifies listeners.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        firePropertyChange(MOUSE_EXITED, null, null);
    }

    /**
     * Called when mouse dragged.
     * 
     * @param e
     *            A MouseEvent
     * @return false
     */
    @Override
    public boolean mouseDragged(MouseEvent e) {
        return false;
    }

    /**
     * Notifies listeners about the data value under the mouse cursor.
     * 
     * @param e
     *            a MouseEvent
     * @return false
     */
    @Override
    public boolean mouseMoved(MouseEvent e) {
		if (dataHandler != null) {
			// Fires the value under the cursor, which is -500 when that point has no data value.
			firePropertyChange(MOUSE_MOVED, null, getValue(e.getX(), e.getY(), getProjection()));
		}
        return false;
    }

    /**
     * Present for compliance of MapMouseListener.
     */
    @Override
    public void mouseMoved() {
    }
	
	public boolean isInterpolateValues() {
		return interpolateValues;
	}

	public void setInterpolateValues(boolean interpolateValues) {
		this.interpolateValues = interpolateValues;
	}
}
