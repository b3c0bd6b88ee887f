/*
 * Shows gridded deposition and emission values on a map and computes totals over areas the user
 * clicks. The constructor loads layer properties, sets an orthographic projection, registers
 * lazily created layers with one LayerHandler, and connects panels to dialogs through
 * property-change events. Query workers fill the shared emepDataHandler and ask the data layer to
 * redraw. Area clicks, or a "calculate for all" request, pass AreaProperties to omGraphic_Clicked,
 * which runs AreaCalculatorEMEP on that shared data and shows the result in the calculation panel
 * and the highlight layer. Dialogs are built on first access and shown or hidden together with
 * this panel.
 */
package mare.atmosphere;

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
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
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

/**
 * MapPanel - main panel to show deposition and emission data (EMEP, DEHM) on the map
 * and to calculate them over selected areas.
 *
 */
public class MapPanel extends BasicMapPanel {

	private GraticuleLayer graticuleLayer = null;

	/**
	 * Area shape layers, each set up from its own property prefix; clicks on any of them reach
	 * layerChangeListener.
	 */
	private MyAreaShapeLayer countryLayer = null;
	private MyAreaShapeLayer watershedLayer = null;

	private MyAreaShapeLayer layer105DBs = null;
	private MyAreaShapeLayer layerWS_117 = null;
	
	private MyAreaShapeLayer seasLayer = null;
	private MyAreaShapeLayer baltsemLayer = null;
	private MyAreaShapeLayer plcLayer = null;
	private MyAreaShapeLayer sanbaltsLayer = null;
	
	private EmepDataLayer emepDataLayer = null;
	private HighlightLayer highlightLayer = null;
	private MouseDelegator mouseDelegator = null;
	private LayerHandler layerHandler = null;
    private Properties props = null;
    
    /**
     * Holds the currently loaded grid. The query and source-receptor workers write it, and the
     * data layer and omGraphic_Clicked read it, so each new request changes what later
     * calculations use.
     */
    private DataHandler emepDataHandler = new DataHandler();

	/**
	 * Classpath resource read in the constructor; every layer's setProperties call receives the
	 * Properties loaded from it.
	 */
	private final String propsFileName = "/props/atmosphere.properties";
    
	private MenuBar menuBar = null;
	private CalculationPanel pnCalculation = null;
	
	/**
	 * Holds the map bean. JLayeredPane has no layout manager by default, so the map size is set by
	 * hand when the panel is shown or resized.
	 */
	private JLayeredPane layeredPane = new JLayeredPane();
	
	private JDialog dlgCalculation = null;
	private JDialog dlgPalette = null;
	
	private PalettePanel pnPalette = null;
	private JButton buttonApply = null;
	
	private JDialog dlgQuery = null;
	private QueryPanel panelQuery = null;
	/**
	 * Created eagerly, unlike the query panel, which getPanelQuery builds on first use.
	 */
	private SourceReceptorPanel panelSRQuery = new SourceReceptorPanel();
	private BlameMatrixPanel panelBlameMatrix = new BlameMatrixPanel();
	
	/**
	 * Shared by all area layers. A click triggers a calculation only when the calculation dialog
	 * is showing and the clicked area belongs to the layer chosen in the calculation panel, so
	 * clicks on other visible layers are ignored.
	 */
	private PropertyChangeListener layerChangeListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();
			
			if(propName.equals("MouseClicked")){

				final AreaProperties props = (AreaProperties)evt.getNewValue();
				
				// getDlgCalculation is evaluated first and also builds pnCalculation, so the
				// second operand never meets a null panel.
				if(getDlgCalculation().isVisible() && pnCalculation.getSelectedLayerName().equals(props.getLayerName())) {
					omGraphic_Clicked(props);
				}
			}
		}
	}; 
	
	public MapPanel() {

		props = new Properties();
		
        // If reading fails, the error is printed and props stays empty, so the layers are
        // configured without their keys.
        try (InputStream in = Nest.class.getResourceAsStream(propsFileName)) {
            props.load(in);
        } catch (IOException e) {
            System.err.println("Check properties file:" + propsFileName);
        }
		
		final ProjectionFactory factory = new ProjectionFactory();
		// Orthographic projection centred on Global.mapCenter, using twice Global.mapScale and a
		// size of Global.mapSize.
		getMapBean().setProjection(factory.makeProjection(new OrthographicLoader(), Global.mapCenter, Global.mapScale * 2, Global.mapSize.width, Global.mapSize.height));
		
	    // Must exist before setMapMouseMode runs, since that method calls it directly.
	    mouseDelegator = new MouseDelegator();
		setMapMouseMode("Gestures");
		OMMouseMode mouseMode = new OMMouseMode();
		
		mapHandler.add(mouseMode);
		mapHandler.add(mouseDelegator);
		
		layerHandler = new LayerHandler();
		
		// Layers enter the handler in this order. calculateAll finds a layer by name, not by
		// position.
		layerHandler.addLayer(getGraticuleLayer());
		layerHandler.addLayer(getHighlightLayer());
		layerHandler.addLayer(getEmepDataLayer());
		layerHandler.addLayer(getWatershedLayer());
		layerHandler.addLayer(get105_DBsLayer());
		layerHandler.addLayer(getWS_117Layer());
		layerHandler.addLayer(getCountryLayer());
		layerHandler.addLayer(getSanbaltsLayer());
		layerHandler.addLayer(getBaltsemLayer());
		layerHandler.addLayer(getPlcLayer());
		layerHandler.addLayer(getSeasLayer());
		
		mapHandler.add(layerHandler);
		
		// Initial bounds only; once the panel is shown, the component listener resizes the map to
		// the layered pane.
		getMapBean().setLocation(0, 0);
		getMapBean().setSize(Global.mapSize);
		
		// A source-receptor request replaces the shared data on a worker thread. The progress bar
		// starts right after the worker is queued and stops in done.
		panelSRQuery.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				final PropertyChangeEvent evt = e;
				
				String propName = evt.getPropertyName();
				
				if(propName == "srRequestClicked") {
					SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

						@Override
						public Object doInBackground() {

							MetaDataRow row = (MetaDataRow)evt.getNewValue(); 
							
			        		emepDataHandler.setData(
			        				row.scriptCmd, 
			        				row.getDataName(), 
			        				row.iIndex, 
			        				row.jIndex, 
			        				row.valueIndex,
			        				row.separator,
			        				row.isDEHM,
			        				row.isEmission);
							
							// A redraw is requested only when the layer exists and is visible;
							// otherwise nothing is redrawn here.
							if(emepDataLayer != null && emepDataLayer.isVisible()) {
								emepDataLayer.doPrepare();
							}
							
							panelSRQuery.setHeader(emepDataHandler.getDataName());
							
							return null;
						}
						@Override
						public void done() {

							// Exceptions while stopping the bar are swallowed and printed only
							// when Global.isTestMode is set.
							try {
								panelSRQuery.getProgressBar().stop();
							}
							catch (Exception ex) {
								if(Global.isTestMode) {
									ex.printStackTrace();
								}
							}
						}
					};

					worker.execute();
					panelSRQuery.getProgressBar().start();
				}
			}
		});
		
		panelSRQuery.setMetaData(Global.emepSourceReceptorMetadata);

		// A null cursor makes the pane show its parent's cursor, so cursor changes on ancestors
		// appear over the map.
		layeredPane.setCursor(null);
		layeredPane.add(getMapBean(), JLayeredPane.DEFAULT_LAYER);
		
		setLayout(new BorderLayout());
		add(layeredPane, BorderLayout.CENTER);
		
		// Keeps the module menu bar, the three dialogs and the zoom listener in step with this
		// panel. Each zoom listener added on show is paired with a removal on hide.
		addComponentListener(new ComponentAdapter() {
		
			@Override
			public void componentShown(ComponentEvent e) {
				Utilities.addModuleMenuBar(getMenuBar());
				
				// The query dialog opens if any button in the menu group is selected; the other
				// two dialogs follow their menu check items.
				getDlgQuery().setVisible(getMenuBar().getButtonGroup().getSelection() != null);
				getDlgCalculation().setVisible(getMenuBar().getItemCalculate().isSelected());
				getDlgPalette().setVisible(getMenuBar().getItemPalette().isSelected());
				
				getMapBean().setSize(layeredPane.getSize());

				Global.zoomPanel.setVisible(true);
				Global.zoomPanel.addZoomListener(getMapBean());
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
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
	 * Builds the calculation dialog and its panel once. pnCalculation stays null until this has
	 * run, so code that uses pnCalculation depends on this getter having been called.
	 */
	private JDialog getDlgCalculation() {
		if(dlgCalculation == null) {
			dlgCalculation = new JDialog(Global.mainFrame, "Calculation");
			
			dlgCalculation.addWindowListener(new WindowAdapter() {
				
				@Override
				public void windowClosing(WindowEvent e) {
					getMenuBar().getItemCalculate().setSelected(false);
				}
				
				@Override
				public void windowOpened(WindowEvent e) {
					// Places the dialog 30 pixels left of its parent at the query dialog's y; for
					// example, a parent at x=100 and a query dialog at y=250 give (70, 250).
					// Calling getDlgQuery here also builds that dialog if needed.
					Component parent = dlgCalculation.getParent();
					dlgCalculation.setLocation(
							parent.getX() - 30,
							getDlgQuery().getY());
				}
			});
			
			dlgCalculation.setVisible(false);
			dlgCalculation.setModal(false);
			pnCalculation = new CalculationPanel(layerHandler);
			
			pnCalculation.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					final String propName = evt.getPropertyName();
					
					// clearHistory drops the highlighted area; calculateForAll runs the
					// calculation for every shape of the selected layer.
					if (propName == "clearHistory") {
						highlightLayer.setArea(null);
					}
					else if (propName == "calculateForAll") {
						calculateAll();
					}
				}
			});
			dlgCalculation.getContentPane().add(pnCalculation);
			dlgCalculation.pack();
		}
		
		return dlgCalculation;
	}

	/**
	 * Finds each layer whose name equals the one selected in the calculation panel and passes each
	 * of its graphics to omGraphic_Clicked by shape index, as if each had been clicked. The cast
	 * assumes the matching layer is a MyAreaShapeLayer. Graphics without SHAPE_INDEX_ATTRIBUTE are
	 * reported and skipped, and a layer with no list does nothing.
	 */
	private void calculateAll() {
		
		String layerName = pnCalculation.getSelectedLayerName();
		
		Layer[] layers = layerHandler.getMapLayers();
		
		for(int i = 0; i < layers.length; i++) {
			if(layers[i].getName().equals(layerName)) {
		        
				final MyAreaShapeLayer layer = (MyAreaShapeLayer)layers[i];
		    	OMGraphicList omgl = layer.getList();
		    	
		    	if(omgl != null) {
		    		Iterator iterator = omgl.iterator();
		    		while (iterator.hasNext()) {
		    			final OMGraphic omg = (OMGraphic)iterator.next();
		    			
		    			Integer shpID = (Integer)omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
		    			
		    			if(shpID != null) {
		    				AreaProperties areaProps = layer.getAreaProperties(shpID);
		    				omGraphic_Clicked(areaProps);
		    			}
		    			else {
		    				System.out.println("MapPanel: calculateAll: shpID is null");
		    			}
		    		}
		    	}
			}
		}
	}

	private JDialog getDlgQuery() {
		if(dlgQuery == null) {
			dlgQuery = new JDialog(Global.mainFrame, "Query EMEP");

			dlgQuery.setModal(false);
			
			dlgQuery.addWindowListener(new WindowAdapter() {
				
				@Override
				public void windowClosing(WindowEvent e) {
					getMenuBar().getButtonGroup().clearSelection();
				}
				
				@Override
				public void windowOpened(WindowEvent e) {
					Component parent = dlgQuery.getParent();
					// Aligns the dialog's right edge with the parent's right edge, then shifts it
					// 30 pixels further right; for example, a parent at x=100 with width 800 and a
					// dialog 300 wide give x=630. The y offset is the dialog's own height minus
					// 20.
					dlgQuery.setLocation(
							parent.getX() + (parent.getWidth() - dlgQuery.getWidth()) + 30,
							parent.getY() + dlgQuery.getHeight() - 20);
				}
			});
			
			dlgQuery.getContentPane().add(getPanelQuery());
			dlgQuery.setTitle("Query deposition data");
			dlgQuery.pack();
			dlgQuery.setVisible(false);
		}
		
		return dlgQuery;
	}

	/**
	 * Created once. A RequestClicked event carries the chosen MetaDataRow, which getData loads on
	 * a worker thread.
	 */
	private QueryPanel getPanelQuery() {
		if(panelQuery == null) {
			panelQuery = new QueryPanel();
			
			panelQuery.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent e) {

					final PropertyChangeEvent evt = e;
					
					String propName = evt.getPropertyName();
					
					if(propName == "RequestClicked") {
						SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

							@Override
							public Object doInBackground() {
								
								MetaDataRow row = (MetaDataRow)evt.getNewValue(); 
								
				        		getData(row);
				        		
								return null;
							}
							
							@Override
							public void done() {

								try {
									
									panelQuery.getProgressBar().stop();
									// The header is read after the load finishes, so it names the
									// data set that was just requested.
									panelQuery.setHeader(emepDataHandler.getDataName());
								}
								catch (Exception ex) {
									if(Global.isTestMode) {
										ex.printStackTrace();
									}
								}
							}
						};

						worker.execute();
						panelQuery.getProgressBar().start();
					}
				}
			});
			
			// The flag is false for deposition metadata; the menu listener passes true when it
			// loads emission metadata.
			panelQuery.setMetaData(Global.emepDepositionMetadata, false);
		}
		return panelQuery;
	}

	/**
	 * Replaces the shared data with the data set the row describes, then asks a visible data layer
	 * to redraw. Called from a worker thread, not the event thread.
	 */
	private void getData(MetaDataRow row) {
		
		emepDataHandler.setData(
        		row.scriptCmd, 
        		row.getDataName(), 
        		row.iIndex, 
        		row.jIndex, 
        		row.valueIndex,
        		row.separator,
        		row.isDEHM,
        		row.isEmission);
        
		if(emepDataLayer != null && emepDataLayer.isVisible()) {
    		emepDataLayer.doPrepare();
        }
	}

	/**
	 * Each area layer getter creates its layer once, configures it from the given property prefix
	 * and attaches layerChangeListener.
	 */
	private Layer getCountryLayer() {
		if(countryLayer == null) {
			countryLayer = new MyAreaShapeLayer();
	        countryLayer.setProperties("country", props);
	        countryLayer.addPropertyChangeListener(layerChangeListener);
		}
		return countryLayer;
	}

	private Layer getSeasLayer() {
		if(seasLayer == null) {
			seasLayer = new MyAreaShapeLayer();
			seasLayer.setProperties("seas", props);
			// Starts hidden, as do the watershed, 105_DBs and WS_117 layers; the other area layers
			// are not hidden here.
			seasLayer.setVisible(false);
			seasLayer.addPropertyChangeListener(layerChangeListener);
		}
		return seasLayer;
	}

	private Layer getBaltsemLayer() {
		if(baltsemLayer == null) {
			baltsemLayer = new MyAreaShapeLayer();
			baltsemLayer.setProperties("baltsem", props);
			baltsemLayer.addPropertyChangeListener(layerChangeListener);
		}
		return baltsemLayer;
	}

	private Layer getPlcLayer() {
		if(plcLayer == null) {
			plcLayer = new MyAreaShapeLayer();
			plcLayer.setProperties("plc", props);
			plcLayer.addPropertyChangeListener(layerChangeListener);
		}
		return plcLayer;
	}

	private Layer getSanbaltsLayer() {
		if(sanbaltsLayer == null) {
			sanbaltsLayer = new MyAreaShapeLayer();
			sanbaltsLayer.setProperties("sanbalts", props);
			sanbaltsLayer.addPropertyChangeListener(layerChangeListener);
		}
		return sanbaltsLayer;
	}

	private Layer getWatershedLayer() {
		if(watershedLayer == null) {
			watershedLayer = new MyAreaShapeLayer();
			watershedLayer.setProperties("watershed", props);
			watershedLayer.setVisible(false);
			watershedLayer.addPropertyChangeListener(layerChangeListener);
		}
		return watershedLayer;
	}

	private Layer get105_DBsLayer() {
		if(layer105DBs == null) {
			layer105DBs = new MyAreaShapeLayer();
			layer105DBs.setProperties("105_DBs", props);
			layer105DBs.setVisible(false);
			layer105DBs.addPropertyChangeListener(layerChangeListener);
		}
		return layer105DBs;
	}

	private Layer getWS_117Layer() {
		if(layerWS_117 == null) {
			layerWS_117 = new MyAreaShapeLayer();
			layerWS_117.setProperties("WS_117", props);
			layerWS_117.setVisible(false);
			layerWS_117.addPropertyChangeListener(layerChangeListener);
		}
		return layerWS_117;
	}

	/**
	 * Builds the data layer with a log-scale, flipped palette and the shared data handler, and
	 * reports the value under the cursor in the status line.
	 */
	private Layer getEmepDataLayer() {
		
		if(emepDataLayer == null) {
			
			emepDataLayer = new EmepDataLayer();
			emepDataLayer.setProperties("emepDataLayer", props);
            
            Palette palette = new Palette(0.0, 1.0, 1.0);
            palette.setFunctionLimits(0.0, 0.1, 3.0);
            palette.setLogScale(true);
            palette.flip();

            emepDataLayer.setDrawPalette(palette);
            
            emepDataLayer.addPropertyChangeListener(new PropertyChangeListener() {
    			
    			@Override
    			public void propertyChange(PropertyChangeEvent evt) {
    				// Two decimals, so a value of 1.2345 shows as "1.23 mg/m^2"; the NO_DATA value
    				// shows a single space instead.
    				DecimalFormat df = new DecimalFormat("0.00");

    				final String propName = evt.getPropertyName();
    				
    				if(propName == "mouseMoved") {

    					Object obj = evt.getNewValue();
    					
    					if(obj != null) {
    						
    					    double value = (Double)obj;
    					    // -500 marks a cell without data
    					    Global.setStatusLine(
    							value == DataHandler.NO_DATA 
    							? " " 
    									: "<div align=left>" + df.format(value) + " mg/m^2</div>");
    					}
    				}
    				else if(propName == "mouseExited") {

    					// Clears the status line when the pointer leaves the layer.
    					Global.setStatusLine("");
					}
    			}
            });

            // The layer shares emepDataHandler with the query workers, so a doPrepare after a load
            // draws the new data.
            emepDataLayer.setDataHandler(emepDataHandler);
            emepDataLayer.setVisible(true);
		}

		return emepDataLayer;
	}

	private Layer getHighlightLayer() {
		if(highlightLayer == null) {
			highlightLayer = new HighlightLayer();
			highlightLayer.setProperties("hightlight", props);
		}
		return highlightLayer;
	}

	private Layer getGraticuleLayer() {
		if(graticuleLayer == null) {
			graticuleLayer = new GraticuleLayer();
			graticuleLayer.setProperties("graticule", props);
		}
		return graticuleLayer;
	}

	/**
	 * Built once and installed as the module menu bar each time the panel is shown. Every property
	 * change from the menu runs one SwingWorker.
	 */
	public MenuBar getMenuBar() {
		if(menuBar == null) {
			menuBar = new MenuBar();
			menuBar.setLayerHandler(layerHandler);
			
			menuBar.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// The metadata are read on a worker thread; the dialogs are handled in done on
					// the event thread. The wait cursor is set at the start and reset in done
					// whichever branch ran, including unknown property names.
					final PropertyChangeEvent evt = event; 
					
					SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
						
						javax.swing.JPanel panel = null;
						String title = null;
						
						@Override
						public Object doInBackground() {
							String propName = evt.getPropertyName();
							
							// The metadata branches fill in panel and title, which done later uses
							// to swap the query dialog's content.
							if(propName == "get_Emep_Data") {
								
								getPanelQuery().setMetaData(Global.emepDepositionMetadata, false);
								panel = getPanelQuery();
								title = "Query deposition data";
							}
							else if (propName == "getDEHMData") {
								
								DataHandler handler = new DataHandler();
								
								// Fetches DEHM metadata from Global.DEHMserverURLpattern, a slash
								// and Global.DEHMgetData, then hands the returned string to the
								// query panel.
								String str = handler.requestDEHMmetaData(Global.DEHMserverURLpattern + "/"+ Global.DEHMgetData);
								
								getPanelQuery().setDEHM_MetaData(str);
								panel = getPanelQuery();
								title = "Query DEHM deposition data";
							}
							else if(propName == "getEmissionData") {
								getPanelQuery().setMetaData(Global.emepEmissionMetadata, true);
								panel = getPanelQuery();
								title = "Query emission data";
							}
							else if(propName == "getSourceReceptorData") {
								
								panelSRQuery.setMetaData(Global.emepSourceReceptorMetadata);
								panel = panelSRQuery;
								title = "Query source-receptor deposition data";
							}
							else if(propName == "createBlameMatrix") {
								
								panelBlameMatrix.setMetaData(Global.emepSourceReceptorMetadata);
								panelBlameMatrix.setLayerHandler(layerHandler);
								panel = panelBlameMatrix;
								title = "Blame matrix";
							}
							
							return null;
						}
	
						@Override
						public void done() {
							String propName = evt.getPropertyName();
							
							// These three events set no panel, so they are tested before the panel
							// branch.
							if(propName == "Palette") {
								changePalette((Boolean)evt.getNewValue());
							}
							else if(propName == "Interpolate") {
								// Switches interpolation and redraws immediately.
								emepDataLayer.setInterpolateValues((Boolean)evt.getNewValue());
								emepDataLayer.doPrepare();
							}
							else if(propName == "showCalculationPanel") {
								getDlgCalculation().setVisible((Boolean)evt.getNewValue());
							}
							else if(panel != null) {
								// Replaces whatever the dialog held with the requested panel;
								// setFrameQueryLocation then packs and shows it.
								getDlgQuery().getContentPane().removeAll();
								getDlgQuery().getContentPane().add(panel);
								getDlgQuery().setTitle(title);
								
								setFrameQueryLocation();
							}
							
							Utilities.setDefaultCursor();
							
						}
					};

					Utilities.setWaitCursor();
					worker.execute();
				}
			});
		}
		
		return menuBar;
	}

	private PalettePanel getPnPalette() {
		if(pnPalette == null) {
			// The panel is built around the Apply button, which pushes the edited palette to the
			// data layer.
			pnPalette = new PalettePanel(true, getButtonApply());
		}
		return pnPalette;
	}

	private Component getButtonApply() {
		if(buttonApply == null) {
			buttonApply = new MyJButton("Apply");

			buttonApply.setToolTipText(Global.getTip("PalettePanel.btFlipPalette"));
			buttonApply.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
				    // Sets the panel's palette on the layer and redraws if the layer is visible.
				    emepDataLayer.setDrawPalette(getPnPalette().getPalette());
					
					if(emepDataLayer != null && emepDataLayer.isVisible()) {
						emepDataLayer.doPrepare();
					}
				}
			});
		}
		
		return buttonApply;
	}

	private JDialog getDlgPalette() {
		if(dlgPalette == null) {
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
					dlgPalette.setLocation(
							parent.getX() + (parent.getWidth() - dlgPalette.getWidth()) + 30,
							parent.getY() + (parent.getHeight() - dlgPalette.getHeight()) - 40);
				}
			});
			
			dlgPalette.getContentPane().add(getPnPalette());
			dlgPalette.pack();
		}
		
		// Packed on every call, so the dialog is sized to the palette panel's current content each
		// time it is fetched.
		dlgPalette.pack();
		
		return dlgPalette;
	}

	protected void changePalette(boolean isVisible) {
		
		// Loads the panel with clone() of the layer's current palette before the dialog is shown
		// or hidden. Edits reach the layer only through Apply.
		getPnPalette().setPalette((Palette) emepDataLayer.getDrawPalette().clone());
		getDlgPalette().pack();
		getDlgPalette().setVisible(isVisible);
	}

	private void setMapMouseMode(String modeID) {
		mouseDelegator.setActiveMouseModeWithID(modeID);
	}

	private void setFrameQueryLocation() {
		// Validated before packing, so newly swapped content is laid out before the dialog is
		// sized and shown.
		getDlgQuery().validate();
		getDlgQuery().pack();
		getDlgQuery().setVisible(true);
	}

	/**
	 * Runs AreaCalculatorEMEP for one area on the loaded data. The calculation panel's flag
	 * decides whether only the clicked polygon is calculated. If a record results, it is shown in
	 * the calculation panel and highlighted. With no area or no loaded data, nothing is
	 * calculated. Uses pnCalculation, so the calculation dialog must already have been built.
	 */
	protected void omGraphic_Clicked(AreaProperties areaProps) {
		if(areaProps != null && emepDataHandler.getData() != null) {
			Utilities.setWaitCursor();
			
			final AreaCalculatorEMEP calcArea = new AreaCalculatorEMEP(areaProps);

			calcArea.calculateDeposition(
					emepDataHandler.getData(), 
					pnCalculation.calculateClickedPolygonOnly(), 
					true);
			
			// The calculator's area properties replace the argument and receive the data name, so
			// the result records which data set it came from.
			areaProps = calcArea.getAreaProps();
			areaProps.setDataName(emepDataHandler.getDataName());
			
			if(areaProps.getCalculatedRecord() != null) {

				pnCalculation.setData(areaProps);
				highlightLayer.setArea(areaProps);
			}
			
			Utilities.setDefaultCursor();
		}
		else {
			System.out.println("areaProps is null");
		}
	}

	/**
	 * Copies polygon nPolygon of the record into Point2D.Double values; a polygon with 4 points
	 * yields an array of 4. An index outside 0 to polygons.length - 1 returns null, and the cast
	 * expects float polygons.
	 */
	private Point2D[] getPolygon(ESRIPolygonRecord rec, int nPolygon) {

		Point2D[] res = null;
		
		if(nPolygon >= 0 && nPolygon < rec.polygons.length) {
			
			ESRIPoly.ESRIFloatPoly poly = (ESRIPoly.ESRIFloatPoly)rec.polygons[nPolygon];
			
			res = new Point2D.Double[poly.nPoints];
			for(int i = 0; i < poly.nPoints; i++) {
				res[i] = new Point2D.Double(poly.getX(i), poly.getY(i));
			}
		}

		return res;
	}

	
	/**
	 * Builds the panel and turns on every layer in its handler by index, without placing the panel
	 * in a window.
	 */
	public static void main(String[] args) {
		MapPanel pnMap = new MapPanel();
		
		Layer[] layers = pnMap.layerHandler.getLayers();
		
		for(int i = 0; i < layers.length; i++) {
			pnMap.layerHandler.turnLayerOn(true, i);
		}
	}
}
