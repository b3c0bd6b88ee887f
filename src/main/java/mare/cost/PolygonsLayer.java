/*
 * Map layer of drainage-region polygons that reports clicks. A click near a polygon fires
 * MOUSE_CLICKED with an OMText placed at the click pixel, whose text is the polygon's
 * APP_OBJECT_KEY attribute, and consumes the event.
 */
package mare.cost;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMText;

import java.awt.Color;
import java.awt.event.MouseEvent;

import mare.HydroPolygonLayer;

public class PolygonsLayer extends HydroPolygonLayer {	
	public static final String MOUSE_CLICKED = "MouseClicked";
	
	public PolygonsLayer(){		
		super.setLineColor(Color.blue);
		super.setFillColor(new Color(167, 233, 229));
		super.setMasterList();
	}

	public boolean mouseClicked(MouseEvent e){
		boolean consumeEvent = false;
		OMGraphic obj = null;
		String name;
		OMText text;
		// Check if there is a matching polygon
		if(masterList != null && masterList.size() > 0){
			// Only a polygon within 1 pixel of the click counts as a hit.
			obj = masterList.findClosest(e.getX(), e.getY(), 1.0f);
			if(obj != null){
				name = (String)obj.getAttribute("APP_OBJECT_KEY");
				text = new OMText(e.getX(), e.getY(), name, 0);
				// The old value is null, and the new value is the OMText itself, never equal to
				// it, so the event is always delivered to listeners.
				firePropertyChange(MOUSE_CLICKED, null, text);
				consumeEvent = true;
			}
		}
		return consumeEvent;
	}	
}
