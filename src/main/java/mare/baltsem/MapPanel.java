/*
 * Sets up an OpenMap panel with an orthographic projection and three layers: a graticule, country
 * outlines and a BALTSEM area layer, each configured from the baltsem.properties resource. Clicks
 * on the area layer arrive as a "MouseClicked" property change, which this panel re-fires under
 * the same name with the same values, so owners listening on the panel get the clicked area. main
 * shows the panel alone in a frame.
 */
package mare.baltsem;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.layer.GraticuleLayer;
import com.bbn.openmap.proj.OrthographicLoader;
import com.bbn.openmap.proj.ProjectionFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

import mare.CountryLayer;
import mare.Global;
import mare.MyAreaShapeLayer;
import mare.Nest;

public class MapPanel extends BasicMapPanel {
    private MouseDelegator mouseDelegator = null;
    private LayerHandler layerHandler = null;
    private Properties props = null;
    CountryLayer countryLayer = new CountryLayer();
    GraticuleLayer graticuleLayer = null;
    private MyAreaShapeLayer baltsemLayer = null;
	
    public MapPanel() {
        super();
        initialize();
    }
	
    private void initialize() {
    	
        try {
	    // A missing or unreadable resource is caught and only reported on stderr, leaving props
	    // empty or partly loaded; the graticule and area layers are still configured from it
	    // afterwards.
	    props = new Properties();
	    try (InputStream in = Nest.class.getResourceAsStream("/props/baltsem.properties")) {
	        props.load(in);
	    }
	    countryLayer.setProperties("country", props);         
        } catch (Exception e) {
			System.err.println("Check properties file for country layer");
        }
        
        ProjectionFactory factory = new ProjectionFactory();
	// Centre and pixel size come from Global, and the scale is Global.mapScale multiplied by 0.41.
	getMapBean().setProjection(factory.makeProjection(new OrthographicLoader(), 
                                                          Global.mapCenter, 
                                                          (Global.mapScale * 0.4100f),
                                                          Global.mapSize.width, 
                                                          Global.mapSize.height));
        mouseDelegator = new MouseDelegator();
        setMapMouseMode("Gestures");
        mapHandler.add(new OMMouseMode());
        mapHandler.add(mouseDelegator);
        layerHandler = new LayerHandler();
        // Layer getters read props, so they must run after the properties are loaded above.
        layerHandler.addLayer(getGraticuleLayer());
        layerHandler.addLayer(countryLayer);
        layerHandler.addLayer(getBaltsemLayer());
        mapHandler.add(layerHandler);
    }
    
    private Layer getGraticuleLayer() {
        if (graticuleLayer == null) {              
            graticuleLayer = new GraticuleLayer();
            graticuleLayer.setProperties("graticule", props); 
    	}

        return graticuleLayer;
    }
    
    private void setMapMouseMode(String modeID) {
        mouseDelegator.setActiveMouseModeWithID(modeID);
    }

    private Layer getBaltsemLayer() {
        if (baltsemLayer == null) {
            baltsemLayer = new MyAreaShapeLayer();
            baltsemLayer.setProperties("baltsem", props);
            baltsemLayer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    
                    // Only "MouseClicked" is forwarded; other property changes from the layer are
                    // not passed on.
                    if (propName.equals("MouseClicked")) {
                        firePropertyChange("MouseClicked", evt.getOldValue(), evt.getNewValue());
                    }
                }
            });
        }
        
        return baltsemLayer;
    }
	
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.add(new MapPanel());
        frame.pack();
        frame.setVisible(true);
    }
}
