/*
 * Builds the map panel for the cost results: an orthographic Baltic map with cost, graticule,
 * country and drainage-region layers, and pie, sticker and column graphics drawn on the cost
 * layer. setGAMSdata is the entry point: it takes the optimisation results held by a
 * GamsCodeManager and turns them into pie slices, one array per country for reduction cost and one
 * per region and nutrient for N and P reduction. It then draws every country pie and a pair of
 * transparency columns per sea basin. Clicks on a country or region reach the panel as
 * property-change events, which look up the cached slices and draw a sticker at the click point.
 * Until results are set, gamsModel is null, and the lookups return null, so clicks draw nothing.
 */
package mare.cost;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.layer.GraticuleLayer;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMText;
import com.bbn.openmap.proj.OrthographicLoader;
import com.bbn.openmap.proj.ProjectionFactory;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import mare.CountryLayer;
import mare.Global;
import mare.Nest;
import mare.Utilities;

public class MinCostMap extends BasicMapPanel {

	private MouseDelegator mouseDelegator = null;
	private LayerHandler layerHandler = null;
	HashMap countryColor = new HashMap(); // key: country name, value: Color;
	HashMap[] polygonPie =  new HashMap[2]; // key: region code, value: ArcPieData[], for each nutrient. [0]-N, [1]-P
	HashMap countryPie = new HashMap(); // key: country name, value: ArcPieData[]
	PolygonsLayer polygonsLayer = null;
    	CountryLayer countryLayer = null;     
	GraticuleLayer graticuleLayer = null;
	Properties props = null;
	CostLayer costLayer = null;
	/**
	 * Set by setGAMSdata; the country and polygon data builders and both lookup methods read the
	 * results, sets2D and dictionary through it.
	 */
	GamsCodeManager gamsModel = null;

	public MinCostMap(){
		initPanel();
	}

	private void initPanel(){
		try{
			// Both maps, N and P, must exist before clearGAMSdata or setGAMSpolygonData call clear
			// or put on them.
			for(int i = 0; i < polygonPie.length; i++){
				polygonPie[i] = new HashMap();
			}

			props = new Properties();
			// Loaded before any layer is built, because the country and graticule layers read
			// their settings from these properties under the "country" and "graticule" prefixes.
			InputStream propsStream = Nest.class.getResourceAsStream("/props/country.properties");
	        	try{
		       	props.load(propsStream);
	        	}catch (IOException e){
                		System.err.println("Check properties file for the country layer");
        	    	}finally{
        	    		if(propsStream != null){
        	    			try{
        	    				propsStream.close();
        	    			}catch (IOException e){
        	    			}
        	    		}
        	    	}

			ProjectionFactory factory = new ProjectionFactory();
			getMapBean().setProjection(
	 			factory.makeProjection(new OrthographicLoader(),
	 			Global.mapCenter, Global.mapScale*0.41f, Global.mapSize.width, Global.mapSize.height));

			// Create event processors
        		mouseDelegator = new MouseDelegator();       		
			
			
			// Open the map in gestures mode by default
			setMapMouseMode("Gestures");

        		// Create the cursor event handlers
        		mapHandler.add(new OMMouseMode());                     
        		// The delegator is created before setMapMouseMode runs, since that call uses it
        		// directly; adding it and the mouse mode to mapHandler lets the map bean pass
        		// mouse events to the layers.
        		mapHandler.add(mouseDelegator);        		
			
			// Set up map layers
			layerHandler = new LayerHandler();			
			// The cost layer is created first, so costLayer is already set when the country and
			// polygon click listeners call it. The order of these calls sets the order of the
			// layers in the handler.
			layerHandler.addLayer(getCostLayer());
			layerHandler.addLayer(getGraticuleLayer());			
			layerHandler.addLayer(getCountryLayer());
			layerHandler.addLayer(getPolygonsLayer());
			mapHandler.add(layerHandler);			
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	
	}

	private CountryLayer getCountryLayer() { 
        if (countryLayer == null) { 
            countryLayer = new CountryLayer(); 
            countryLayer.setProperties("country", props); 
            countryLayer.addPropertyChangeListener( 
                new PropertyChangeListener() { 
                    public void propertyChange(PropertyChangeEvent evt) { 
                        String propName = evt.getPropertyName(); 
                        // A country click carries an OMText whose data is the country name;
                        // getCost gives that country's slices, and no sticker is drawn before
                        // results exist.
                        if (propName == "CountryMouseClicked" ) { 
                        	OMText text = (OMText) evt.getNewValue(); 
				ArcPieData[] pieces = getCost(text.getData());
				if(pieces != null){
					costLayer.drawCountrySticker(pieces, text.getX(), text.getY());
				}
                        } 
                    } 
                }); 
        } 
        return countryLayer; 
    } 

	private PolygonsLayer getPolygonsLayer() { 
        if (polygonsLayer == null) { 
            polygonsLayer = new PolygonsLayer(); 
            ArrayList hydroPolygons = Utilities.readHydroPolygons(Nest.class.getResourceAsStream("/props/BalticRegions.data"));
            // Removes duplicate polygons while keeping the order in which they were read from the
            // data file.
            Set set = new LinkedHashSet(hydroPolygons);
            polygonsLayer.setHydroPolygons(set);
            polygonsLayer.addPropertyChangeListener( 
                new PropertyChangeListener() { 
                    public void propertyChange(PropertyChangeEvent evt) { 
                        String propName = evt.getPropertyName(); 
                        if (propName == PolygonsLayer.MOUSE_CLICKED ) { 
                        	OMText text = (OMText) evt.getNewValue(); 
				ArcPieData[][] pieces = getReduction(text.getData());
				// getReduction returns a two-slot array even when the region has no pies, so both
				// the N slot and the P slot are checked before drawing.
				if(pieces != null && pieces[0] != null && pieces[1] != null){
					costLayer.drawRegionSticker(pieces, text.getX(), text.getY());
				}
                        } 
                    } 
                }); 
        } 
        return polygonsLayer; 
    } 

	private CostLayer getCostLayer() { 
        	if (costLayer == null) { 
            	costLayer = new CostLayer();                  
        	} 
		return costLayer;        
    	} 

	private Layer getGraticuleLayer() { 
        	if (graticuleLayer == null) { 
            		graticuleLayer = new GraticuleLayer(); 
            		graticuleLayer.setProperties("graticule", props); 
        	} 
        	return graticuleLayer; 
    	}

	private void setMapMouseMode(String modeID){
		// The ID must match a mouse mode the delegator knows about.
		mouseDelegator.setActiveMouseModeWithID(modeID);
	}

	/**
	 * Fill colours use alpha 200 of 255. Old pies and columns are cleared first, then country and
	 * region slices are rebuilt and every country pie is drawn; region pies are drawn only when
	 * the user clicks a region.
	 */
	public void setGAMSdata(GamsCodeManager gamsCode, BudgetStuff transferObject){		
		int alpha = 200;
		gamsModel = gamsCode;
		clearGAMSdata();		
		setGAMScountryData(alpha);
		setGAMSpolygonData(alpha);
		drawAllCountryPies();

		// Draw columns to compare transparency of the initial and calculated solutions
		Color tColor = new Color((float)0, (float)0.5, (float)1, (float)(1));
		// The initial solution is drawn in half-transparent dark blue and the calculated one in
		// opaque light blue, so both columns stay visible where they overlap.
		Color fixed_tColor = new Color((float)0, (float)0, (float)0.5, (float)(0.5));
		drawColumns(transferObject.getInitTransparency(false), fixed_tColor, transferObject.getCalculatedTransparency(false), tColor);
	}

	public void clearGAMSdata(){
		countryPie.clear();
		for(int i = 0; i < polygonPie.length; i++){
			polygonPie[i].clear();
		}
		costLayer.clear();
	}

	/**
	 * Row 0 of the ReductionCost table is its header. Each later row holds a country code, that
	 * country's total cost, and then one value per cost component; fillColor gives the colour for
	 * component j, so it needs at least as many entries as there are components.
	 */
	void setGAMScountryData(int alpha){
		if(gamsModel == null || gamsModel.results == null){
			return;
		}
		Color drawColor = new Color(138, 54, 51);
		Color[] fillColor = {new Color(233, 181, 239, alpha),
				     new Color(199, 163, 85, alpha),
				     new Color(167, 77, 77, alpha),
				     new Color(82, 137, 82, alpha), 
				     new Color(112, 249, 112, alpha),
				     new Color(250, 255, 80, alpha),
				     new Color(255, 77, 77, alpha),
				     new Color(77, 77, 161, alpha),
				     new Color(177, 177, 177, alpha)};
		HashMap latlonPie = new HashMap();
		latlonPie.put("Finland", new Point2D.Float(62.5f, 24.5f));
		latlonPie.put("Germany", new Point2D.Float(52.7f, 12.0f));
		latlonPie.put("Lithuania", new Point2D.Float(55.3f, 23.75f));
		latlonPie.put("Poland", new Point2D.Float(52.77f, 18.25f));
		latlonPie.put("Denmark", new Point2D.Float(55.5f, 11.75f));
		latlonPie.put("Russia", new Point2D.Float(60.0f, 31.0f));
		latlonPie.put("Sweden", new Point2D.Float(60.5f, 14.75f));		
		latlonPie.put("Estonia", new Point2D.Float(58.5f, 26.0f));
		latlonPie.put("Latvia", new Point2D.Float(57.0f, 25.3f));
		
		ArrayList cost = (ArrayList)gamsModel.results.get("ReductionCost");
		Object[] header = (Object[])cost.get(0);
		Object[] row = null;
		double sumTotal = 0;

		// The grand total over all countries gives each country's share of the overall cost.
		for(int i = 1; i < cost.size(); i++){
			row = (Object[])cost.get(i);
			sumTotal += ((Double)row[1]).doubleValue();
		}

		for(int i = 1; i < cost.size(); i++){
			row = (Object[])cost.get(i);
			ArcPieData[] pieces = new ArcPieData[row.length-2];
			double arcSize = 0;
			double arcStart = 0;
			String country = gamsModel.dictionary.get(row[0]).toString();
			double total = ((Double)row[1]).doubleValue();
			for(int j = 0; j < pieces.length; j++){
				double value = ((Double)row[j + 2]).doubleValue();				
				// For example, a total of 10 with components 2, 3 and 5 gives arcs of 72, 108 and
				// 180 degrees, starting at 0, 72 and 180. A zero total gives empty arcs instead of
				// dividing by zero.
				arcSize = total > 0 ? value/total*360 : 0;
				ArcPieData piece = new ArcPieData(arcSize, arcStart, country, value, sumTotal, "M\u20AC/yr", drawColor, fillColor[j], header[j + 2].toString());
				Point2D.Float latlon = (Point2D.Float)latlonPie.get(country);
				// The country's share of the grand total in whole percent is passed with the pie
				// centre; a country with 25 out of a grand total of 100 gets 25.
				piece.setLocation(latlon.x, latlon.y, sumTotal > 0 ? (int)(Math.round(100*total/sumTotal)) : 0);
				pieces[j] = piece;
				arcStart += arcSize;
			}
			countryPie.put(country, pieces); 
		}
	}

	/**
	 * Builds region-to-country-to-areas groups from the CountryAreas and RegionAreas sets, sums
	 * each group's N and P reductions, and stores one slice per country in each region's pie.
	 */
	void setGAMSpolygonData(int alpha){
		HashMap countryAreas = (HashMap)gamsModel.sets2D.get("CountryAreas");
        	HashMap regionAreas = (HashMap)gamsModel.sets2D.get("RegionAreas");
        	HashMap areaCountry = new HashMap(); // key: area, value: country,		
		String region = "", country = "", area = "";
		ArrayList areas = null;

		// initialize countryColor (Fill color for each country region)
		if(countryColor.size() ==  0){
			OMGraphicList countryList = countryLayer.getList();
	        	Iterator iter = countryList.iterator();
	        	while(iter.hasNext()){
		    		OMGraphic obj = (OMGraphic)iter.next();
				Integer shpID = (Integer)obj.getAttribute("SHAPE_INDEX_ATTRIBUTE");
				if(shpID != null){
					countryColor.put(new String(countryLayer.getName(shpID.intValue())), countryLayer.getFillPaint(shpID));
				}
			}
		}

		// Inverts CountryAreas so each area code maps to the country that owns it.
		Iterator it = countryAreas.keySet().iterator();
		while(it.hasNext()){
			country = (String)it.next();
			areas = (ArrayList)countryAreas.get(country);
			for(int i = 0; i < areas.size(); i++){
				areaCountry.put(areas.get(i), country);
			}
		}

		// For each region, groups its areas by owning country, giving region -> (country -> list
		// of areas).
		HashMap regionCountryAreas = new HashMap();
		HashMap regCountryAreas = null;
		it = regionAreas.keySet().iterator();
		while(it.hasNext()){
			region = (String)it.next();
			areas = (ArrayList)regionAreas.get(region);
			regCountryAreas = new HashMap();
			ArrayList conAreas = null;
			for(int i = 0; i < areas.size(); i++){
				area = (String)areas.get(i);
				country = (String)areaCountry.get(area);
				if(regCountryAreas.containsKey(country)){
					conAreas = (ArrayList)regCountryAreas.get(country);
				}else{
					conAreas = new ArrayList();
				}
				conAreas.add(area);
				regCountryAreas.put(country, conAreas);
			}
			regionCountryAreas.put(region, regCountryAreas);
		}		

		if(gamsModel == null || gamsModel.results == null){
			return;
		}
		String[] varName = {"N reduction", "P reduction"};
		Color[] drawColor = {new Color(175, 30, 45), new Color(29, 113, 17)};
		ArrayList[] reduction = new ArrayList[varName.length];
		reduction[0] = (ArrayList)gamsModel.results.get("NReduction");
		reduction[1] = (ArrayList)gamsModel.results.get("PReduction");
		HashMap[] reductionHash = new HashMap[varName.length]; // key: area
		
		Object[] row = null;
		// Rows of the NReduction and PReduction tables after the header are area code and value.
		// sumValue totals all areas for one nutrient, so every region's slices are shares of the
		// whole-basin total.
		for(int nutrient = 0; nutrient < varName.length; nutrient++){
			reductionHash[nutrient] = new HashMap();
			double sumValue = 0;
			for(int i = 1; i < reduction[nutrient].size(); i++){
				row = (Object[])reduction[nutrient].get(i);
				sumValue += ((Double)row[1]).doubleValue();
				reductionHash[nutrient].put(row[0], row);
			}

			double value = 0;
			double arcStart = 0;
			double arcSize = 0;
			Iterator itRegion = regionCountryAreas.keySet().iterator();
			while(itRegion.hasNext()){
				region = (String)itRegion.next();
				regCountryAreas = (HashMap)regionCountryAreas.get(region);
				ArcPieData[] pieces = new ArcPieData[regCountryAreas.size()];
				int iCountry = 0;
				// N slices start at 0 degrees and P slices at 180, so the two nutrients begin at
				// opposite sides of the circle.
				arcStart = nutrient*180;
				Color fillColor = null;
				Iterator itCountry = regCountryAreas.keySet().iterator();
				while(itCountry.hasNext()){
					country = (String)itCountry.next();
					areas = (ArrayList)regCountryAreas.get(country);
					value = 0;
					for(int i = 0; i < areas.size(); i++){
						area = (String)areas.get(i);						
						row = (Object[])reductionHash[nutrient].get(area);
						value += ((Double)row[1]).doubleValue();
					}
					// For example, with a basin total of 400 kt/yr, a country's 50 kt/yr inside
					// one region gives 360*50/400 = 45 degrees.
					arcSize = sumValue > 0 ? 360*value/sumValue : 0;					
					// The dictionary turns the country code into the name used as the colour key;
					// the fill keeps the map colour but with the pie's alpha.
					fillColor = (Color)countryColor.get(gamsModel.dictionary.get(country));
					fillColor = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), alpha);					
					ArcPieData piece = new ArcPieData(arcSize, arcStart, gamsModel.dictionary.get(region).toString(), 
										value, sumValue, "kt/yr", drawColor[nutrient], fillColor, gamsModel.dictionary.get(country).toString());
					pieces[iCountry] = piece;
					arcStart += arcSize;
					iCountry++;
				}
				polygonPie[nutrient].put(region, pieces);
			}
		}
	}

	/**
	 * Converts the region name through the dictionary and returns the N and P slice arrays in
	 * slots 0 and 1. A slot is null when that region has no pie.
	 */
	public ArcPieData[][] getReduction(String region){
		ArcPieData[][] pieces = null;
		if(gamsModel == null || gamsModel.results == null){
			return null;
		}
		pieces = new ArcPieData[2][];
		String regionCode = gamsModel.dictionary.get(region);
		pieces[0] = (ArcPieData[])polygonPie[0].get(regionCode);
		pieces[1] = (ArcPieData[])polygonPie[1].get(regionCode);
		return pieces;
	}

	/**
	 * Keyed by the dictionary name of the country, as stored by setGAMScountryData.
	 */
	public ArcPieData[] getCost(String country){
		if(gamsModel == null || gamsModel.results == null){
			return null;
		}
		return (ArcPieData[])countryPie.get(country);
	}	

	/**
	 * Each pie is centred and sized from the location stored on its first slice.
	 */
	private void drawAllCountryPies(){
		ArcPieData[] pieces;
		String country;
		Iterator iter = countryPie.keySet().iterator();
    	while(iter.hasNext()){
			country = (String)iter.next();
			pieces = getCost(country);
			costLayer.drawPieChart(pieces[0].latCenter, pieces[0].lonCenter, pieces[0].radius, pieces);
		}
	}

	/**
	 * Draws two columns for each of the seven basins, the initial result first and then the
	 * calculated one, at the fixed positions below. Both arrays need at least seven entries.
	 */
	private void drawColumns(double[] oldResult, Color oldColor, double[] newResult, Color newColor){
		int colWidth = 6;
		double tMin = 0;
		double tScale = 1;
		// Screen dots per inch divided by 25.4 gives pixels per millimetre. At 96 dpi that is
		// about 3.78, so a value of 8 becomes a column round(30.2) = 30 pixels tall.
		tScale *= Toolkit.getDefaultToolkit().getScreenResolution()/(25.4); // pixels per mm
		
		Point2D.Float[] latlonRegion = {new Point2D.Float(64.5f, 22.5f),  //Bothnian Bay
										new Point2D.Float(61.5f, 19.0f),  //Bothnian Sea
										new Point2D.Float(56.0f, 18.0f),  //Baltic Proper 
										new Point2D.Float(60.0f, 26.0f),  //Gulf of Finland
										new Point2D.Float(57.5f, 23.5f),  //Gulf of Riga
										new Point2D.Float(55.0f, 11.0f),  //Baltic South
										new Point2D.Float(56.9f, 10.9f),}; //Baltic West

		for(int i = 0; i < latlonRegion.length; i++){
			// A basin with no value in either result gets no columns at all.
			if(Double.isNaN(oldResult[i]) || Double.isNaN(newResult[i])){
				continue;
			}
			costLayer.drawColumn(latlonRegion[i].x, latlonRegion[i].y, 0, 0, colWidth, 
				(int)(Math.round((oldResult[i] - tMin)*tScale)), oldColor);			
			costLayer.drawColumn(latlonRegion[i].x, latlonRegion[i].y, 0, 0, colWidth, 
									(int)(Math.round((newResult[i] - tMin)*tScale)), newColor);			
		}
		costLayer.repaint();
	}

}
