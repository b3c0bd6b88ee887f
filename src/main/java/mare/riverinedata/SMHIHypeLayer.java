package mare.riverinedata;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolygonList;
import com.bbn.openmap.event.MapMouseEvent;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.layer.shape.areas.AreaShapeLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import mare.Global;

/**
 * An OpenMap layer that draws and handles selection/highlighting of sub-drainage areas.
 */
public class SMHIHypeLayer extends AreaShapeLayer {

    /** Notification that data is requested for a river. */
    public static final String REQUEST_DATA_FOR_ESRI_RECORD = "SMHIRequestDataForESRIRecord";
	    
    /**
     * Shape indices currently painted as selected or highlighted, kept so that the clear methods
     * know which shapes to repaint. A shape painted twice is listed twice.
     */
    protected ArrayList<Integer> selected		= new ArrayList<Integer>();
    protected ArrayList<Integer> highlighted 	= new ArrayList<Integer>();
    /**
     * Each paint is read from the drawing attributes on first use and then cached. Later changes
     * to the drawing attributes are not picked up.
     */
    protected Paint fillPaint 		= null;
    protected Paint selectPaint 	= null;
    protected Paint highlightPaint	= null;	
    
    Integer selectedShpID	= -1;

    /**
     * Create this layer. All parameters are set in the properties file.
     */
    public SMHIHypeLayer()	{}
    
    /**
     * Get the Open Map graphic with the specified shape index.
     * If the graphic does not exist a null reference is returned.
     * @param shpID Shape index of the wanted graphic.
     */
    private OMGraphic getOMGraphic(int shpID){
		OMGraphicList omgl = getList();
		OMGraphic obj = null;
		// The search stops at the first match on SHAPE_INDEX_ATTRIBUTE. Graphics without that
		// attribute are skipped. A matching graphic that is neither a polygon nor a polygon list
		// is also skipped, and the search continues. A single polygon is wrapped in a new list, so
		// the result is always a polygon list or null.
		for (int i = 0; obj==null && i<omgl.size(); i++) {
			OMGraphic omg = omgl.getOMGraphicAt(i);
			if (omg != null) {
				Integer omgShpID = (Integer)omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
				if (omgShpID != null && omgShpID.intValue() == shpID) {
					if (omg instanceof EsriPolygon) {
						EsriPolygonList lst = new EsriPolygonList();
						lst.addOMGraphic(omg);
						obj = lst;
					} else if (omg instanceof EsriPolygonList) {
						obj = omg;
					}
				}
			}
		}
		return obj;
	}
	/**
	 * Set the specified shape to highlighted.
	 * @param shpID
	 */
	public void highlight(int shpID) {
		// An index with no matching graphic changes nothing and is not recorded.
		this.paintShape(shpID, this.getHighlightPaint(), this.highlighted);
	}
	/**
	 * Select the specified shape.
	 * @param shpID
	 */
	public void select(int shpID){
		this.paintShape(shpID, this.getSelectPaint(), this.selected);
	}
	/**
	 * Clear the highlighting of all shapes.
	 */
	public void clearHighlighted(){
		this.clearShapeList(this.highlighted, this.getFillPaint());
	}
	/**
	 * Clear the selection of all shapes.
	 */
	public void clearSelected(){
		OMGraphic obj = null;
		for(Integer n : this.selected){
			if ((obj=getOMGraphic(n)) != null) {
				obj.setFillPaint(this.highlighted.contains(n) ? this.getHighlightPaint() : this.getFillPaint());
				obj.setNeedToRegenerate(true);
			}
		}
		this.selected.clear();
		this.repaint();
	}
	
	/**
	 * Render the graphics list, if there is one.
	 */
    @Override
    public void paint(Graphics g) {
    	// Nothing is drawn until a graphics list exists.
    	if (getList() != null)
    		getList().render(g);
    }
    
   	/**
   	 * Paint the specified polygon.
   	 * @param shpID
   	 * @param paint
   	 * @param lst
   	 */
	private void paintShape(int shpID, Paint paint, List<Integer> lst) {
        OMGraphic obj = getOMGraphic(shpID);
		if(obj != null){
			// Only indices that matched a graphic are recorded, so clearing never looks up unknown
			// indices.
			lst.add(shpID);
			// Set to specified paint
			obj.setFillPaint(paint);
			// The new fill paint takes effect only after the graphic is regenerated on the next
			// render.
			obj.setNeedToRegenerate(true);
			this.repaint();
		}
	}
	/**
	 * Restore each polygon in the list to the specified fill paint.
	 * @param lst
	 * @param paint
	 */
	private void clearShapeList(List<Integer> lst, Paint paint) {
		OMGraphic obj = null;
		for(Integer n : lst){
			if ((obj=getOMGraphic(n)) != null) {
				obj.setFillPaint(paint);
				obj.setNeedToRegenerate(true);
			}
		}
		// The list is emptied after every recorded shape is restored. One repaint covers them all.
		lst.clear();
		this.repaint();
	}

	/**
	 * Get paint for filling a shape, from the layer's drawing attributes.
	 * @return
	 */
	private Paint getFillPaint() {
		if(this.fillPaint == null)
			this.fillPaint = getDrawingAttributes().getFillPaint();
		return this.fillPaint;
	}
	/**
	 * Get paint for a highlighted shape, from the matting paint of the layer's drawing attributes.
	 * @return
	 */
	private Paint getHighlightPaint() {
		if(this.highlightPaint == null)
			this.highlightPaint = getDrawingAttributes().getMattingPaint();
		return this.highlightPaint;
	}
	/**
	 * Get paint for a selected shape, from the layer's drawing attributes.
	 * @return
	 */
	private Paint getSelectPaint() {
		if(this.selectPaint == null)
			this.selectPaint = getDrawingAttributes().getSelectPaint();
		return this.selectPaint;
	}
	
    /**
     * Map mouse listener that requests data for the clicked shape.
     */
     public class MyMapMouseListener implements MapMouseListener {
        
    	public boolean mouseClicked(MouseEvent e) {
        	boolean isConsumed = false;
  			if (e instanceof MapMouseEvent) {
  				// Only a graphic within 1 pixel of the click is found. Clicks further away fire
  				// nothing.
  				OMGraphic omg = getList().findClosest(e.getX(), e.getY(), (float)1);
  				if (omg != null) {
  					Integer shpID = (Integer)omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
  					if (Global.isTestMode)
  						System.out.printf("RiverLoadsLayer: shpID=%d%n", shpID);
  					// If the graphic has no shape index attribute, the event still fires with a
  					// null new value.
  					firePropertyChange(REQUEST_DATA_FOR_ESRI_RECORD, null, shpID);

  				}
  			}
        	// Clicks are never consumed, so other listeners still receive them. Presses, drags and
        	// releases are reported as consumed.
        	return isConsumed;
        }
    	public boolean mouseDragged(MouseEvent e) {return true;}
		public boolean mousePressed(MouseEvent e) {return true;}
		public boolean mouseReleased(MouseEvent e) {return true;}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseMoved() {}
		public boolean mouseMoved(MouseEvent e) {return false;}
		/**
		 * Mouse mode IDs in which this listener receives events.
		 */
		public String[] getMouseModeServiceList() {
			String[] services = new String[2];
			services[0] = "Gestures";
			services[1] = "Pan";
			return services;
		}
	}
     public synchronized MapMouseListener getMapMouseListener() {
    	 return myMapMouseListener;
     }
     /**
      * One listener is created with the layer and returned on every call to getMapMouseListener.
      */
     final MyMapMouseListener 	myMapMouseListener 	= new MyMapMouseListener();     
}
