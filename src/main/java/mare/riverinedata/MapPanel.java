/*
 * Map panel built on OpenMap's BasicMapPanel. The constructor sets an orthographic projection from
 * the shared Global centre, scale and size and installs a mouse delegator. It then registers
 * graticule, river-loads and country layers with a LayerHandler, which it adds to the map handler.
 * Layers are created lazily and configured from classpath property files under their own prefixes,
 * which getLayerByMarker later matches. The river and SMHI layers re-fire their data-request
 * property events from this panel, so outside code can listen on the panel instead of on each
 * layer.
 */
package mare.riverinedata;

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
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

import mare.CountryLayer;
import mare.Global;
import mare.Nest;

public class MapPanel extends BasicMapPanel {
  private MouseDelegator mouseDelegator = null;
  private LayerHandler layerHandler = null;
  private Properties props = null;

  RiverLoadsLayer riverLayer = null;
  SMHIHypeLayer hypeLayer = null;
  CountryLayer countryLayer = null;
  GraticuleLayer graticuleLayer = null;

  public MapPanel() {
    ProjectionFactory factory = new ProjectionFactory();
    getMapBean()
        .setProjection(
            factory.makeProjection(new OrthographicLoader(), Global.mapCenter,
                Global.mapScale * .41f, Global.mapSize.width,
                Global.mapSize.height));

    // Initialize and add a default mouse delegator
    mouseDelegator = new MouseDelegator();
    // The delegator must exist before this call, since setMapMouseMode goes through it.
    setMapMouseMode("Gestures");
    mapHandler.add(new OMMouseMode());
    mapHandler.add(mouseDelegator);

    // Add layers to map
    props = getProps();
    layerHandler = new LayerHandler();
    layerHandler.addLayer(getGraticuleLayer());
    layerHandler.addLayer(getRiverLayer());
    layerHandler.addLayer(getCountryLayer());
    mapHandler.add(layerHandler);
  }

  private Layer getCountryLayer() {
    if (countryLayer == null) {
      countryLayer = new CountryLayer();
      Properties props = new Properties();

      // The country layer reads its own file rather than the shared riverine properties; on an
      // IOException a hint is printed and the layer is configured from the empty Properties.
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
   * Linear scan that stops at the first layer whose property prefix equals the marker; for
   * example, "riverloads" finds the river layer. It returns null when no layer matches.
   */
  public Layer getLayerByMarker(String layerMarker) {
    Layer[] layers = layerHandler.getLayers();
    Layer found = null;
    for (int i = 0; (found == null) && (i < layers.length); i++) {
      if (layers[i].getPropertyPrefix().equals(layerMarker)) {
        found = layers[i];
      }
    }
    return found;
  }

  public void setMapMouseMode(String modeID) {
    mouseDelegator.setActiveMouseModeWithID(modeID);
  }

  public LayerHandler getMapLayerHandler() {
    return layerHandler;
  }

  public RiverLoadsLayer getRiverLayer() {
    if (riverLayer == null) {
      riverLayer = new RiverLoadsLayer();
      riverLayer.setProperties("riverloads", props);
      riverLayer.setVisible(true);
      // Only the ESRI-record request event is forwarded, with its old and new values; other
      // property changes of the layer stay local to it.
      riverLayer.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          String propName = evt.getPropertyName();
          if (propName == "RequestDataForESRIRecord") {
            MapPanel.this.firePropertyChange(propName, evt.getOldValue(), evt
                .getNewValue());
          }
        }
      });
    }
    return riverLayer;
  }

  /**
   * Built lazily like the river layer, under prefix "hypeloads", and forwards its SMHI ESRI-record
   * request event from this panel.
   */
  public SMHIHypeLayer getHypeLayer() {
    if (hypeLayer == null) {
      hypeLayer = new SMHIHypeLayer();
      hypeLayer.setProperties("hypeloads", props);
      hypeLayer.setVisible(true);
      hypeLayer.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          String propName = evt.getPropertyName();
          if (propName == "SMHIRequestDataForESRIRecord") {
            MapPanel.this.firePropertyChange(propName, evt.getOldValue(), evt
                .getNewValue());
          }
        }
      });
    }
    return hypeLayer;
  }

  /**
   * Loads the riverine properties once and caches them; on an IOException a hint is printed and
   * the empty Properties are kept, so later calls do not retry.
   */
  private Properties getProps() {
    if (props == null) {
      props = new Properties();
      try (InputStream in = Nest.class.getResourceAsStream("/props/riverine.properties")) {
        props.load(in);
      } catch (IOException e) {
        System.err.println("Check file:/props/riverine.properties");
      }
    }
    return props;
  }

  public MouseDelegator getMouseDelegator() {
    return mouseDelegator;
  }

  /**
   * Standalone entry point that shows the panel in an 800x600 window.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame("Test of MapPanel ...");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    MapPanel pnMap = new MapPanel();
    frame.getContentPane().add(pnMap);
    frame.pack();
    frame.setSize(800, 600);
    frame.setVisible(true);
  }

}
