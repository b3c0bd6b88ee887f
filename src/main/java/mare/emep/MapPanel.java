/*
 * Builds the map view for EMEP data: an orthographic OpenMap map bean in a layered pane, carrying
 * a graticule, a highlight layer, the data grid layer and several area shape layers, plus
 * non-modal dialogs for querying, area calculation, palette editing and time series. Menu, query
 * panel and layer events arrive as property change events keyed by name. Slow work (reading the
 * catalogue, loading data, fetching a time series) runs in SwingWorkers, with results applied in
 * done() on the event thread. One DataHandler holds the loaded data and is shared by the data
 * layer, the status line and the area calculations. Showing and hiding the panel attaches and
 * detaches the module menu bar, the dialogs and the zoom listener.
 */
package mare.emep;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.OMMouseMode;
import com.bbn.openmap.gui.BasicMapPanel;
import com.bbn.openmap.layer.GraticuleLayer;
import com.bbn.openmap.layer.shape.ESRIPoly;
import com.bbn.openmap.layer.shape.ESRIPolygonRecord;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.OrthographicLoader;
import com.bbn.openmap.proj.ProjectionFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import mare.AreaProperties;
import mare.Global;
import mare.HighlightLayer;
import mare.MyAreaShapeLayer;
import mare.MyJButton;
import mare.MyZoomPanel;
import mare.Nest;
import mare.Palette;
import mare.PalettePanel;
import mare.Utilities;

/**
 * Most child parts are built lazily by getters on first use, so these fields stay null until then.
 * Code that reads a field directly, such as emepDataLayer or highlightLayer, relies on the
 * constructor having already called the matching getter.
 */
public class MapPanel extends BasicMapPanel {

    private GraticuleLayer graticuleLayer = null;
    private MyAreaShapeLayer countryLayer = null;
    private MyAreaShapeLayer watershedLayer = null;
    private MyAreaShapeLayer seasLayer = null;
    private MyAreaShapeLayer lakesLayer = null;
    private MyAreaShapeLayer baltsemLayer = null;
    private MyAreaShapeLayer plcLayer = null;
    private MyAreaShapeLayer sanbaltsLayer = null;
    private EmepDataLayer emepDataLayer = null;
    private HighlightLayer highlightLayer = null;
    private MouseDelegator mouseDelegator = null;
    private LayerHandler layerHandler = null;
    private Properties props = null;
    /**
     * Holds the last requested data and its metadata. The data layer draws from it, the status
     * line reads its unit, and area calculations read its grid.
     */
    private DataHandler emepDataHandler = new DataHandler();
    /**
     * Resolved through Nest's class as a resource; the leading slash makes it an absolute
     * classpath name rather than one relative to Nest's package.
     */
    private final String propsFileName = "/props/emep.properties";
    private MenuBar menuBar = null;
    private CalculationPanel pnCalculation = null;
    private JLayeredPane layeredPane = new JLayeredPane();
    private JDialog dlgCalculation = null;
    private JDialog dlgPalette = null;
    private PalettePanel pnPalette = null;
    private JButton buttonApply = null;
    private JDialog dlgQuery = null;
    private JDialog dlgTimeSeries = null;
    private QueryPanel panelQuery = null;
    /**
     * MetaDataRow of the latest request, written by the request worker and read by the mouse-move
     * handler. While it is null, mouse moves leave the status line untouched.
     */
    private MetaDataRow row = null;
    private TimeSeriesGraph graph = null;

    /**
     * Order matters here: the properties are loaded before any layer getter runs, because each
     * getter passes props to setProperties. The delegator is also created before setMapMouseMode,
     * which dereferences it.
     */
    public MapPanel() {
        props = new Properties();
        try (java.io.InputStream in = Nest.class.getResourceAsStream(propsFileName)) {
            props.load(in);
        } catch (IOException e) {
            // A read failure is only reported; props then stays empty or partial, and the layers
            // are set up from whatever keys it holds.
            System.err.println("Check properties file:" + propsFileName);
        }

        ProjectionFactory factory = new ProjectionFactory();
        // The projection is centred on Global.mapCenter and sized to Global.mapSize. With a
        // Global.mapScale of 5,000,000, the scale passed is 10,000,000.
        getMapBean().setProjection(
                factory.makeProjection(
                new OrthographicLoader(),
                Global.mapCenter, Global.mapScale * 2f, // map scale is 1:(2 * scale)
                Global.mapSize.width,
                Global.mapSize.height));

        mouseDelegator = new MouseDelegator();
        setMapMouseMode("Gestures");

        OMMouseMode mouseMode = new OMMouseMode();
        mapHandler.add(mouseMode);            //To listen on mouse input
        mapHandler.add(mouseDelegator);      //To process mouse input

        //To show layers on map and flip their visibility
        layerHandler = new LayerHandler();
        // The order of these calls fixes the order of layers in the handler's list, which OpenMap
        // uses for stacking: the front of the list is drawn on top, and countries come last.
        layerHandler.addLayer(getGraticuleLayer());
        layerHandler.addLayer(getHighlightLayer());
        layerHandler.addLayer(getEmepDataLayer());
        layerHandler.addLayer(getWatershedLayer());
        layerHandler.addLayer(getSanbaltsLayer());
        layerHandler.addLayer(getBaltsemLayer());
        layerHandler.addLayer(getPlcLayer());
        layerHandler.addLayer(getSeasLayer());
        layerHandler.addLayer(getLakesLayer());
        layerHandler.addLayer(getCountryLayer());

        // Adding the handler to the map handler lets the bean context connect it to the map bean,
        // which then shows the layers marked visible.
        mapHandler.add(layerHandler);

        // JLayeredPane has no layout manager, so the map bean needs explicit bounds. The show and
        // resize listeners below keep it matched to the pane.
        getMapBean().setLocation(0,0);
        getMapBean().setSize(Global.mapSize);

        // A null cursor makes the pane inherit its parent's cursor, including the wait cursor set
        // elsewhere.
        layeredPane.setCursor(null);
        layeredPane.add(getMapBean(), JLayeredPane.DEFAULT_LAYER);

        setLayout(new BorderLayout());
        add(layeredPane, BorderLayout.CENTER);

        // Ties module-wide state to this panel's visibility. On show, it installs this module's
        // menu bar, reopens each dialog whose menu item or query selection is still set, and
        // registers the map bean with the shared zoom panel. On hide, it undoes each of these.
        addComponentListener(new ComponentAdapter() {

            public void componentShown(ComponentEvent e) {
                Utilities.addModuleMenuBar(getMenuBar());
                // The query dialog reopens when any button in the menu's group is selected;
                // closing that dialog clears the group, so a closed dialog stays closed.
                getDlgQuery().setVisible(getMenuBar().getButtonGroup().getSelection() != null);
                getDlgCalculation().setVisible(getMenuBar().getItemCalculate().isSelected());
                getDlgPalette().setVisible(getMenuBar().getItemPalette().isSelected());
                getMapBean().setSize(layeredPane.getSize());
                Global.zoomPanel.setVisible(true);
                // Adding on every show and removing on every hide keeps the map bean registered
                // with the shared zoom panel only while this panel is visible.
                Global.zoomPanel.addZoomListener(getMapBean());
            }

            public void componentHidden(ComponentEvent e) {
                Utilities.clearModuleMenuBar();
                getDlgQuery().setVisible(false);
                getDlgCalculation().setVisible(false);
                getDlgPalette().setVisible(false);
                Global.zoomPanel.removeZoomListener(getMapBean());
            }

            public void componentResized(ComponentEvent e) {
                getMapBean().setSize(layeredPane.getSize());
            }

        });
    }

    ///// child windows creations------------------------------

    JLayeredPane getLayeredPane() {
        return layeredPane;
    }

    /**
     * Built once on first call. Its panel is given the layer handler and reports "clearHistory"
     * (drop the highlighted area) and "calculateForAll" (run calculateAll) as property changes.
     * Its opening position reads the query dialog's y, so opening it also builds the query dialog
     * if needed.
     */
    private JDialog getDlgCalculation() {
        if (dlgCalculation == null) {
            dlgCalculation = new JDialog(Global.mainFrame, "Calculation");
            dlgCalculation.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    // Keeps the menu's check item in step when the user closes the window with its
                    // own close control.
                    getMenuBar().getItemCalculate().setSelected(false);
                }

                public void windowOpened(WindowEvent e) {
                    Component parent = dlgCalculation.getParent();
                    // Placed 30 pixels left of the main frame's left edge, level with the query
                    // dialog's top.
                    dlgCalculation.setLocation(parent.getX() - 30, getDlgQuery().getY());
                }
            });
            dlgCalculation.setVisible(false);
            dlgCalculation.setModal(false);
            // pnCalculation is assigned only here, so omGraphic_Clicked and calculateAll depend on
            // this getter having run.
            pnCalculation = new CalculationPanel(layerHandler);
            pnCalculation.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                        if (propName == "clearHistory") {
                            highlightLayer.setArea(null);
                        } else if (propName == "calculateForAll") {
                            calculateAll();
                        }
                    }
                }
            );
            dlgCalculation.getContentPane().add(pnCalculation);
            dlgCalculation.pack();
        }
        return dlgCalculation;
    }

    /**
     * Finds each map layer whose name equals the layer chosen in the calculation panel and runs
     * omGraphic_Clicked on every graphic carrying a shape index, as if each area had been clicked
     * in turn. Each call overwrites the panel and highlight, so afterwards they show the last area
     * handled. It runs synchronously on the calling thread.
     */
    private void calculateAll() {
        AreaProperties areaProps = null;
        String layerName = pnCalculation.getSelectedLayerName();
        Integer shpID = null;
        // getMapLayers returns the layers currently on the map, so a hidden layer with the chosen
        // name is not processed.
        Layer[] layers = layerHandler.getMapLayers();
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].getName().equals(layerName)) {
                MyAreaShapeLayer layer = (MyAreaShapeLayer)layers[i];
                OMGraphicList omgl = layer.getList();
                OMGraphic omg;
                // A layer whose graphic list is still null is skipped entirely.
                if ( omgl != null) {
                    Iterator iterator = omgl.iterator();
                    while (iterator.hasNext()) {
                        omg = (OMGraphic)iterator.next();
                        shpID = (Integer)omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
                        if (shpID != null) {
                            areaProps = layer.getAreaProperties(shpID);
                            omGraphic_Clicked(areaProps);
                        } else {
                            System.out.println("MapPanel: calculateAll: shpID is null");
                        }
                    }
                }
            }
        }
    }

    /**
     * Created once, non-modal and hidden. Its windowClosing clears the menu's button group, which
     * is the same test componentShown uses to decide whether to reopen it.
     */
    private JDialog getDlgQuery() {
        if (dlgQuery == null) {
            dlgQuery = new JDialog(Global.mainFrame, "Query EMEP");
            dlgQuery.setModal(false);
            dlgQuery.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    getMenuBar().getButtonGroup().clearSelection();
                }

                public void windowOpened(WindowEvent e) {
                    Component parent = dlgQuery.getParent();
                    // The right edge sits 30 pixels past the frame's right edge, 50 below its top.
                    // For example, a frame at x=100 with width 1000 and a dialog width of 300
                    // gives x=830.
                    dlgQuery.setLocation(parent.getX() + parent.getWidth() - dlgQuery.getWidth() + 30, parent.getY() + 50);
                }


            });
            dlgQuery.getContentPane().add(getPanelQuery());
            // This replaces the constructor's title. It is replaced again by "Query EMEP data"
            // once the catalogue has been read.
            dlgQuery.setTitle("Query deposition data");
            dlgQuery.pack();
            dlgQuery.setVisible(false);
        }
        return dlgQuery;
    }

    /**
     * The dialog shows the single shared TimeSeriesGraph.
     */
    private JDialog getDlgTimeSeries() {
        if (dlgTimeSeries == null) {
            dlgTimeSeries = new JDialog(Global.mainFrame, "Time series");
            dlgTimeSeries.setModal(false);
            dlgTimeSeries.addWindowListener(new WindowAdapter() {

                public void windowOpened(WindowEvent e) {
                    Component parent = dlgTimeSeries.getParent();
                    // Placed 30 pixels left of the frame's left edge and 100 pixels below its top.
                    dlgTimeSeries.setLocation(parent.getX() - 30, parent.getY() + 100);
                }
            });

            dlgTimeSeries.getContentPane().add(getTimeSeriesGraph());
            dlgTimeSeries.setTitle("Time series");
            // The preferred size of 600 by 220 is set before pack, so pack sizes the dialog to it.
            dlgTimeSeries.setPreferredSize(new java.awt.Dimension(600, 220));
            dlgTimeSeries.pack();
            dlgTimeSeries.setVisible(false);
 
        }
        return dlgTimeSeries;
    }

    /**
     * One graph is reused for every click; the click handler clears it before drawing a new
     * series.
     */
    private TimeSeriesGraph getTimeSeriesGraph() {
        if (graph == null) {
            graph = new TimeSeriesGraph();
        }
        return graph;
    }

    /**
     * Built once. Its events work as follows: "RequestClicked" loads data in a worker,
     * "ValidateIsNeeded" re-packs and shows the query dialog, and "CompaundsChanged" unchecks the
     * calculate item and enables the calculate menu only when the new compound name contains
     * "deposition".
     */
    private QueryPanel getPanelQuery() {
        if (panelQuery == null) {
            panelQuery = new QueryPanel();

            panelQuery.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent e) {
                    PropertyChangeEvent evt = e;
                    String propName = evt.getPropertyName();

                    // The comment line, map and time series are cleared before the load starts.
                    // The data is read in a worker, and done() stops the progress bar and, if the
                    // load did not fail, writes the caption from the requested row. The event's
                    // new value must be a MetaDataRow. A failure is printed only in test mode.
                    if (propName == "RequestClicked") {
                        panelQuery.setCommentLines("");
                        getEmepDataLayer().ClearMap();
                        getDlgTimeSeries().setVisible(false);

                        SwingWorker worker = new SwingWorker<Object, Void>() {

                            public Object doInBackground() {
                                row = (MetaDataRow) evt.getNewValue();
                                // Runs off the event thread; it fills the shared DataHandler and
                                // may redraw the data layer.
                                getData(row);
                                return null;
                            }

                            public void done() {
                                row = (MetaDataRow) evt.getNewValue();
                                try {
                                    panelQuery.getProgressBar().stop();
                                    get();
                                    panelQuery.setCommentLines(String.format("<html>%s [%s]. Data from the Norwegian Meteorological Institute, <br>%s</html>",
                                            row.varName, row.varUnit, "<a href='https://emep.int/mscw/mscw_moddata.html'>https://emep.int/mscw/mscw_moddata.html</a>"));
                                } catch (Exception ex) {
                                    if (Global.isTestMode) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        };
                        worker.execute();
                        // The bar is started on the event thread right after execute. Its
                        // visibility is the flag the map-click handler checks to refuse a second
                        // job.
                        panelQuery.getProgressBar().start();

                    } else if (propName == "ValidateIsNeeded") {
                        // also fired from the catalogue worker, so the dialog is packed and shown on the event thread
                        SwingUtilities.invokeLater(() -> setFrameQueryLocation());
                    } else if (propName == "CompaundsChanged") {
                        String newValue = (String) evt.getNewValue();
                        menuBar.getItemCalculate().setSelected(false);
                        // For example, a compound name without "deposition" disables the whole
                        // calculate menu, so no area calculation can start for that data.
                        menuBar.getMenuCalculate().setEnabled(newValue.contains("deposition"));
                    }

                }
            });
        }
        return panelQuery;
    }

    /**
     * Hands the row to the shared data handler. The data layer redraws here only if it exists and
     * is visible; otherwise nothing is redrawn by this call.
     */
    private void getData(MetaDataRow row) {
        emepDataHandler.setData(row);
        if (emepDataLayer != null) {
            if (emepDataLayer.isVisible()) {
                emepDataLayer.doPrepare();
            }
        }
    }

    ///// layers creations------------------------------

    private Layer getCountryLayer() {
        // Each area-layer getter follows the same pattern: build the layer once, read its settings
        // from props under its own prefix, and attach layerChangeListener so clicks can reach the
        // area calculation.
        if (countryLayer == null) {
            countryLayer = new MyAreaShapeLayer();
            countryLayer.setProperties("country", props);
            countryLayer.addPropertyChangeListener(layerChangeListener);
        }
        return countryLayer;
    }

    private Layer getSeasLayer() {
        if (seasLayer == null) {
            seasLayer = new MyAreaShapeLayer();
            seasLayer.setProperties("seas", props);
            // Starts hidden; the seas, lakes and watershed layers do so, while the other area
            // layers keep their default visibility.
            seasLayer.setVisible(false);
            seasLayer.addPropertyChangeListener(layerChangeListener);
        }
        return seasLayer;
    }

    private Layer getLakesLayer() {
        if (lakesLayer == null) {
            lakesLayer = new MyAreaShapeLayer();
            lakesLayer.setProperties("lakes", props);
            lakesLayer.setVisible(false);
            lakesLayer.addPropertyChangeListener(layerChangeListener);
        }
        return lakesLayer;
    }

     private Layer getBaltsemLayer() {
        if (baltsemLayer == null) {
            baltsemLayer = new MyAreaShapeLayer();
            baltsemLayer.setProperties("baltsem", props);
            baltsemLayer.addPropertyChangeListener(layerChangeListener);
        }
        return baltsemLayer;
    }

    private Layer getPlcLayer() {
        if (plcLayer == null) {
            plcLayer = new MyAreaShapeLayer();
            plcLayer.setProperties("plc", props);
            plcLayer.addPropertyChangeListener(layerChangeListener);
        }
        return plcLayer;
    }

    private Layer getSanbaltsLayer() {
        if (sanbaltsLayer == null) {
            sanbaltsLayer = new MyAreaShapeLayer();
            sanbaltsLayer.setProperties("sanbalts", props);
            sanbaltsLayer.addPropertyChangeListener(layerChangeListener);
        }
        return sanbaltsLayer;
    }

    private Layer getWatershedLayer() {
        if (watershedLayer == null) {
            watershedLayer = new MyAreaShapeLayer();
            watershedLayer.setProperties("watershed", props);
            watershedLayer.setVisible(false);
            watershedLayer.addPropertyChangeListener(layerChangeListener);
        }
        return watershedLayer;
    }

    /**
     * Builds the data grid layer with a log-scaled, flipped default palette and wires it to the
     * shared DataHandler. Its mouse events drive the status line and the time-series fetch.
     */
    private EmepDataLayer getEmepDataLayer() {
        if (emepDataLayer == null) {
            emepDataLayer = new EmepDataLayer();
            emepDataLayer.setProperties("emepDataLayer", props);
            Palette palette = new Palette(0.0, 1.0, 1.0);
            palette.setFunctionLimits(0.0, 0.1, 3.0);
            palette.setLogScale(true);
            palette.flip();
            emepDataLayer.setDrawPalette(palette);
            emepDataLayer.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    // A new formatter is made per event; values show with two decimals, so 1.234
                    // appears as 1.23.
                    DecimalFormat df = new DecimalFormat("0.00");
                    String propName = evt.getPropertyName();
                    if (propName == "mouseMoved" && row != null) {
                        // The click hint is shown only when the data's period differs from
                        // MetaDatabase.typeOfData[0] and the calculation dialog is hidden. This
                        // matches the click handler, which fetches a series only while that dialog
                        // is hidden.
                        String comment = !(row.periodOFTime.equals(MetaDatabase.typeOfData[0]) || getDlgCalculation().isVisible()) ? ". &emsp Click the map to get annual time series" : "";
                        Object obj = evt.getNewValue();
                        if (obj != null) {
                            // The new value must be a Double; a null value leaves the status line
                            // as it was.
                            double value = (Double) obj;
                            // -500 marks a point without data
                            Global.setStatusLine(value == DataHandler.NO_DATA ? " " : "<div align=left>" + df.format(value) + " " + emepDataHandler.metadata.varUnit + comment + "</div>");
                        }
                    } else if (propName == "mouseExited") {
                        Global.setStatusLine("");

                    } else if (propName == "mouseClicked") {
                        // Clicks fetch a time series only while the calculation dialog is hidden.
                        // While it is shown, clicks reach the area calculation through
                        // layerChangeListener instead.
                        if (!getDlgCalculation().isVisible()) {
                            SwingWorker worker = new SwingWorker() {

                                java.awt.event.MouseEvent e;
                                Point2D[] ts;

                                {
                                    // The instance initializer captures the mouse event when the
                                    // worker is constructed on the event thread, before execute is
                                    // called.
                                    e = (java.awt.event.MouseEvent) evt.getNewValue();
                                }

                                public Object doInBackground() {
                                    // Reads the series under the clicked pixel using the layer's
                                    // current projection.
                                    ts = getEmepDataLayer().getTimeSeries(e.getX(), e.getY(), getEmepDataLayer().getProjection());
                                    return null;
                                }

                                public void done() {
                                    getTimeSeriesGraph().clearGraphTS();
                                    // A series needs at least two points to be drawn. With fewer,
                                    // the graph stays cleared and the dialog is left as it was.
                                    if (ts != null && ts.length > 1) {
                                        getTimeSeriesGraph().setData(emepDataHandler.metadata.year, ts);
                                        getTimeSeriesGraph().drawGraphTS();
                                        getDlgTimeSeries().setVisible(true);
                                        if (Global.isTestMode) {
                                            for (Point2D d : ts) {
                                                System.out.printf("%f %f %n", d.getX(), d.getY());
                                            }
                                        }
                                    }
                                    // The bar is stopped even when nothing was drawn, which frees
                                    // the busy check for the next click.
                                    panelQuery.getProgressBar().stop();
                                }
                            };
                            // The progress bar's visibility is a busy flag shared with the data
                            // request. While a load or another series fetch is running, the click
                            // is dropped and the worker never runs.
                            if (!panelQuery.getProgressBar().isVisible()) {
                                worker.execute();
                                panelQuery.getProgressBar().start();
                            } else {
                                if (Global.isTestMode) {
                                System.out.println("I am too busy, sorry");
                                }
                            }
                        }
                    }
                }
            });
            // The layer reads the same DataHandler that the request worker fills.
            emepDataLayer.setDataHandler(emepDataHandler);
            emepDataLayer.setVisible(true);
        }
        return emepDataLayer;
    }

    private Layer getHighlightLayer() {
        if (highlightLayer == null) {
            highlightLayer = new HighlightLayer();
            highlightLayer.setProperties("hightlight", props);
        }
        return highlightLayer;
    }

    private Layer getGraticuleLayer() {
        if (graticuleLayer == null) {
            graticuleLayer = new GraticuleLayer();
            graticuleLayer.setProperties("graticule", props);
        }
        return graticuleLayer;
    }

    /**
     * Built once and given the layer handler. Every menu event runs through a worker, and done()
     * applies "Palette", "Interpolate" and "showCalculationPanel" on the event thread.
     */
    public MenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = new MenuBar();
            menuBar.setLayerHandler(layerHandler);

            menuBar.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent event) {
                    PropertyChangeEvent evt = event;
                        // The catalogue is read and the query's lists refilled in the worker; the
                        // dialog is rebuilt and shown on the event thread. The wait cursor is set
                        // before the worker starts.
                        SwingWorker worker = new SwingWorker<Object, Void>() {

                            public Object doInBackground() {
                                // No other event name does background work, so for them the worker
                                // only defers handling to done().
                                if (evt.getPropertyName() == "getEMEPData") {
                                    getPanelQuery().setMetaData(Opendap_emep.emepReporting.get(getPanelQuery().getComboReport().getSelectedItem()));
                                }
                                return null;
                            }

                            public void done() {
                                String propName = evt.getPropertyName();
                                if (propName == "Palette") {
                                    // The event's boolean value decides whether the palette dialog
                                    // is shown or hidden.
                                    changePalette((boolean) evt.getNewValue());
                                } else if (propName == "Interpolate") {
                                    // The new interpolation flag takes effect only once doPrepare
                                    // redraws the layer.
                                    emepDataLayer.setInterpolateValues((boolean) evt.getNewValue());
                                    emepDataLayer.doPrepare();
                                } else if (propName == "showCalculationPanel") {
                                    getDlgCalculation().setVisible((boolean) evt.getNewValue());
                                } else if (propName == "getEMEPData") {
                                    // The report shown in the query dialog's report combo
                                    // supplies the query metadata. The content pane and title are
                                    // rebuilt here, replacing the title set when the dialog was
                                    // created.
                                    getDlgQuery().getContentPane().removeAll();
                                    getDlgQuery().getContentPane().add(getPanelQuery());
                                    getDlgQuery().setTitle("Query EMEP data");
                                    setFrameQueryLocation();
                                }
                                // The default cursor is restored for every event name, including
                                // ones no branch handles.
                                Utilities.setDefaultCursor();
                            }
                        };
                        Utilities.setWaitCursor();
                        worker.execute();
                    }
                }
            );
        }
        return menuBar;
    }

    private PalettePanel getPnPalette() {
        if (pnPalette == null) {
            // The panel is built with the Apply button placed inside it.
            pnPalette = new PalettePanel(true, getButtonApply());
        }
        return pnPalette;
    }

    /**
     * Apply gives the palette panel's current palette to the data layer and redraws the layer if
     * it is visible.
     */
    private Component getButtonApply() {
        if (buttonApply == null) {
            buttonApply = new MyJButton("Apply");
            buttonApply.setToolTipText(Global.getTip("PalettePanel.btFlipPalette"));
            buttonApply.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    emepDataLayer.setDrawPalette(getPnPalette().getPalette());
                    if (emepDataLayer != null) {
                        if (emepDataLayer.isVisible()) {
                            emepDataLayer.doPrepare();
                        }
                    }
                }
            });
        }
        return buttonApply;
    }

    /**
     * pack runs on every call, not only the first, so the dialog refits after the palette panel
     * changes.
     */
    private JDialog getDlgPalette() {
        if (dlgPalette == null) {
            dlgPalette = new JDialog(Global.mainFrame, "Palette");
            dlgPalette.setVisible(false);
            dlgPalette.setModal(false);
            dlgPalette.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    getMenuBar().getItemPalette().setSelected(false);
                }

                public void windowOpened(WindowEvent e) {
                    Component parent = dlgPalette.getParent();
                    // Bottom-right placement: the right edge sits 30 pixels past the frame's right
                    // edge, and the bottom sits 40 pixels above the frame's bottom.
                    dlgPalette.setLocation(parent.getX() + parent.getWidth() - dlgPalette.getWidth() + 30, parent.getY() + parent.getHeight() - dlgPalette.getHeight() - 40);
                }
            });
            dlgPalette.getContentPane().add(getPnPalette());
            dlgPalette.pack();
        }
        dlgPalette.pack();
        return dlgPalette;
    }

    /**
     * The panel receives the result of clone() on the layer's palette. The map picks up edits when
     * Apply hands the panel's palette back to the layer and redraws it.
     */
    protected void changePalette(boolean isVisible) {
        getPnPalette().setPalette((Palette) emepDataLayer.getDrawPalette().clone());
        getDlgPalette().pack();
        getDlgPalette().setVisible(isVisible);
    }
   
    private void setMapMouseMode(String modeID) {
        mouseDelegator.setActiveMouseModeWithID(modeID);
    }

    ///// window location------------------------------

    private void setFrameQueryLocation() {
        // validate then pack, so the rebuilt content pane is laid out and the dialog sized to it
        // before it is shown.
        getDlgQuery().validate();
        getDlgQuery().pack();
        getDlgQuery().setVisible(true);
    }

    /**
     * Shared by every area layer. A "MouseClicked" event's new value must be an AreaProperties. It
     * is calculated only while the calculation dialog is shown and the area's layer name equals
     * the one selected in the panel, so clicks on other layers are ignored.
     */
    private PropertyChangeListener layerChangeListener = new PropertyChangeListener() {
        
        public void propertyChange(PropertyChangeEvent evt) {
            String propName = evt.getPropertyName();
            if (propName.equals("MouseClicked")) {
                // This local props shadows the properties field.
                AreaProperties props = (AreaProperties) evt.getNewValue();
                if (getDlgCalculation().isVisible() && pnCalculation.getSelectedLayerName().equals(props.getLayerName())) {
                    omGraphic_Clicked(props);
                }
            }
        }
    };

    /**
     * Runs synchronously on the calling thread under a wait cursor. It needs both an area and
     * loaded data. AreaCalculatorEMEP computes deposition over the area from the loaded grid, and
     * the panel decides whether only the clicked polygon counts. The result is tagged with the
     * data name and goes to the calculation panel and highlight layer.
     */
    protected void omGraphic_Clicked(AreaProperties areaProps) {
        if (areaProps != null && emepDataHandler.getData() != null) {
            Utilities.setWaitCursor();
            AreaCalculatorEMEP calcArea = new AreaCalculatorEMEP(areaProps);
            calcArea.calculateDeposition(emepDataHandler.getData(), pnCalculation.calculateClickedPolygonOnly(), true);
            areaProps = calcArea.getAreaProps();
            areaProps.setDataName(emepDataHandler.getDataName());
            // With no calculated record, the panel and highlight keep their previous content, but
            // the cursor is still reset.
            if (areaProps.getCalculatedRecord() != null)
            {
                pnCalculation.setData(areaProps);
                highlightLayer.setArea(areaProps);
            }
            Utilities.setDefaultCursor();
        } else {
                System.out.println("areaProps is null");
        }
    }


    /**
     * Returns the points of part nPolygon of a polygon record as x/y pairs. Each part must be an
     * ESRIFloatPoly for the cast to succeed. An index outside 0 to polygons.length-1 gives null;
     * for example, nPolygon 3 on a record with three parts returns null.
     */
    private Point2D[] getPolygon(ESRIPolygonRecord rec, int nPolygon) {
        Point2D[] res = null;
        if (nPolygon >= 0 && nPolygon < rec.polygons.length) {
            ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly)rec.polygons[nPolygon];
            res = new Point2D.Double[poly.nPoints];
             for (int i = 0; i < poly.nPoints; i++)  {
                 res[i] = new Point2D.Double(poly.getX(i), poly.getY(i));
             }
        }
        return res;
    }


    /**
     * Stand-alone harness that shows the map in its own frame with its own zoom panel instead of
     * Global.zoomPanel. It turns on every layer, including those created hidden.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test of MapPanel");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        MapPanel pnMap = new MapPanel();
        MyZoomPanel pnZoom = new MyZoomPanel();
        pnZoom.addZoomListener(pnMap.getMapBean());

        // getLayers covers every handled layer, not only those on the map, so each index i reaches
        // the hidden layers too.
        Layer layers[] = pnMap.layerHandler.getLayers();
        for (int i = 0; i < layers.length; i++) {
            pnMap.layerHandler.turnLayerOn(true, i);
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(pnMap, BorderLayout.CENTER);
        panel.setOpaque(false);
        panel.add(pnZoom, BorderLayout.SOUTH);
        pnZoom.setVisible(true);
        frame.getContentPane().add(panel);
        frame.pack();
        // The fixed 800 by 600 size replaces the size pack computed.
        frame.setSize(800, 600);
        frame.setVisible(true);
    }
}
