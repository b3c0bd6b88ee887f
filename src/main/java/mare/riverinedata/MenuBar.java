/*
 * Menu bar with a Layers menu and an Options menu. It reports the user's choices as property
 * change events fired from the bar itself and does not act on them. The Layers menu is empty until
 * setLayerHandler fills it with one check box per layer, each toggling its layer through that
 * handler. Options holds the river-loads account item, a vertical-scale item and two mutually
 * exclusive radio items that choose amount or concentration display. Menus and items are created
 * lazily by their getters, and the constructor calls both top-level getters so the menus exist
 * before setLayerHandler is used.
 */
package mare.riverinedata;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingWorker;

import mare.Utilities;

public class MenuBar extends JMenuBar {

  /**
   * These are the property names fired by this bar, so listeners must register on the MenuBar for
   * them.
   */
  public static final String OPTIONS_RIVER_IS_CONCENTRATION = "OptionsRiverConcentration";
  public static final String LOADS_VERTICAL_SCALE_PANEL_SHOW = "LoadsVerticalScalePanelShow";
  public static final String LOADS_ACCOUNT = "LOADS_Account";

  private LayerHandler layerHandler = null;

  private JMenu menuLayers = null;
  private JMenu menuOptions = null;

  private JMenu menuOptionsRiverLoads = null;
  private JRadioButtonMenuItem itemOptionsRiverUnitAmount = null;
  private JRadioButtonMenuItem itemOptionsRiverUnitConcentration = null;

  private JMenuItem itemLoadsShowVertScalePanel = null;
  private JMenuItem itemLoadsAccount = null;

  
  
  public MenuBar() {
    add(getMenuLayers());
    add(getMenuOptions());
  }

  // -------------------------------------------------------------
  // Layers
  // -------------------------------------------------------------
  public JMenu getMenuLayers() {
    if (menuLayers == null) {
      menuLayers = new JMenu();
      menuLayers.setText("Layers");
      menuLayers.setMnemonic('L');
    }
    return menuLayers;
  }

  /**
   * Each check box starts with its layer's name and current visibility; a state change turns that
   * same layer on or off through layerHandler, following the box's new selection.
   */
  private LayerCheckBoxMenuItem getItemLayers(Layer layer) {
    LayerCheckBoxMenuItem item = new LayerCheckBoxMenuItem(layer);
    item.addItemListener(new ItemListener() {
      // Layer switching is deferred through a worker and applied on the event thread
      public void itemStateChanged(ItemEvent e) {
        Utilities.setWaitCursor();
        SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
          protected Object doInBackground() throws Exception {
            return null;
          }

          // done runs on the event thread after doInBackground ends, so the layer is switched
          // there and the cursor is always restored.
          protected void done() {
            try {
              LayerCheckBoxMenuItem item = (LayerCheckBoxMenuItem) e.getItem();
              // layerHandler is read when done runs, not when the item was built.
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
   * Rebuilds the Layers menu from scratch, so calling it again with a new handler does not
   * duplicate entries; a null handler is stored but leaves the current entries in place.
   */
  public void setLayerHandler(LayerHandler layerHandler) {
    this.layerHandler = layerHandler;
    if (layerHandler != null) {
      menuLayers.removeAll();
      Layer[] layers = layerHandler.getLayers();
      for (int i = 0; i < layers.length; i++) {
        menuLayers.add(getItemLayers(layers[i]));
      }
    }
  }

  /**
   * Check box that remembers which layer it controls, so the listener can reach the layer through
   * the event's item.
   */
  class LayerCheckBoxMenuItem extends JCheckBoxMenuItem {
    Layer layer;

    public LayerCheckBoxMenuItem(Layer layer) {
      // The label and the initial tick are taken once at construction; nothing in this class
      // updates them afterwards.
      super(layer.getName(), layer.isVisible());
      this.layer = layer;
    }

    public void setLayer(Layer layer) {
      this.layer = layer;
    }

    public Layer getLayer() {
      return layer;
    }
  }

  // -------------------------------------------------------------
  // Options
  // -------------------------------------------------------------
  public JMenu getMenuOptions() {
    if (menuOptions == null) {
      menuOptions = new JMenu();
      menuOptions.setText("Options");
      menuOptions.setMnemonic('O');

      menuOptions.add(getItemLoadsAccount());
      menuOptions.add(getMenuOptionsRiverLoads());

    }
    return menuOptions;
  }

  public JMenu getMenuOptionsRiverLoads() {
    if (menuOptionsRiverLoads == null) {
      menuOptionsRiverLoads = new JMenu();
      menuOptionsRiverLoads.setText("River loads");
      menuOptionsRiverLoads.setMnemonic('R');

      menuOptionsRiverLoads.add(getItemLoadsShowVertScalePanel());
      menuOptionsRiverLoads.addSeparator();
      menuOptionsRiverLoads.add(getItemOptionsRiverUnitAmount());
      menuOptionsRiverLoads.add(getItemOptionsRiverUnitConcentration());
      // Grouping makes the two unit items exclusive, and amount is preselected. setSelected fires
      // no action event, so no concentration property change is sent at start-up, and listeners
      // must assume amount until the user picks an item.
      ButtonGroup bg = new ButtonGroup();
      bg.add(itemOptionsRiverUnitAmount);
      bg.add(itemOptionsRiverUnitConcentration);
    
      itemOptionsRiverUnitAmount.setSelected(true);
    }
    return menuOptionsRiverLoads;
  }

  public JMenuItem getItemOptionsRiverUnitAmount() {
    if (itemOptionsRiverUnitAmount == null) {
      itemOptionsRiverUnitAmount = new JRadioButtonMenuItem();
      itemOptionsRiverUnitAmount.setText("Show as amount in ton");
      itemOptionsRiverUnitAmount.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The null old value makes every click fire, even when the user re-selects the item
          // already chosen; a new value of false means amount in tons.
          firePropertyChange(OPTIONS_RIVER_IS_CONCENTRATION, null, false);
        }
      });
    }
    return itemOptionsRiverUnitAmount;
  }

  public JMenuItem getItemOptionsRiverUnitConcentration() {
    if (itemOptionsRiverUnitConcentration == null) {
      itemOptionsRiverUnitConcentration = new JRadioButtonMenuItem();
      itemOptionsRiverUnitConcentration
          .setText("Show as concentration in mg/l");
      itemOptionsRiverUnitConcentration.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A new value of true requests concentration in mg/l.
          firePropertyChange(OPTIONS_RIVER_IS_CONCENTRATION, null, true);
        }
      });
    }
    return itemOptionsRiverUnitConcentration;
  }
  

  private JMenuItem getItemLoadsShowVertScalePanel() {
    if (itemLoadsShowVertScalePanel == null) {
      itemLoadsShowVertScalePanel = new JMenuItem();
      itemLoadsShowVertScalePanel.setText("Vertical scale ...");
      itemLoadsShowVertScalePanel.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Both values are null, which still fires, so listeners react to the property name
          // alone.
          firePropertyChange(LOADS_VERTICAL_SCALE_PANEL_SHOW, null, null);
        }
      });
    }
    return itemLoadsShowVertScalePanel;
  }

  private JMenuItem getItemLoadsAccount() {
    if (itemLoadsAccount == null) {
      itemLoadsAccount = new JMenuItem();
      itemLoadsAccount.setText("River loads account...");
      itemLoadsAccount.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Uses the same name-only event pattern as the vertical scale item.
          firePropertyChange(LOADS_ACCOUNT, null, null);
        }
      });
    }
    return itemLoadsAccount;
  }

}
