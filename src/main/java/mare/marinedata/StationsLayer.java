/*
 * Draws hydrography stations as small rectangles on an OpenMap layer, each colored by the server
 * it came from, and keeps a single selected station drawn in red. setStationsList rebuilds the
 * graphics and the server color map from a Hydrography result and then calls doPrepare. prepare()
 * recolours and projects the graphics. A station chosen on the map fires STATION_SELECTED with the
 * old and new records. selectStation highlights a station without firing. setDistDBAccounts must
 * be called before setStationsList, because the color map is read from its servers.
 */
package mare.marinedata;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import portal.Hydrography;
import portal.HydrographyMasterRecord;

public class StationsLayer extends OMGraphicHandlerLayer
{
    public static final String STATION_SELECTED = "StationSelected";
	/**
	 * Holds the OMGraphic for each station; the HydrographyMasterRecord of each graphic is stored
	 * under the "APP_OBJECT_KEY" attribute.
	 */
	private ArrayList stations = null;
    private DistDBAccounts distDBAccounts; 
    private Map<Integer, Color> colorMap = null;
    private Color selectedColor = Color.red;
    OMGraphic selected = null;
    
    /**
     * Reuses the layer's list when there is one and clears it. Each station is re-added with red
     * for the selected graphic and its server's colour for the others, then the whole list is
     * generated for the current projection.
     */
    public OMGraphicList prepare()
    {
    	OMGraphicList list = getList();
        if(list == null)
        {
            list = new OMGraphicList();
        }
        else
        {
            list.clear();
        }
        if(stations != null)
        {
        	for(int i = 0; i < stations.size(); i++)
        	{
        		OMGraphic element = (OMGraphic)stations.get(i);
        		int server_id = ((HydrographyMasterRecord)element.getAttribute("APP_OBJECT_KEY")).server_id;
        		element.setFillPaint(element == selected ? selectedColor : colorMap.get(server_id));
        		element.setLinePaint(element == selected ? selectedColor : colorMap.get(server_id));
        		list.add(element);
        	}
        }
        list.generate(getProjection());
        return list;
    }
 
    public void setStationsList(Hydrography hydrography)
    {
		if(stations == null)
		{
			stations = new ArrayList<OMGraphic>();
		}
		else
			stations.clear();

        if(hydrography != null)
        {
        	setColorMap();
    		for(int i = 0; i < hydrography.stations.length; i++)
    		{
    			Enumeration<HydrographyMasterRecord> en = hydrography.stations[i].elements();
    			while (en.hasMoreElements())
    			{
    				HydrographyMasterRecord rec = 
    						en.nextElement();
					// Rectangle anchored at the record's latitude and longitude, using pixel
					// offsets from -1 to 1, so it keeps the same screen size at every zoom.
					OMGraphic st = new OMRect(rec.lat, rec.lon, -1, -1, 1, 1);
					st.putAttribute("APP_OBJECT_KEY", rec);
					stations.add(st);
    			}
    		}
        }
		// Starts OpenMap's preparation of the layer, which leads to prepare() above.
		doPrepare();
    }
    
    public boolean isHighlightable(OMGraphic omg)
    {
        return false;
    }

    public boolean isSelectable(OMGraphic omg)
    {
        return true;
    }

    /**
     * When several graphics are selected together, only the last one in the list becomes the
     * selection.
     */
    public void select(OMGraphicList list)
    {
        int listSize = list.size();
        if (listSize > 0)
        {
            OMGraphic gr = list.getOMGraphicAt(listSize - 1);
            selectOMGraphic(gr, true);
        }
    }
    
    /**
     * First restores the previous selection to its server colour, then paints the new graphic red
     * and remembers it. The property change is fired only when fireProp is true.
     */
    private void selectOMGraphic(OMGraphic gr, boolean fireProp)
    {
        HydrographyMasterRecord newRec = (HydrographyMasterRecord)gr.getAttribute("APP_OBJECT_KEY");

        HydrographyMasterRecord oldRec = null;
        if(selected != null)
        {
        	int server_id = ((HydrographyMasterRecord)selected.getAttribute("APP_OBJECT_KEY")).server_id;
        	selected.setFillPaint(colorMap.get(server_id));
            selected.setLinePaint(colorMap.get(server_id));
        	oldRec = (HydrographyMasterRecord)selected.getAttribute("APP_OBJECT_KEY");
        }
        gr.setFillPaint(selectedColor);
        gr.setLinePaint(selectedColor);
        repaint();
        selected = gr;

        if(fireProp)
        {
        	firePropertyChange(STATION_SELECTED, oldRec, newRec);
        }
    }

    /**
     * Converts latitude and longitude to screen pixels, rounding to the nearest integer, and
     * selects the graphic closest to that point. No event is fired, which keeps a selection that
     * came from elsewhere from being sent back as a new one. Nothing happens before the layer has
     * a projection.
     */
    public void selectStation(double lat, double lon)
    {
        Projection proj = getProjection();
        if(proj != null)
        {
        	Point2D p = proj.forward((float)lat, (float)lon);
        	OMGraphic gr = getList().findClosest((int)Math.round(p.getX()), (int)Math.round(p.getY()));
	        selectOMGraphic(gr, false);
        }
    }
    
    private void setColorMap()
    {
        if(colorMap == null)
        {
        	colorMap = new HashMap<Integer, Color>();
        }
        else
        	colorMap.clear();
        
        // Maps each server ID (Integer) to its configured colour; stations are coloured by looking
        // up the server_id of their record here.
        for(ServerProperties db : distDBAccounts.servers.values())
        {
        	colorMap.put((Integer)db.props.get(ServerProperties.colServer_id), (Color)db.props.get(ServerProperties.colColour)); 
        }
    }
    
    /**
	 * @param distDBAccounts the distDBAccounts to set
	 */
	public void setDistDBAccounts(DistDBAccounts distDBAccounts)
	{
		this.distDBAccounts = distDBAccounts;
	}
}
