package mare.riverinedata;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import mare.Global;
import mare.Utilities;

/**
 * The main panel for river load calculations. The map panel with river shapes is at the left, 
 * the panel with river data panels at the right.
 */
public class RiversMainPanel extends JPanel {
	
	/**
	 * Panel with the Open Map map
	 */
	private MapPanel panelMap	= null;

	/**
	 * Panel with river data.
	 */
	private RiverLoadsPanel panelRiverLoads = null;

	/**
	 * Menu of the river load module.
	 */
	MenuBar menuBar = null;	
	
	/**
	 * View panel, with the map panel to the left and the data panel to the right.
	 */
	JSplitPane splitMain = null;
	
	/**
	 * Constructor
	 */
	public RiversMainPanel() {
		this.setLayout(new BorderLayout());
		// Building the split pane here also creates the map panel, the data panel and the
		// menu-independent listeners that connect them, before any show event can arrive.
		this.add(getSplitMain(), BorderLayout.CENTER);
		
		/**
		 *  Replace menu bar when this panel is shown.
		 */
		this.addComponentListener(new ComponentAdapter() {
			
			/**
			 * True for the first time when the panel is shown.
			 */
			private boolean isFirstShow = true;

			@Override
			public void componentShown(ComponentEvent e) {
				// The module menu bar is installed on every show and cleared on every hide, so
				// only the visible module's menu is present.
				Utilities.addModuleMenuBar(getMenuBar());
				// A proportional divider location is computed from the pane's current size, which
				// is zero before layout. This runs on the first show only, so later shows keep the
				// position the user dragged to.
				if (isFirstShow) {
					e.getComponent().doLayout();	// Panels must be sized before getSplitMain().setDividerLocation() is called.
					getSplitMain().setDividerLocation(0.5); // Set divider when layout is known.
					isFirstShow = false;
				}
				
				/** Start zooming */				
				Global.zoomPanel.setVisible(true);
				// The map bean is added as zoom listener on show and removed on hide. getPanelMap
				// returns the same cached panel each time, so the remove matches the add.
				Global.zoomPanel.addZoomListener(getPanelMap().getMapBean());
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				Utilities.clearModuleMenuBar();
				
				/** Stop zooming */				
				Global.zoomPanel.removeZoomListener(getPanelMap().getMapBean());
			}			
			
		});
	}

	/**
	 * Get the main split window in the module.
	 * The map is to the left and the data is to the right.
	 * @return
	 */
	private JSplitPane getSplitMain() {

		// Created once on first call. Later calls return the same pane.
		if (splitMain == null) {
			// Create split panel
			splitMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			splitMain.setOneTouchExpandable(true);

			// Add panes
			splitMain.add(getPanelMap());
			// With a horizontal split, the first component added goes left and the second goes
			// right, so this order puts the map left and the data right.
			splitMain.add(getPanelRiverLoads());
		}
		return splitMain;
	}


	/**
	 * Data panel with river parameter data, inclusive maps.
	 * @return
	 */
	public RiverLoadsPanel getPanelRiverLoads() {

		if (panelRiverLoads == null) {
			panelRiverLoads = new RiverLoadsPanel();
			panelRiverLoads.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
                    // Forwards highlight and selection changes from the data panel to the map's
                    // river layer. The new value must be an Integer shape index for Highlight and
                    // Select. Other property names are ignored.
                    String propName = evt.getPropertyName();
                    
                    if (propName == "Highlight") {
                        getPanelMap().getRiverLayer().highlight(((Integer) evt.getNewValue()).intValue());
                    } else if (propName == "Select") {
                        getPanelMap().getRiverLayer().select(((Integer) evt.getNewValue()).intValue());
                    } else if (propName == "ClearHighlighting") {
                        getPanelMap().getRiverLayer().clearHighlighted();                    	
                    } else if (propName == "ClearSelection") {
                        getPanelMap().getRiverLayer().clearSelected();
                    }
				}
			});
		}
		
		return panelRiverLoads;
	}

	/**
	 * Panel with map for selecting rivers
	 * @return
	 */
	public MapPanel getPanelMap() {

		if (panelMap == null) {
			panelMap = new MapPanel();	
			
			panelMap.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    
                    // A river clicked in the map asks the data panel to show that shape's data.
                    // The new value must be an Integer shape index.
                    if (propName == "RequestDataForESRIRecord") {
                    	// A river is clicked on in map, show its data
                    	int shpID = ((Integer) evt.getNewValue()).intValue();
                    	getPanelRiverLoads().showData(shpID);
                    }
				}
			});
		}

		return panelMap;
	}

	/**
	 * @return The menu bar of the river load module.
	 */
	public MenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new MenuBar();
			// The menu bar needs the map's layer handler, so the map panel is created before the
			// menu bar is used.
			menuBar.setLayerHandler(getPanelMap().getMapLayerHandler());
			
			menuBar.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    
                    if (propName == "OptionsRiverConcentration") {
                    	// The new value is unboxed as a Boolean, so a null value would throw here.
                    	getPanelRiverLoads().changeUnit((Boolean) evt.getNewValue());
                    } else if (propName == "LoadsVerticalScalePanelShow") {
                    	VerticalAxisRangePanel pnVertRange = getPanelRiverLoads().getTimeSeriesPanel().getVerticalAxisRangePanel();
                        // The range panel is shown with its own Apply button plus an OK button
                        // that only hides the dialog.
                        JOptionPane pane = new JOptionPane(pnVertRange);
                        final JDialog dialog = pane.createDialog(Global.mainFrame, "");
                        JButton btOK = new JButton("OK");
                        btOK.addActionListener(new ActionListener(){
     						public void actionPerformed(ActionEvent e) {	
     							dialog.setVisible(false);	
     						}});
                    	pane.setOptions(new Object[]{pnVertRange.btApply, btOK});
    					// The window close button does nothing, so the dialog ends only through
    					// OK.
    					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    					// The dialog from createDialog is modal, so this call blocks until OK
    					// hides it.
    					dialog.setVisible(true);
    					dialog.dispose();
                    } else if (propName == "LOADS_Account") {
						// The account panel edits Global.accountLoads in place while shown. The
						// old values are saved first so that they can be written back.
						String oldUserName = Global.accountLoads.getUserName();
						String oldPassword = Global.accountLoads.getPassword();
						int res = JOptionPane.showConfirmDialog(Global.mainFrame, 
	            			Global.accountLoads,
	            			"River loads account",
	            			JOptionPane.OK_CANCEL_OPTION,
	            			JOptionPane.PLAIN_MESSAGE);
						// Any result other than OK, including closing the window, restores the
						// saved user name and password.
						if(res == JOptionPane.OK_OPTION){
							// Check new account
							getPanelRiverLoads().getRequestPanel().restrictTimePeriod();
						} else {
							// Cancelled. Set old account
							Global.accountLoads.setUserName(oldUserName);
							Global.accountLoads.setPassword(oldPassword);
						}
                    }
				}
			});
			
		}
		return menuBar;
	}

	/**
	 * Show/hide expert mode fields.
	 * @param b 
	 */
	public void setExpertMode(boolean b) {
		getPanelRiverLoads().setExpertMode(b);
	}
}
