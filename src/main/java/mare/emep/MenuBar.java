/*
 * Builds the menu bar with Layers, Calculation and Options menus and turns user choices into
 * property-change events fired from the menu bar itself, leaving the reactions to registered
 * listeners. Menus and items are created lazily by their getters and cached in fields. The
 * constructor calls the menu getters, which is what ensures the Layers menu and the interpolation
 * item exist before setLayerHandler uses them. The Layers menu is filled from the layer handler,
 * and ticking a layer item switches that layer on or off through the handler on the event thread.
 */
package mare.emep;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJMenuItem;
import mare.Utilities;

@SuppressWarnings("serial")
public class MenuBar extends JMenuBar {

    /**
     * Property names of the events fired by this menu bar; listeners match on these strings.
     */
    static final String OPTIONS_PALETTE = "Palette";
    static final String OPTIONS_INTERPOLATE = "Interpolate";
    static final String SHOW_CALCULATION_PANEL = "showCalculationPanel";
    static final String GET_EMEP_DATA = "getEMEPData";
    /**
     * Layer items call this when toggled, so setLayerHandler must have run before a layer item is
     * used.
     */
    private LayerHandler layerHandler = null;

    private JMenu menuOptions = null;
    private JCheckBoxMenuItem itemPalette = null;
    private JCheckBoxMenuItem itemInterpolateValues = null;

    private JMenu menuLayers = null;

    private JMenu menuCalculate = null;
    private JCheckBoxMenuItem itemCalculate = null;

    private ButtonGroup buttonGroup = null;
    private MyJMenuItem itemGetEMEPData = null;

    /**
     * This is the default constructor
     */
    public MenuBar() {
        super();
        // Menus appear on the bar in the order added: Layers, Calculation, Options.
        add(getMenuLayers());
        add(getMenuCalculate());
        add(getMenuOptions());
    }

    public JMenu getMenuOptions() {
        if (menuOptions == null) {
            menuOptions = new JMenu();
            menuOptions.setText("Options");
            menuOptions.setMnemonic(KeyEvent.VK_O);

            menuOptions.add(getItemPalette());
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

            // An item listener also reacts to programmatic setSelected calls, not only to clicks.
            itemPalette.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean isSelected = itemPalette.isSelected();
                    // The old value is the inverse of the new one because firePropertyChange sends
                    // nothing for two equal booleans; this way every toggle is delivered.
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

            // An action listener fires only on user interaction, so the setSelected call in
            // setLayerHandler syncs the tick without announcing a change.
            itemInterpolateValues.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null old value makes the event fire on every click.
                    firePropertyChange(OPTIONS_INTERPOLATE, null, itemInterpolateValues.isSelected());
                }
            });
        }

        return itemInterpolateValues;
    }

    public JMenu getMenuLayers() {
        if (menuLayers == null) {
            menuLayers = new JMenu();
            menuLayers.setText("Layers");
            menuLayers.setMnemonic(KeyEvent.VK_L);
        }

        return menuLayers;
    }

    /**
     * Each call creates a new item and nothing is cached, so refilling the menu replaces every
     * item.
     */
    private LayerCheckBoxMenuItem getItemLayers(Layer layer) {
        LayerCheckBoxMenuItem item = new LayerCheckBoxMenuItem(layer);

        item.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {

                // Набор действий, которые желательно выполнить асинхронно
                // The layer is switched and the wait cursor reset in done(), which Swing runs on
                // the event thread.
                Utilities.setWaitCursor();
                SwingWorker<Object, Void> swingWorker_show = new SwingWorker<Object, Void>() {
                    @Override
                    public Object doInBackground() {
                        return null;
                    }

                    @Override
                    public void done() {
                        try {
                            // The event's item is the toggled checkbox, which carries the layer it
                            // controls.
                            LayerCheckBoxMenuItem item = (LayerCheckBoxMenuItem) e.getItem();
                            // Selected turns the layer on, deselected turns it off.
                            layerHandler.turnLayerOn(item.isSelected(), item.getLayer());
                        } finally {
                            Utilities.setDefaultCursor();
                        }
                    }
                };
                swingWorker_show.execute();
            }
         });

        return item;
    }

    public void setLayerHandler(LayerHandler layerHandler) {
        this.layerHandler = layerHandler;

        if (layerHandler != null) {
            // Clearing first keeps entries from doubling when the handler is set again.
            menuLayers.removeAll();

            // Fill the menu items with layers from the available list.
            Layer[] layers = layerHandler.getLayers();
            // Items follow the handler's layer order; with several data layers the interpolation
            // tick ends up matching the last one.
            for (int i = 0; i < layers.length; i++) {
                menuLayers.add(getItemLayers(layers[i]));

                if (layers[i] instanceof EmepDataLayer) {
                    EmepDataLayer emepLayer = (EmepDataLayer) layers[i];
                    // itemInterpolateValues is non-null here because the constructor built the
                    // Options menu.
                    itemInterpolateValues.setSelected(emepLayer.isInterpolateValues());
                }
            }
        }
    }

    /**
     * This contains layer info - the name, if the layer is on the map, and the
     * layer reference.
     */
    class LayerCheckBoxMenuItem extends JCheckBoxMenuItem {

        Layer layer;

        /**
         * Label is the layer name and the initial tick its visibility when the item is created;
         * later visibility changes made elsewhere do not update it.
         */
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
    
    JMenu getMenuCalculate() {
        if (menuCalculate == null) {
            menuCalculate = new JMenu();
            menuCalculate.add(getItemCalculate());
            menuCalculate.setText("Calculation");
            menuCalculate.setMnemonic(KeyEvent.VK_C);
            // The menu starts disabled, so its item cannot be chosen until the menu is enabled.
            menuCalculate.setEnabled(false);
        }

        return menuCalculate;
    }

    public JMenuItem getItemCalculate() {
        if (itemCalculate == null) {
            itemCalculate = new JCheckBoxMenuItem();
            itemCalculate.setText("Calculate ...");
            itemCalculate.setSelected(false);

            itemCalculate.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean isSelected = itemCalculate.isSelected();
                    // Same inverted old value as the palette item, so each toggle reaches
                    // listeners.
                    firePropertyChange(SHOW_CALCULATION_PANEL, !isSelected, isSelected);
                }
            });
        }

        return itemCalculate;
    }

    /**
     * Created on first use; selection is exclusive among the items that join it.
     */
    public ButtonGroup getButtonGroup() {
        if (buttonGroup == null) {
            buttonGroup = new ButtonGroup();
        }
        return buttonGroup;
    }

    public MyJMenuItem getItemGetEMEPData() {

        if (itemGetEMEPData == null) {
            itemGetEMEPData = new MyJMenuItem();
            itemGetEMEPData.setText("Get EMEP data...");
            itemGetEMEPData.setToolTipText(Global.getTip("emepData.getEMEPData"));
            itemGetEMEPData.setSelected(false);
            getButtonGroup().add(itemGetEMEPData);

            itemGetEMEPData.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Both values null still fires, since Swing suppresses only events whose old
                    // and new values are non-null and equal.
                    firePropertyChange(GET_EMEP_DATA, null, null);
                }
            });
        }

        return itemGetEMEPData;
    }
}
