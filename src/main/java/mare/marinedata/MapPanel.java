/*
 * Builds an OpenMap panel with an orthographic projection whose center, scale and size come from
 * Global. The constructor then registers gesture mouse handling and five layers: graticule,
 * stations, country, areas and topography. Each layer is created lazily by its getter and
 * configured from marine.properties, which is loaded once into props; the country layer reads its
 * own file instead. Listeners on the layers send topography mouse text to the status line. They
 * also re-fire station-selection and area events as property changes of this panel, so outside
 * code listens only to the panel.
 */
package mare.marinedata;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.layer.GraticuleLayer;
import com.bbn.openmap.proj.OrthographicLoader;
import com.bbn.openmap.proj.ProjectionFactory;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

import mare.CountryLayer;
import mare.Global;
import mare.Nest;
import mare.databases.topography.Topography;
import mare.databases.topography.TopographyLayer;

/**
 * Map with layers.
 *
 */
public class MapPanel extends BasicMapPanel {

    private MouseDelegator mouseDelegator = null;
    private LayerHandler layerHandler = null;
    TopographyLayer topoLayer = null;
    private Properties props = null;
    StationsLayer stationsLayer = null;
    AreasLayer areasLayer = null;
    CountryLayer countryLayer = null;
    GraticuleLayer graticuleLayer = null;
    private Topography topography = null;

    /**
     * Constructor.
     */
    public MapPanel() {
        topography = new Topography();

        ProjectionFactory factory = new ProjectionFactory();
        // The projection scale is the global scale multiplied by 0.41; later changes go through
        // setMapScale and changeMapScale.
        getMapBean().setProjection(factory.makeProjection(new OrthographicLoader(),
                Global.mapCenter, Global.mapScale * 0.41f,
                Global.mapSize.width, Global.mapSize.height));

        mouseDelegator = new MouseDelegator();
        // mouseDelegator is created on the line above, so this call does not meet a null field.
        setMapMouseMode("Gestures");

        mapHandler.add(new OMMouseMode());
        mapHandler.add(mouseDelegator);

        // props must be set before the layer getters below run, because each of them passes the
        // props field to setProperties.
        props = getProps();

        layerHandler = new LayerHandler();
        // The layers are added in this order: graticule, stations, country, areas, topography;
        // each getter builds its layer on this first call.
        layerHandler.addLayer(getGraticuleLayer());
        layerHandler.addLayer(getStationsLayer());
        layerHandler.addLayer(getCountryLayer());
        layerHandler.addLayer(getAreasLayer());
        layerHandler.addLayer(getTopoLayer());
        mapHandler.add(layerHandler);
    }

    private Layer getTopoLayer() {
        if (topoLayer == null) {
            topoLayer = new TopographyLayer();
            topoLayer.setTopography(topography);
            topoLayer.setProperties("topography", props);
            topoLayer.setVisible(true);
            topoLayer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    // Mouse moves show the layer's text value in the status line, and leaving the
                    // map clears that line.
                    if (propName == "mouseMoved") {
                        Global.setStatusLine((String) evt.getNewValue());
                    } else if (propName == "mouseExited") {
                        Global.setStatusLine("");
                    }
                }
            });
        }
        return topoLayer;
    }

    private Layer getCountryLayer() {
        if (countryLayer == null) {
            countryLayer = new CountryLayer();
            Properties props = new Properties();
            // The country layer uses its own properties file; on an IOException only a message is
            // printed, and the layer gets whatever was loaded.
            try (InputStream in = Nest.class.getResourceAsStream("/props/country.properties")) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Check properties file for the country layer");
            }
            countryLayer.setProperties("country", props);
        }
        return countryLayer;
    }

    private Layer getGraticuleLayer() {
        if (graticuleLayer == null) {
            graticuleLayer = new GraticuleLayer();
            graticuleLayer.setProperties("graticule", props);
        }
        return graticuleLayer;
    }

    /**
     * Get layer by identification marker ("topography", "drawing" and so on).
     *
     * @param layerMarker Layer identification marker.
     * @return Layer with marker.
     */
    public Layer getLayerByMarker(String layerMarker) {
        Layer[] layers = layerHandler.getLayers();
        Layer l = null;

        // The loop stops at the first layer whose prefix matches, for example "stations" or
        // "drawing", and returns null when none matches.
        for (int i = 0; l == null && i < layers.length; i++) {
            if (layers[i].getPropertyPrefix().equals(layerMarker)) {
                l = layers[i];
            }
        }
        return l;
    }

    public void changeMapScale(double coef) {
        // Multiplies the current scale, e.g. coef 0.5 turns a scale of 1000000 into 500000.
        getMapBean().setScale((float) coef * getMapBean().getScale());
    }

    /**
     * Set map center to current location.
     */
    public void setMapCenter(LatLonPoint mapCenter) {
        getMapBean().setCenter(mapCenter);
    }

    /**
     * Set map scale.
     */
    public void setMapScale(float mapScale) {
        getMapBean().setScale(mapScale);
    }

    /**
     * Set mouse mode to parameter.
     *
     * @param modeID ID for map mode.
     */
    public void setMapMouseMode(String modeID) {
        mouseDelegator.setActiveMouseModeWithID(modeID);
    }

    /**
     * Get map layer handler.
     *
     * @return layerHandler Layer handler.
     */
    public LayerHandler getMapLayerHandler() {
        return layerHandler;
    }

    /**
     * Get layer for showing stations on the map.
     *
     * @return stationsLayer
     */
    public StationsLayer getStationsLayer() {
        if (stationsLayer == null) {
            stationsLayer = new StationsLayer();
            stationsLayer.setProperties("stations", props);
            stationsLayer.setVisible(true);
            stationsLayer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    // Station selection is re-fired with the layer's old and new values unchanged.
                    if (propName == "StationSelected") {
                        // трансляция сообщения от StationsLayer об отметке (выборе) станции
                        firePropertyChange(propName, evt.getOldValue(), evt.getNewValue());
                    }

                }
            });
        }
        return stationsLayer;
    }

    public AreasLayer getAreasLayer() {
        if (areasLayer == null) {
            areasLayer = new AreasLayer();
            areasLayer.setProperties("drawing", props);
            areasLayer.setVisible(true);
            areasLayer.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    if (propName == "AllAreasChanged") {
                        // After all areas change, the mouse goes back to gesture mode before the
                        // event is passed on.
                        setMapMouseMode("Gestures");
                        firePropertyChange(propName, evt.getOldValue(), evt.getNewValue());
                    } else if (propName == "PolygonMouseClicked") {

                        // трансляция сообщения от AreasLayer об отметке (выборе) полигона
                        firePropertyChange(propName, evt.getOldValue(), evt.getNewValue());
                    }

                }
            });
        }
        return areasLayer;
    }

    private Properties getProps() {
        // The file is loaded only on the first call; later calls return the cached object.
        if (props == null) {
            props = new Properties();
            try (InputStream in = Nest.class.getResourceAsStream("/props/marine.properties")) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Check file:/props/marine.properties");
            }
        }
        return props;
    }

    /**
     * @return the mouseDelegator
     */
    public MouseDelegator getMouseDelegator() {
        return mouseDelegator;
    }

    /**
     * Set accounts for connection to distributed databases 
     * 
     * @param distDBAccounts Accounts
     */
    public void setDistDBAccounts(DistDBAccounts distDBAccounts) {
        // This creates the stations layer if it does not exist yet, so it works even before the
        // layer is shown.
        getStationsLayer().setDistDBAccounts(distDBAccounts);
    }

    /**
     * Run testing program.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test of MapPanel ...");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        MapPanel pnMap = new MapPanel();
        frame.getContentPane().add(pnMap);
        frame.pack();
        // setSize after pack replaces the packed size with 800 by 600.
        frame.setSize(800, 600);
        frame.setVisible(true);
    }
}
