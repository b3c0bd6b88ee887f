/*
 * Builds the application's Swing menu bar with Layers, Calculation and Options menus. It mostly
 * reports the user's choices as property-change events instead of acting on them. The constructor
 * creates each menu through lazy getters, so the Layers menu and the interpolation item exist
 * before setLayerHandler is called. That method fills the Layers menu with one check box per layer
 * of the given handler and copies a DataLayer's interpolation flag into the Options menu. Toggling
 * a layer check box switches the layer through the handler directly, while palette, interpolation
 * and calculation toggles are published under the three property names declared below.
 */
package mare.catchment;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;

import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import mare.Global;
import mare.Utilities;

public class MenuBar extends JMenuBar {
	
	// Fires property changes for the following kind of properties: 
	//		Palette, Interpolate, showCalculationPanel

	public static final String OPTIONS_PALETTE = "Palette";
	public static final String OPTIONS_INTERPOLATE = "Interpolate";

	public static final String SHOW_CALCULATION_PANEL = "showCalculationPanel";
	
	private LayerHandler layerHandler = null;

	private JMenu menuOptions      = null;
	private JCheckBoxMenuItem itemPalette  = null;
    private JCheckBoxMenuItem itemInterpolateValues = null;

	private JMenu menuLayers = null;
	private JMenu menuCalculate = null;
	private JCheckBoxMenuItem itemCalculate = null;

	private ButtonGroup buttonGroup = null;
	
	public MenuBar() {
		add(getMenuLayers());
		add(getMenuCalculate());
		add(getMenuOptions());
	}


	public JMenu getMenuOptions() {
		if (menuOptions == null) {
			menuOptions = new JMenu();
			menuOptions.setText("Options");
			menuOptions.setMnemonic('O');
			menuOptions.add(this.getItemPalette());
	        menuOptions.add(getItemInterpolateValues());
		}
		return menuOptions;
	}

	public JCheckBoxMenuItem getItemPalette() {
		if (itemPalette == null) {
			itemPalette = new JCheckBoxMenuItem();
			itemPalette.setText("Show palette");
			itemPalette.setSelected(false);
			itemPalette.setIcon(Global.paletteIcon);
			itemPalette.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					boolean isSelected = itemPalette.isSelected();
					// Old and new values always differ, so every item-state change reaches
					// listeners, including one caused by setSelected in code. Selecting the item
					// sends old false and new true.
					firePropertyChange(OPTIONS_PALETTE, !isSelected, isSelected);
				}
			});
		}
		return itemPalette;
	}

    public JMenuItem getItemInterpolateValues() {
        if (itemInterpolateValues == null) {
        	itemInterpolateValues = new JCheckBoxMenuItem();
        	itemInterpolateValues.setText("Interpolate values for graphic output");
        	itemInterpolateValues.setSelected(false);
        	// An ActionListener runs on user action but not on setSelected, so copying the flag
        	// from a DataLayer in setLayerHandler does not publish OPTIONS_INTERPOLATE.
        	itemInterpolateValues.addActionListener(new java.awt.event.ActionListener() { 
        		public void actionPerformed(java.awt.event.ActionEvent e) {
        			// With a null old value the change is never dropped as equal, so each click
        			// publishes the current state as a Boolean.
        			firePropertyChange(OPTIONS_INTERPOLATE, null, Boolean.valueOf(itemInterpolateValues.isSelected()));
        		}
        	});
        }
        return itemInterpolateValues;
    }

	public JMenu getMenuLayers() {
		if (menuLayers == null) {
			menuLayers = new JMenu();
			menuLayers.setText("Layers");
			menuLayers.setMnemonic('L');
		}
		return menuLayers;
	}

	/**
	 * Check box that carries its Layer so the shared listener can tell which layer to switch. It
	 * starts with the layer's name and its current visibility as the check mark.
	 */
	@SuppressWarnings("serial")
	class LayerCheckBoxMenuItem extends JCheckBoxMenuItem {
		Layer layer;
		
		public LayerCheckBoxMenuItem(Layer l) {
			super(l.getName(), l.isVisible());
			layer = l;
		}
		
		public void setLayer(Layer layer) {
			this.layer = layer;
		}
		
		public Layer getLayer() {
			return layer;
		}
	}
	
	private LayerCheckBoxMenuItem getItemLayers(Layer layer) {
		LayerCheckBoxMenuItem item = new LayerCheckBoxMenuItem(layer);
		// Both the event's item and the layerHandler field are read only when done() runs, not
		// when the listener is registered.
		item.addItemListener(new java.awt.event.ItemListener() { 
			public void itemStateChanged(ItemEvent e) {
				// Toggle the layer on the event thread, in done(), while showing the wait cursor
				Utilities.setWaitCursor();
				SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
					@Override
					protected Object doInBackground() throws Exception {
						return null;
					}
					
					@Override
					protected void done() {
						// done() runs on the event thread after doInBackground has finished, so the
						// layer is switched there and the wait cursor is always reset.
						try {
							LayerCheckBoxMenuItem item = (LayerCheckBoxMenuItem) e.getItem();
							layerHandler.turnLayerOn(item.isSelected(), item.getLayer());
						} finally {
							Utilities.setDefaultCursor();
						}
					}
				};
				worker.execute();
			}
		});
		return item;
	}
	
	/**
	 * Each non-null handler clears and rebuilds the Layers menu, so repeated calls do not
	 * duplicate entries. A null handler is stored and the menu is left as it was.
	 */
	public void setLayerHandler(LayerHandler layerHandler) {
		this.layerHandler = layerHandler;
		if(this.layerHandler != null) {
			// menuLayers and itemInterpolateValues are used directly here, which relies on the
			// constructor having created them through their getters.
			this.menuLayers.removeAll();
            Layer[] layers = this.layerHandler.getLayers();

			// The JCheckBoxMenuItem is used to turn the layers off and on.
			JMenuItem item;

			for(int i = 0; i < layers.length; i++) {
				item = this.getItemLayers(layers[i]);		// This calls for a LayerCheckBoxMenuItem, which includes a Layer
				this.menuLayers.add(item);
				if(layers[i] instanceof DataLayer) {
					// With several DataLayers, the last one in the handler's order decides the
					// check mark.
					this.itemInterpolateValues.setSelected(((DataLayer)layers[i]).isInterpolateValues());
				}
			}
		}		
	}

	private JMenu getMenuCalculate() {
		if (menuCalculate == null) {
			menuCalculate = new JMenu();
			menuCalculate.add(getItemCalculate());
			menuCalculate.setText("Calculation");
			menuCalculate.setMnemonic(KeyEvent.VK_C);
		}
		return menuCalculate;
	}

	public JMenuItem getItemCalculate() {
		if (itemCalculate == null) {
			itemCalculate = new JCheckBoxMenuItem();
			itemCalculate.setText("Calculate ...");
			itemCalculate.setSelected(false);
			itemCalculate.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					boolean isSelected = itemCalculate.isSelected();
					// Same pattern as the palette item: old and new always differ, so each toggle
					// is delivered to listeners.
					firePropertyChange(SHOW_CALCULATION_PANEL, !isSelected, isSelected);
				}
			});
		}
		return itemCalculate;
	}

	public ButtonGroup getButtonGroup() {
		if (buttonGroup == null) {
			buttonGroup = new ButtonGroup();
		}
		return buttonGroup;
	}

}
