package mare.balts;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.layer.GraticuleLayer;
import com.bbn.openmap.proj.OrthographicLoader;
import com.bbn.openmap.proj.ProjectionFactory;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import mare.ColorPolygonsLayer;
import mare.CountryLayer;
import mare.Global;
import mare.Nest;
import mare.Palette;
import mare.Utilities;
import mare.marinedata.NamedArea;

/**
 * Map of the Baltic regions, colored by a chosen variable, with hypoxic-area and network layers.
 * It shows per-region values for two runs on the status line.
 */
public class MapPanel extends BasicMapPanel {
	
	private MouseDelegator mouseDelegator = null;
  private LayerHandler layerHandler = null;
	private Properties props = null;

	CountryLayer countryLayer = new CountryLayer();
  GraticuleLayer  graticuleLayer = null;
  ColorPolygonsLayer polygonLayer = new ColorPolygonsLayer();
  HypoxicLayer hypoxicLayer = new HypoxicLayer();
  NetworkInfoLayer networkLayer = new NetworkInfoLayer();
  /**
   * firstValues holds the older run and secondValues the newer one (see fillPolygons). Both are
   * null until fillPolygons is called and again after clearMap.
   */
  private double[] firstValues = null;
  private String firstRunName = "";
  private String secondRunName = "";
  private double[] secondValues = null;
  private HashMap<String,Integer> regionID = new HashMap<String,Integer>(15);
  private String varName = null;
  private String varUnit = null;
  private int    varAccuracy = 0;
	
	public MapPanel() {
		
		try (InputStream in = Nest.class.getResourceAsStream("/props/country.properties")) {
			props = new Properties();
			// If loading fails, props remains an empty or partly filled Properties. The graticule
			// layer is configured from the same object.
			props.load(in);
			countryLayer.setProperties("country", props);
		} catch (Exception e) {
			System.err.println("Check properties file for country layer");
		}

    ProjectionFactory factory = new ProjectionFactory();		
		getMapBean().setProjection(factory.makeProjection(new OrthographicLoader(),Global.mapCenter, Global.mapScale*0.41f,
				Global.mapSize.width, Global.mapSize.height));

	  // add mouse handler
		mouseDelegator = new MouseDelegator();
	  // set default mode
	  setMapMouseMode("Gestures");
	  mapHandler.add(new OMMouseMode());
	  mapHandler.add(mouseDelegator);
			  
	  // add layer handler
	  layerHandler = new LayerHandler();
    // The order in which layers are added sets their stacking on the map.
    layerHandler.addLayer(networkLayer);
    layerHandler.addLayer(hypoxicLayer);    
    layerHandler.addLayer(getGraticuleLayer());
    layerHandler.addLayer(countryLayer);
    layerHandler.addLayer(polygonLayer);
    mapHandler.add(layerHandler);
    
    // initialize color polygons layer
    ArrayList<NamedArea> hydroPolygons = Utilities.readHydroPolygons(Nest.class.getResourceAsStream("/props/BalticRegions.data"));
    // Equal entries are dropped and file order is kept.
    Set<NamedArea> set = new LinkedHashSet<NamedArea>(hydroPolygons);
    polygonLayer.setHydroPolygons(set);
    polygonLayer.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(java.beans.PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(ColorPolygonsLayer.CLICKED_POLYGON_NAME)) {
          // The payload map carries the region name under "regionName" and the clicked pixel under
          // "coordPoint".
          HashMap hash = (HashMap) evt.getNewValue();
          String name = (String) hash.get("regionName");
          Point point = (Point) hash.get("coordPoint");
          polygonClicked(name, point.x, point.y);
        } else if (evt.getPropertyName().equals(ColorPolygonsLayer.MOUSE_POLYGON_NAME)) {
          polygonMouseMoved((String) evt.getNewValue());
        }
      };
    });
    // Add property change listener for hypoxic layer
    hypoxicLayer.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("MouseInHypoxicArea")) {
          mouseInHypoxicArea((Map) evt.getNewValue());
        } else if (evt.getPropertyName().equals("MouseClickInHypoxicArea")) {
          clickInHypoxicArea((Map) evt.getNewValue());
        }
      }
    });
  }

	/**
	 * Creates graticuleLayer if last such does not exist.
	 * @return ready graticuleLayer.
	 */
	private Layer getGraticuleLayer() {
		if (graticuleLayer == null) {
			graticuleLayer = new GraticuleLayer();
			graticuleLayer.setProperties("graticule", props);
		}
		return graticuleLayer;
	}
  /**
   * Sets MouseDelegator's ACTIVE mouse mode to the one with the MouseModeID
   * specified.
   * 
   * @param modeID The ID of the MouseMode.
   */
  private void setMapMouseMode(String modeID) {
    mouseDelegator.setActiveMouseModeWithID(modeID);
  }
  
  /**
   * When the mouse flies over a region, show that region's values on the status line.
   * @param name String name.
   */
  protected void polygonMouseMoved(String name) {
    if (polygonLayer.isVisible()) {
      // name must be one of the regions passed to the last fillPolygons call, or the lookup has no
      // entry.
      if ((name != null) && (firstValues != null) && (secondValues != null)) {
        int i = regionID.get(name).intValue();
        Global.setStatusLine(formMessage(varName, firstValues[i], secondValues[i], varUnit, varAccuracy));          
      } else {
        Global.setStatusLine(" ");
      }
    }
  }
  
  protected void mouseInHypoxicArea(Map hash) {
    String str = "";
    // The payload must contain "mouseInArea". When it is true, it must also contain both areas as
    // Doubles.
    Boolean inArea = (Boolean) hash.get("mouseInArea");
    if (inArea) {
      Double oldArea = (Double) hash.get("oldHypoxicArea");
      Double newArea = (Double) hash.get("newHypoxicArea");
      str = formMessage("Hypoxic area", oldArea, newArea, "[km^2]", 0);
      // hide same message in polygon layer
      polygonLayer.clearMousePolygonName();
    }
    Global.setStatusLine(str);
  }

  
  protected void clickInHypoxicArea(Map hash) {
    String str = "";
    DecimalFormat df = new DecimalFormat("0");
    Boolean inArea = (Boolean) hash.get("mouseInArea");
    if (inArea) {
      Double oldDepth = (Double) hash.get("oldHypoxicDepth");
      Double newDepth = (Double) hash.get("newHypoxicDepth");
      Boolean inBand = (Boolean) hash.get("mouseInBand");
      // Inside the band the shallower of the two depths is reported, otherwise the deeper one.
      double areaDepth = inBand ? Math.min(oldDepth, newDepth) : Math.max(oldDepth, newDepth);

      str = "Hypoxic zone starts from " + df.format(areaDepth) + " m";            
      // hide same message in polygon layer
      polygonLayer.clearMousePolygonName();
    }
    Global.setStatusLine(str);
  }

  /**
   * Both run names must contain a colon; the text before it is the label. With 2 digits, runs "#0:
   * a" and "#1: b", values 3.456 and 3.4, and unit "t", the result is "N: #0 = 3.46, #1 = 3.40
   * Difference = +0.056 t". The difference always gets one more digit than the values.
   */
  private String formMessage(String varName, double firstVal, double secondVal, String unit, int digitsAfterDot) {
    StringBuffer message = new StringBuffer();
    String fStr = "0";
    String dfStr = "0.0";
    if (digitsAfterDot > 0) {
      fStr = fStr + ".";
      for (int i = 0; i < digitsAfterDot; i++) {
        fStr = fStr + "0";
        dfStr = dfStr + "0";
      }
    }
    DecimalFormat df = new DecimalFormat(fStr);
    DecimalFormat df_diff = new DecimalFormat("+" + dfStr + ";-" + dfStr);
    message.append(varName);
    message.append(": ");
    message.append(firstRunName.substring(0, firstRunName.indexOf(":")));
    message.append(" = ");
    message.append(df.format(firstVal));
    // When both names are the same run, only one value is shown and no difference is given.
    if (!firstRunName.equals(secondRunName)) {
      message.append(", ");
      message.append(secondRunName.substring(0, secondRunName.indexOf(":")));
      message.append(" = ");
      message.append(df.format(secondVal));           
      message.append(" Difference = ");      
      message.append(df_diff.format(firstVal - secondVal));
    }
    message.append(" ");
    message.append(unit);
    return message.toString();
  }
  
  /**
   * Method is called when mouse is clicked on the map. Inside this method we decide,
   * either it was clicked inside the polygon of the HYDRO layer (then we paint Stickie),
   * or not.
   *  @param name String name of the polygon area.
   *  @param i int first coordinate of the clicked point.
   *  @param j int second coordinate of the clicked point. 
   */
  protected void polygonClicked(String name, int i,int j) {
    // name is null when the click falls outside every polygon.
    if (polygonLayer.isVisible() && name != null) {
      networkLayer.paintStickie(Utilities.getIndexForBasinName(name),i,j, getVisibleRect(),
          getMapBean().getProjection().inverse(i, j));
    }
    
  }  
	
  /**
   * Clears everything.
   */
  public void clearMap () {
    // With the values null, hovering over a region shows a blank status line.
    firstValues = null;
    secondValues = null;
    polygonLayer.clearColorPolygons();
    hypoxicLayer.setHypoxicArea(0.);
    networkLayer.clearLayer(); 
  }

  /**
   * Sets the color of each region based on the distribution of the choosen variable.
   * @param palette Palette object we are currently using.
   * @param regionName String[] names of regions in the same order as values are in the array values.
   * @param newValues double[] new values, we've got from the current model run.
   * @param oldValues double[] old values, we've got from the previous model run.
   * @param varName String variable name we should visualize.
   * @param varUnit String variable unit.
   * @param varAccuracy int - number of digits after dot.
   * @param firstRunName String comment for first dataset.
   * @param secondRunName String comment from second dataset.
   */
  public void fillPolygons(Palette palette, String[] regionName, double[] newValues, 
      double[] oldValues, String varName, String varUnit, int varAccuracy, String firstRunName, String secondRunName) {
    // Parameters are swapped on purpose: the old run becomes "first", so the status-line
    // difference is old minus new.
    secondValues = newValues;
    firstValues = oldValues;
    this.varName = varName;
    this.varUnit = varUnit;
    this.varAccuracy = varAccuracy;
    this.firstRunName = firstRunName;
    this.secondRunName = secondRunName;
    // Rebuilt on each call. Both value arrays must be at least as long as regionName, with
    // matching order.
    regionID.clear();
    for (int i=0; i < regionName.length; i++) {
      regionID.put(regionName[i], i);
      polygonLayer.setPolygonFillColor(palette,regionName[i],newValues[i], oldValues[i]);

    }
    polygonLayer.repaint();
  }
}
