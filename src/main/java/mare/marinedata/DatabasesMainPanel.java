/*
 * Builds the marine-data module screen: a menu bar on top and a split pane with the map panel on
 * the left and the hydrography panel on the right. Each part is created lazily by its getter, and
 * the getters attach property-change listeners that pass events between the parts. Menu commands
 * drive the areas layer, map clicks and area changes go to the request panel, and hydrography
 * events move the map and fill its stations layer. One account dialog is created and shared by
 * both panels.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import mare.Global;
import mare.MyFileFilter;
import mare.Nest;
import mare.Utilities;

import portal.Hydrography;
import portal.HydrographyMasterRecord;
import portal.HydrographyStation;

public class DatabasesMainPanel extends JPanel {
    private MapPanel panelMap = null;
    private HydrographyPanel panelHydrography = null;
    DistDBAccounts distDBAccounts = null;
    MenuBar menuBar = null;
    JSplitPane splitMain = null;

    public DatabasesMainPanel() {
        setLayout(new BorderLayout());

        // getMenuBar runs first and, through getPanelMap, creates the map panel and loads the
        // default areas, so panelMap is set before the component listener below uses it directly.
        add(getMenuBar(), BorderLayout.NORTH);
        add(getSplitMain(), BorderLayout.CENTER);

        this.addComponentListener(new ComponentAdapter() {

            // Set per panel, so the divider is placed only on the first show, after layout has
            // given the split pane a size.
            private boolean isFirstShow = true;

            @Override
            public void componentShown(ComponentEvent e) {
                // The module's menu bar is installed on every show and removed again on hide.
                Utilities.addModuleMenuBar(getMenuBar());
                if(isFirstShow) {
                    e.getComponent().doLayout();
                    // A proportional divider location needs a laid-out size, hence the doLayout
                    // just before it.
                    getSplitMain().setDividerLocation(.5);
                    isFirstShow = false;
                }
                // The time series window reappears only if its toggle button is still selected.
                getPanelHydrography().getFrameTimeSeries().setVisible(getPanelHydrography().getButtonShowTimeSeries().isSelected());
                Global.zoomPanel.setVisible(true);
                // The shared zoom panel drives this map only while the panel is visible;
                // componentHidden removes the listener again.
                Global.zoomPanel.addZoomListener(panelMap.getMapBean());
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                Utilities.clearModuleMenuBar();
                getPanelHydrography().getFrameTimeSeries().setVisible(false);
                Global.zoomPanel.removeZoomListener(panelMap.getMapBean());
            }
        });
    }

    private JSplitPane getSplitMain() {
        if(splitMain == null) {
            splitMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitMain.setOneTouchExpandable(true);
            splitMain.add(getPanelMap());
            splitMain.add(getPanelHydrography());
        }
        return splitMain;
    }

   public HydrographyPanel getPanelHydrography() {
        if(panelHydrography == null) {
            panelHydrography = new HydrographyPanel();
            // Both panels get the same account dialog from getDistDBAccounts.
            panelHydrography.setDistDBAccounts(getDistDBAccounts());
            panelHydrography.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    // Event names are compared with ==, so a sender must pass the same interned
                    // string constant or literal for a branch to match.
                    if(propName == "ShowStations") {
                        Hydrography hydro = (Hydrography) evt.getNewValue();
                        // Centres the map on the hydrography's centre point and fills the stations
                        // layer with its stations.
                        getPanelMap().getMapBean().setCenter(hydro.getLatCentre(), hydro.getLonCentre());
                        getPanelMap().getStationsLayer().setStationsList(hydro);
                    } else if(propName == "SelectStation") {
                        HydrographyStation st = (HydrographyStation) evt.getNewValue();
                        // The station is picked on the map by its latitude and longitude.
                        getPanelMap().getStationsLayer().selectStation(st.getLat(), st.getLon());
                    }
                }
            });
        }
        return panelHydrography;
    }

    public MapPanel getPanelMap() {
        if(panelMap == null) {
            panelMap = new MapPanel();
            panelMap.setDistDBAccounts(getDistDBAccounts());
            // The listener is added before readDefaultAreas, so the first ALL_AREAS_CHANGED
            // already reaches the request panel.
            panelMap.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    // Selected polygon/area name
                    if(propName == AreasLayer.MOUSE_CLICKED) {
                        String regionName = (String) evt.getNewValue();
                        // The START_EDITING marker from a right click is not an area name and is
                        // not forwarded.
                        if(!regionName.equals(AreasLayer.START_EDITING)) {
                            // Send the polygon to request panel for data analysis
                            getPanelHydrography().getRequestPanel().selectArea(regionName);
                        }
                    // Update the list of areas
                    } else if(propName == AreasLayer.ALL_AREAS_CHANGED) {
                        // Only the areas are passed on; their names are the map keys.
                        Map<String, NamedArea> allAreas = (Map<String, NamedArea>) evt.getNewValue();
                        getPanelHydrography().getRequestPanel().setAreas(allAreas.values());
                    // Station is selected, show series in the time series panel
                    } else if(propName == "StationSelected") {
                        // The map's selected station record is shown in the hydrography panel.
                        getPanelHydrography().showStation((HydrographyMasterRecord) evt.getNewValue());
                    }
                }
            });
            // Read all known marine stations
            panelMap.getAreasLayer().readDefaultAreas();
        }
        return panelMap;
    }

    public MenuBar getMenuBar(){
        if(menuBar == null) {
            menuBar = new MenuBar();
            // Gives the menu bar the map's layer handler, which creates the map panel if it does
            // not exist yet.
            menuBar.setLayerHandler(getPanelMap().getMapLayerHandler());
            menuBar.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    if(propName == "PolygonNew") {
                        getPanelMap().getAreasLayer().startAddingPolygon();
                    } else if(propName == "CircleNew") {
                        getPanelMap().getAreasLayer().startAddingCircle();
                    } else if(propName == "PolygonAddNode") {
                        getPanelMap().getAreasLayer().addNode();
                    } else if(propName == "PolygonDeleteNode") {
                        getPanelMap().getAreasLayer().deleteNode();
                    } else if(propName == "AreaDelete") {
                        getPanelMap().getAreasLayer().deleteSelectedArea();
                    } else if(propName == "AreaDeleteAll") {
                        getPanelMap().getAreasLayer().deleteAllPolygons();
                    } else if(propName == "PolygonRestore") {
                        // Restore reloads the bundled station CSV, replacing every area; the two
                        // entries below load bundled XML area files instead.
                        getPanelMap().getAreasLayer().readDefaultAreas();
                    } else if(propName == "PolygonDefault") {
                        getPanelMap().getAreasLayer().readAllAreas(Nest.class.getResourceAsStream("/props/hydrographicPolygons.areas"));
                    } else if(propName == "PolygonBaltsem") {
                        getPanelMap().getAreasLayer().readAllAreas(Nest.class.getResourceAsStream("/props/baltsem.areas"));
                    } else if(propName == "PolygonRead") {
                        JFileChooser chooser = new JFileChooser();
                        MyFileFilter filter = new MyFileFilter();
                        filter.addExtension("areas");
                        filter.setDescription("XML format");
                        chooser.setFileFilter(filter);
                        if (chooser.showOpenDialog(Global.mainFrame) == JFileChooser.APPROVE_OPTION) {
                            File file = chooser.getSelectedFile();
                            String ext = filter.getExtension(file);
                            // A chosen name without the areas extension gets it appended, e.g.
                            // baltic becomes baltic.areas and baltic.txt becomes baltic.txt.areas;
                            // the extension test ignores case.
                            if (ext == null || ext.compareToIgnoreCase("areas") != 0) {
                                file = new File(file.getPath() + ".areas");
                            }
                            getPanelMap().getAreasLayer().readAllAreas(file);
                        }
                    } else if(propName == "StationsRead") {
                        JFileChooser chooser = new JFileChooser();
                        MyFileFilter filter = new MyFileFilter();
                        filter.addExtension("csv");
                        filter.setDescription("CSV file");
                        chooser.setFileFilter(filter);
                        if (chooser.showOpenDialog(Global.mainFrame) == JFileChooser.APPROVE_OPTION) {
                            File file = chooser.getSelectedFile();
                            String ext = filter.getExtension(file);
                            // Same rule with csv; the stations read then replace all current
                            // areas.
                            if (ext == null || ext.compareToIgnoreCase("csv") != 0) {
                                file = new File(file.getPath() + ".csv");
                            }
                            getPanelMap().getAreasLayer().readAllStations(file);
                        }
                    } else if(propName == "PolygonSave") {
                        JFileChooser chooser = new JFileChooser();
                        MyFileFilter filter = new MyFileFilter();
                        filter.addExtension("areas");
                        filter.setDescription("XML format");
                        chooser.setFileFilter(filter);
                        if (chooser.showSaveDialog(Global.mainFrame) == JFileChooser.APPROVE_OPTION) {
                            File file = chooser.getSelectedFile();
                            String ext = filter.getExtension(file);
                            // Saving uses the same extension rule, and an existing file under the
                            // final name is overwritten without a prompt.
                            if (ext == null || ext.compareToIgnoreCase("areas") != 0) {
                                file = new File(file.getPath() + ".areas");
                            }
                            getPanelMap().getAreasLayer().saveAllAreas(file);
                        }
                    } else if(propName == "DistDB_Accounts") {
                        // Shows the shared account dialog; its position is set by the window
                        // listener added on creation.
                        getDistDBAccounts().setVisible(true);
                    }
                }
            });
        }
        return menuBar;
    }

    public DistDBAccounts getDistDBAccounts() {
        if(distDBAccounts == null) {
            distDBAccounts = new DistDBAccounts();
            // Servers are fetched once, when the dialog is first created.
            Map<Integer, ServerProperties> servers = DistDBServletAccess.getServers();
            distDBAccounts.setServers(servers);

            distDBAccounts.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened( WindowEvent e ){
                    Component parent = Global.mainFrame;
                    // Each time the window opens it is placed 20 pixels left of and 50 pixels
                    // below the main frame's corner.
                    getDistDBAccounts().setLocation(parent.getX() - 20, parent.getY() + 50);
                }
            });
        }
        return distDBAccounts;
    }
}
