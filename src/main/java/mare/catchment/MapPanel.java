/*
 * Builds a map panel on OpenMap's BasicMapPanel with an orthographic projection, several shape
 * layers, a raster data layer and a highlight layer, plus floating dialogs for querying data,
 * editing the palette and calculating per-area results. Choosing a query in the query panel loads
 * a field into the shared DataHandler in a background worker, resets the palette range from the
 * data's minimum and maximum, and has the data layer rebuild its raster. Polygon clicks on a shape
 * layer arrive as "MouseClicked" property changes and, while the calculation dialog shows that
 * layer, run a deposition calculation whose result fills the calculation panel and the highlight
 * layer. Layers, dialogs and the menu bar are built lazily by their getters, and showing or hiding
 * the panel shows or hides the dialogs and attaches the zoom panel to the map bean.
 */
package mare.catchment;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import mare.AreaProperties;
import mare.Global;
import mare.HighlightLayer;
import mare.MyAreaShapeLayer;
import mare.MyJButton;
import mare.Nest;
import mare.Palette;
import mare.PalettePanel;
import mare.Utilities;

@SuppressWarnings("serial")
public class MapPanel extends BasicMapPanel {

	/**
	 * Each layer field is filled once by its getter, and the constructor hands every one of them
	 * to the layer handler.
	 */
	private GraticuleLayer 			graticuleLayer 			= null;
	private MyAreaShapeLayer 		countryLayer 			= null;
	private MyAreaShapeLayer 		watershedLayer 			= null;
	private MyAreaShapeLayer 		layer105DBs 			= null;
	private MyAreaShapeLayer 		layerWS_117 			= null;
	private MyAreaShapeLayer 		economicZonesLayer		= null;
	private DataLayer				dataLayer				= null;
	private HighlightLayer 			highlightLayer 			= null;

	private MouseDelegator 			mouseDelegator 			= null;
	private LayerHandler 			layerHandler 			= null;
	private Properties 				props 					= null;
	/**
	 * One handler is shared: the data layer reads it for pixels and mouse values, the query worker
	 * fills it, and area calculations and the status line read its data, name and units.
	 */
	private DataHandler				dataHandler				= new DataHandler();
	
    private final String			propsFileName			= "/props/catchment.properties";
	private MenuBar 				menuBar 				= null;
	private CalculationPanel 		pnCalculation 			= null;
	private JLayeredPane			layeredPane 			= new JLayeredPane();
	private JDialog					dlgCalculation			= null;
	private JDialog					dlgPalette				= null;
	private PalettePanel			pnPalette				= null; 
	private	JButton					buttonApply				= null;
	private JDialog 				dlgQuery				= null;
	private QueryPanel 				panelQuery				= null;

    /**
     * Shared by all five shape layers, so a single listener routes clicks from any of them into
     * the calculation.
     */
    private PropertyChangeListener layerChangeListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();
			if (propName.equals("MouseClicked")){
				AreaProperties props = (AreaProperties)evt.getNewValue(); 
				// The area is processed only when the calculation dialog is open and set to the
				// same layer as the click; clicks on other layers leave the results alone.
				if (dlgCalculation.isVisible() && pnCalculation.getSelectedLayerName().equals(props.getLayerName())) 
					omGraphic_Clicked(props);
			}
			
		}
	};
	
	public MapPanel(){
		
		// Load properties file
		props = new Properties();
		// If reading fails the error is printed and construction goes on with whatever was loaded,
		// so the layers' setProperties calls may find no keys for their prefix.
		try (InputStream in = Nest.class.getResourceAsStream(propsFileName)) {
			props.load(in);
		} 
		catch (IOException e) {
			System.err.println("Check properties file:" + propsFileName);
		}

		ProjectionFactory factory = new ProjectionFactory();
		getMapBean().setProjection(factory.makeProjection(new OrthographicLoader(), Global.mapCenter, 
				Global.mapScale * .41f, Global.mapSize.width, Global.mapSize.height));
				
		// The delegator must exist before setMapMouseMode, which calls it; with it and the mouse
		// mode in the map handler, layers listening in "Gestures" mode, such as DataLayer, receive
		// mouse events.
		mouseDelegator = new MouseDelegator();
		
		setMapMouseMode("Gestures");
		mapHandler.add(new OMMouseMode());
		mapHandler.add(mouseDelegator);

		// Adding layers
		layerHandler = new LayerHandler();
		layerHandler.addLayer(getGraticuleLayer());
		layerHandler.addLayer(getHighlightLayer());
		layerHandler.addLayer(getDataLayer());
		layerHandler.addLayer(getWatershedLayer());
		layerHandler.addLayer(get105_DBsLayer());
		layerHandler.addLayer(getWS_117Layer());
		layerHandler.addLayer(getCountryLayer());
		layerHandler.addLayer(getEconomicZonesLayer());
		mapHandler.add(layerHandler);
	    
	    // JLayeredPane has no layout manager by default, so the map bean needs an explicit
	    // location and size; the resize listener below keeps the size matched to the pane.
	    getMapBean().setLocation(0, 0);
	    getMapBean().setSize(Global.mapSize);
	    layeredPane.setCursor(null);
	    layeredPane.add(getMapBean(), JLayeredPane.DEFAULT_LAYER);
		setLayout(new BorderLayout());
		add(layeredPane, BorderLayout.CENTER);
		
		addComponentListener(new ComponentAdapter(){

			@Override
			public void componentShown(ComponentEvent e) {
				// The calculation and palette dialogs follow their menu check items, so whatever
				// was open before hiding reappears when the panel is shown again.
				Utilities.addModuleMenuBar(getMenuBar());
				getDlgQuery().setVisible(true);
				getDlgCalculation().setVisible(getMenuBar().getItemCalculate().isSelected());
				getDlgPalette().setVisible(getMenuBar().getItemPalette().isSelected());
				getMapBean().setSize(layeredPane.getSize());
				Global.zoomPanel.setVisible(true);
				Global.zoomPanel.addZoomListener(getMapBean());
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// Undoes componentShown: menu bar removed, every dialog hidden and the zoom panel
				// detached from the map bean.
				Utilities.clearModuleMenuBar();
				getDlgQuery().setVisible(false);
				getDlgCalculation().setVisible(false);
				getDlgPalette().setVisible(false);
				Global.zoomPanel.removeZoomListener(getMapBean());
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				getMapBean().setSize(layeredPane.getSize());
			}
		});
	}

	/**
	 * Also creates pnCalculation, so that field stays null until this runs; componentShown calls
	 * it before any click or "calculate for all" can reach omGraphic_Clicked.
	 */
	private JDialog getDlgCalculation(){
		if (dlgCalculation == null){
			dlgCalculation = new JDialog(Global.mainFrame, "Calculation");
			dlgCalculation.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing unchecks the menu item so the next show keeps the dialog hidden, and
					// clears the highlighted area.
					getMenuBar().getItemCalculate().setSelected(false);
					highlightLayer.setArea(null);
				}
				@Override
				public void windowOpened(WindowEvent e) {
					Component parent = dlgCalculation.getParent();
					// Aligned vertically with the query dialog, which componentShown creates
					// first.
					dlgCalculation.setLocation(parent.getX() - 30, getDlgQuery().getY()); 
				}
			});
			dlgCalculation.setVisible(false);
			dlgCalculation.setModal(false);
			pnCalculation = new CalculationPanel(layerHandler);
			pnCalculation.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName(); 
					// "clearHistory" clears the highlight; "calculateForAll" runs the calculation
					// over every polygon of the selected layer.
					if (propName == "clearHistory") highlightLayer.setArea(null); 
					else if (propName == "calculateForAll") calculateAll();
				}
			});
			dlgCalculation.getContentPane().add(pnCalculation);
			dlgCalculation.pack();
		}
		return dlgCalculation;
	}

    /**
     * Calculates the data of the selected layer for all its polygons
     */
	private void calculateAll(){
        // Finds the layer whose name matches the calculation panel's selection and feeds each of
        // its graphics through omGraphic_Clicked, so every polygon's result in turn reaches the
        // panel and the highlight layer.
        String layerName = pnCalculation.getSelectedLayerName();
		Layer[] layers = layerHandler.getMapLayers();
		for (int i= 0; i < layers.length; i++){
			if (layers[i].getName().equals(layerName)){
				MyAreaShapeLayer layer = (MyAreaShapeLayer)layers[i];
				OMGraphicList omgl = layer.getList();
				if (omgl != null) {
					Iterator iterator = omgl.iterator();
					while (iterator.hasNext()){
						OMGraphic omg = (OMGraphic) iterator.next();
						// The shape index links a graphic to its AreaProperties; graphics without
						// one are reported and skipped.
						Integer shpID = (Integer)omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
						if (shpID != null){
							AreaProperties areaProps = layer.getAreaProperties(shpID);
							omGraphic_Clicked(areaProps);						
						}
						else{
							System.out.println("MapPanel: calculateAll: shpID is null");
						}
					}
				}
			}
		}
	}
	
	private JDialog getDlgQuery() {
		if (dlgQuery == null) {
			dlgQuery = new JDialog(Global.mainFrame, "Query", false);
			// The window close does not hide the dialog; the listener below only clears the menu's
			// button group selection.
			dlgQuery.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dlgQuery.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					getMenuBar().getButtonGroup().clearSelection();
				}
				@Override
				public void windowOpened(WindowEvent e) {
					Component parent = dlgQuery.getParent();
					// Placed just past the parent's right edge, offset below its top by the
					// dialog's own height.
					dlgQuery.setLocation(parent.getX() + (parent.getWidth() - dlgQuery.getWidth()) + 30, 
							parent.getY() + dlgQuery.getHeight() - 20);
				}
			});
			Utilities.removeMinMaxClose(dlgQuery);
			dlgQuery.getContentPane().add(getPanelQuery());
			dlgQuery.validate();
			dlgQuery.pack();
			dlgQuery.setVisible(false);
		}
		return dlgQuery;
	}

	// Layers
	
	/**
	 * Gets the country layer
	 * @return Layer 
	 */
	private Layer getCountryLayer() {
		if (countryLayer == null) {
			countryLayer = new MyAreaShapeLayer();
			// The "country" prefix picks this layer's keys out of the loaded properties; each
			// layer uses its own prefix.
			countryLayer.setProperties("country", props);
			countryLayer.addPropertyChangeListener(layerChangeListener);
		}
		return countryLayer;
	}

	
	private Layer getEconomicZonesLayer() {
		if (economicZonesLayer == null) {
			economicZonesLayer = new MyAreaShapeLayer();
			economicZonesLayer.setProperties("economicZones", props);
			// Economic zones start visible, while the watershed, 105_DBs and WS_117 layers start
			// hidden.
			economicZonesLayer.setVisible(true);
			economicZonesLayer.addPropertyChangeListener(layerChangeListener);
		}
		return economicZonesLayer;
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

	private Layer get105_DBsLayer() {
		if (layer105DBs == null) {
			layer105DBs = new MyAreaShapeLayer();
			layer105DBs.setProperties("105_DBs", props);
			layer105DBs.setVisible(false);
			layer105DBs.addPropertyChangeListener(layerChangeListener);
		}
		return layer105DBs;
	}
	
	private Layer getWS_117Layer() {
		if (layerWS_117 == null) {
			layerWS_117 = new MyAreaShapeLayer();
			layerWS_117.setProperties("WS_117", props);
			layerWS_117.setVisible(false);
			layerWS_117.addPropertyChangeListener(layerChangeListener);
		}
		return layerWS_117;
	}
	
	/**
	 * Returns raster layer that draws data on screen
	 * @return (Layer)
	 */
	private Layer getDataLayer(){
		if (dataLayer == null){
			dataLayer = new DataLayer();
			dataLayer.setProperties("dataLayer", props);
			// This palette is the initial draw palette, used until a query or Apply replaces it.
			Palette palette = new Palette(0.0, 1.0, 1.0);
			palette.setFunctionLimits(0.0, 0.1, 3.0);
			palette.flip();
			dataLayer.setDrawPalette(palette);
			dataLayer.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName(); 
					// DataLayer sends a Double from its getValue; -500 is what it returns when the
					// pixel has no matching map point, shown as a blank. Otherwise one decimal
					// plus units, e.g. 2.345 with units "mm" gives " 2.3 mm ".
					if (propName == DataLayer.MOUSE_MOVED){
						Object obj = evt.getNewValue();
						if (obj != null){
							double value = (Double) obj; 
							Global.setStatusLine(
								(value == -500) 
									? " " 
									: String.format("<div align=left> %.1f %s </div>", 
											value, dataHandler.getDataUnits()));
						}  
					}
					else if (propName == DataLayer.MOUSE_EXITED) Global.setStatusLine("");
				}
			});
			
			// Giving the layer the same handler keeps the raster and the hover values in step with
			// the loaded data.
			dataLayer.setDataHandler(dataHandler);
			dataLayer.setVisible(true);
		}
		return dataLayer;		
	}
	
	private Layer getHighlightLayer() {
		if (highlightLayer == null) {
			highlightLayer = new HighlightLayer();
			highlightLayer.setProperties("hightlight", props);
		}
		return highlightLayer;
	}
	
	private Layer getGraticuleLayer(){
		if (graticuleLayer == null) {
			graticuleLayer = new GraticuleLayer();
			graticuleLayer.setProperties("graticule", props);
		}
		return graticuleLayer;
	}
	
	private MenuBar getMenuBar(){
		if (menuBar == null){
			menuBar = new MenuBar();
			menuBar.setLayerHandler(layerHandler);
			menuBar.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent event) {
					final PropertyChangeEvent evt = event;
			        // Menu actions change Swing components, so they run on the event thread in
			        // done(), as the atmosphere card's do. The wait cursor set here is restored there.
			        SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>(){

						@Override
						protected Object doInBackground() throws Exception {
							return null;
						}
						@Override
						protected void done() {
							String propName = evt.getPropertyName();
							// "Palette" toggles the palette dialog, "Interpolate" sets the layer's
							// flag and rebuilds the raster so the change shows at once, and
							// "showCalculationPanel" toggles the calculation dialog.
							if (propName == "Palette") changePalette((Boolean)evt.getNewValue());
							else if (propName == "Interpolate"){
								dataLayer.setInterpolateValues((Boolean)evt.getNewValue());
								dataLayer.doPrepare();
							}
							else if (propName == "showCalculationPanel") getDlgCalculation().setVisible((Boolean)evt.getNewValue());
							Utilities.setDefaultCursor();
						}
			        };
			        // Set before execute so the cursor is busy until done() restores it, which it
			        // does for every property name, including unknown ones.
			        Utilities.setWaitCursor();
			        worker.execute();
				}
			});
		}
		return menuBar;
	}
	
	private PalettePanel getPnPalette(){
		if (pnPalette == null) {
			pnPalette = new PalettePanel(false, true, getButtonApply());
			// getDataLayer ensures the data layer exists, so the panel starts with the palette
			// currently drawn.
			pnPalette.setPalette(((DataLayer)getDataLayer()).getDrawPalette());
		}
		return pnPalette;
	}	
	
	private Component getButtonApply() {
		if (buttonApply == null){
			buttonApply = new MyJButton("Apply");
			buttonApply.setToolTipText(Global.getTip("PalettePanel.btFlipPalette"));
			buttonApply.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The panel's palette becomes the draw palette; the raster is rebuilt only if
					// the layer is visible, otherwise the new palette is used at the next prepare,
					// such as a projection change.
					dataLayer.setDrawPalette(getPnPalette().getPalette());
					
					if (dataLayer != null && dataLayer.isVisible()){
						dataLayer.doPrepare();
					}
				}
			});
		}
		return buttonApply;
	}

	private JDialog getDlgPalette(){
		if (dlgPalette == null){
	        dlgPalette = new JDialog(Global.mainFrame, "Palette");
	        dlgPalette.setVisible(false);
	        dlgPalette.setModal(false);
			dlgPalette.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					getMenuBar().getItemPalette().setSelected(false);
				}
				@Override
				public void windowOpened(WindowEvent e) {
					Component parent = dlgPalette.getParent();
					dlgPalette.setLocation(parent.getX() + (parent.getWidth() - dlgPalette.getWidth()) + 30, 
							parent.getY() + (parent.getHeight() - dlgPalette.getHeight()) - 40);
				}
			});
	        dlgPalette.getContentPane().add(getPnPalette());
	        dlgPalette.pack();
		}
        // Packed on every call so the dialog resizes to the palette panel's current contents.
        dlgPalette.pack();
		return dlgPalette;
	}

	/**
	 * Shows or hides palette panel 
	 * @param isVisible
	 */
	protected void changePalette(boolean isVisible) {
		// The panel is reloaded from the data layer's current palette each time, so it shows what
		// is drawn rather than earlier unapplied edits.
		getPnPalette().setPalette((Palette)dataLayer.getDrawPalette().clone());
		getDlgPalette().pack();
		getDlgPalette().setVisible(isVisible);
	}

	private void setMapMouseMode(String modeID){
		mouseDelegator.setActiveMouseModeWithID(modeID);
	}
		
	/**
	 * Runs only once data is loaded; the calculation uses the panel's "clicked polygon only"
	 * choice, and the result is shown only if it produced a calculated record.
	 */
	protected void omGraphic_Clicked(AreaProperties areaProps){
		if (areaProps != null && dataHandler.getData() != null){
			Utilities.setWaitCursor();
			AreaCalculatorCatchment areaCulc = new AreaCalculatorCatchment(areaProps);
			areaCulc.calculateDeposition(dataHandler.getData(), pnCalculation.calculateClickedPolygonOnly(), true);
			areaProps = areaCulc.getAreaProps();
			
			// Name and units are copied from the handler so the displayed result carries the
			// labels of the data it came from.
			areaProps.setDataName(dataHandler.getDataName());
			areaProps.setDataUnits(dataHandler.getDataUnits());
			
			if (areaProps.getCalculatedRecord() != null){
				pnCalculation.setData(areaProps);
				highlightLayer.setArea(areaProps);
			};
			Utilities.setDefaultCursor();
		}
		else
			System.out.println("areaProps is null");
	}

	/**
	 * Returns polygon's points 
	 * @param rec				shapefile's record
	 * @param nPolygon			polygon index in shapefile's record
	 * @return Point2D array
	 */
	private Point2D[] getPolygon(ESRIPolygonRecord rec, int nPolygon){
		Point2D[] res = null;
		// An index outside the record's polygons yields null; otherwise each point of the float
		// polygon is copied into a Point2D.Double.
		if (nPolygon >= 0 && nPolygon < rec.polygons.length){
			ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly)rec.polygons[nPolygon];
			res = new Point2D.Double[poly.nPoints];
			for (int i = 0; i < poly.nPoints; i++) res[i] = new Point2D.Double(poly.getX(i), poly.getY(i));
		}
		return res;
	}

	public QueryPanel getPanelQuery() {
		if (panelQuery == null) {
			panelQuery = new QueryPanel();
			panelQuery.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					if (propName == "Catchment_Request_Clicked"){
					      SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>(){
					    	 
							@Override
							protected Object doInBackground() throws Exception {
								// Both combo boxes must have a selection; otherwise nothing is
								// loaded and the worker ends quietly.
								QueryPanel.Group group = (QueryPanel.Group) panelQuery.comboGroup.getSelectedItem();
								QueryPanel.Field field = (QueryPanel.Field) panelQuery.comboField.getSelectedItem();
								if (field != null && group != null){
									// The request is the server pattern plus the group and code,
									// e.g. group "A" and code "7" give
									// "<pattern>/GetField?group=A&code=7".
									String str = String.format("%s/GetField?group=%s&code=%s",
											Global.CatchmentServerURLpattern, group.group, field.code);
									dataHandler.setData(str, field.explanation, field.units, field.coeff);
									getPnPalette().setMinPalette(dataHandler.getDataMin());
									getPnPalette().setMaxPalette(dataHandler.getDataMax());
									// The step is one hundredth of the data range, e.g. min 0 and
									// max 5 give 0.05.
									getPnPalette().setStepPalette((dataHandler.getDataMax() - dataHandler.getDataMin()) / 100.0);
									dataLayer.setDrawPalette(getPnPalette().getPalette());
									if (dataLayer != null && dataLayer.isVisible()) dataLayer.doPrepare();
									panelQuery.setHeader(dataHandler.getDataName());
								}
								return null;
							}
	
							@Override
							protected void done() {
								panelQuery.getProgressBar().stop();
								// get() rethrows any exception from doInBackground wrapped in an
								// ExecutionException, so getCause carries the underlying error
								// message for the dialog.
								try {
									get();
								} catch (Exception e) {
									JOptionPane.showMessageDialog(Global.mainFrame, "The requested data could not be retrieved\n"
											+ e.getCause().getMessage(), "Server error", JOptionPane.ERROR_MESSAGE);
								}
							}
					      };
					      worker.execute();
					      // The progress bar is stopped in done(), whether loading succeeded or
					      // failed.
					      panelQuery.getProgressBar().start();
					}
				}
			});
		}
		return panelQuery;
	}

	/**
	 * Standalone launcher; getDlgQuery builds the query dialog before the frame is shown.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("Test of MapPanel");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		MapPanel pnMap = new MapPanel();
		pnMap.getDlgQuery();
		frame.getContentPane().add(pnMap);
		frame.pack();
		frame.setSize(800, 600);
		frame.setVisible(true);
	}
}
