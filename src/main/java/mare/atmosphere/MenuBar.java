/*
 * Builds the application's Swing menu bar and turns menu choices into property-change events fired
 * on the bar itself, so a listener registered on the bar reacts by property name without touching
 * the items. Each menu and item is created lazily by its getter on first call and then cached in a
 * field. The constructor builds the Layers, Calculation and Options menus in that order. The
 * Layers menu stays empty until setLayerHandler fills it with one check box per map layer, and
 * toggling a box switches that layer through the handler. The EMEP data items share one
 * ButtonGroup, and each item fires its own property name.
 */
package mare.atmosphere;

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
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJMenu;
import mare.MyJMenuItem;
import mare.MyJRadioButtonMenuItem;
import mare.Utilities;

public class MenuBar extends JMenuBar {
    
    /**
     * Property names passed to firePropertyChange; a listener on this bar must match these string
     * values, not the constant names.
     */
    public static final String OPTIONS_PALETTE = "Palette";
    public static final String OPTIONS_INTERPOLATE = "Interpolate";
    public static final String SHOW_CALCULATION_PANEL = "showCalculationPanel";
    public static final String GET_DEPOSITION_DATA = "get_Emep_Data";
    public static final String GET_DEHM_DEPOSITION_DATA = "getDEHMData";
    public static final String GET_EMISSION_DATA = "getEmissionData";
    public static final String GET_SOURCERECEPTOR_DATA = "getSourceReceptorData";
    public static final String CREATE_BLAME_MATRIX = "createBlameMatrix";
    
    /**
     * Set by setLayerHandler and read only when a layer check box changes, so the handler in
     * effect at that moment is the one used.
     */
    private LayerHandler layerHandler = null;
    private JMenu menuOptions = null;
    private JCheckBoxMenuItem itemPalette = null;
    private JCheckBoxMenuItem itemInterpolateValues = null;
    private JMenu menuLayers = null;
    private JMenu menuCalculate = null;
    private JCheckBoxMenuItem itemCalculate = null;
    private JMenu menuGetEMEPData = null;
    /**
     * Shared by every EMEP data item, radio or plain, so selecting one clears whichever was
     * selected before.
     */
    private ButtonGroup buttonGroup = null;

    private MyJRadioButtonMenuItem itemGetDepositionData = null;
    private MyJMenuItem itemGetEMEPDepositionData = null;
    private MyJMenuItem itemGetEMEPData = null;
    private MyJRadioButtonMenuItem itemGetEmissionData = null;
    private MyJRadioButtonMenuItem itemSourceReceptorData = null;
    private MyJRadioButtonMenuItem itemBlameMatrix = null;
    
    public MenuBar() {
        super();
        // These getter calls also create menuLayers and itemInterpolateValues, which
        // setLayerHandler uses without a null check.
        add(getMenuLayers());
        add(getMenuCalculate());
        add(getMenuOptions());
    }
    
    public JMenu getMenuOptions() {
        if(menuOptions == null) {
            menuOptions = new JMenu();
            menuOptions.setText("Options");
            menuOptions.setMnemonic('O');
            menuOptions.add(getItemPalette());
            menuOptions.add(getItemInterpolateValues());
        }
        return menuOptions;
    }
    
    public JCheckBoxMenuItem getItemPalette() {
        if(itemPalette == null) {
            itemPalette = new JCheckBoxMenuItem();
            itemPalette.setText("Show palette");
            itemPalette.setSelected(false);
            itemPalette.setIcon(Global.paletteIcon);
            itemPalette.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean isSelected = itemPalette.isSelected();
                    // The old value is the negation of the new one, so the two always differ;
                    // Component drops a boolean event whose old and new values are equal. An
                    // ItemListener also fires when the state is set in code, not only on a click.
                    firePropertyChange(OPTIONS_PALETTE, !isSelected, isSelected);
                }
            });
        }
        return itemPalette;
    }
    
    public JMenuItem getItemInterpolateValues() {
        if(itemInterpolateValues == null) {
            itemInterpolateValues = new JCheckBoxMenuItem();
            itemInterpolateValues.setText("Interpolate values for graphic output");
            itemInterpolateValues.setSelected(false);
            // An ActionListener fires only on a user action, so the setSelected call in
            // setLayerHandler updates the check mark without sending OPTIONS_INTERPOLATE.
            itemInterpolateValues.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A null old value means the event is never dropped as unchanged; the new
                    // value is the boxed selection state.
                    firePropertyChange(OPTIONS_INTERPOLATE, null, itemInterpolateValues.isSelected());
                }
            });
        }
        return itemInterpolateValues;
    }
    
    public JMenu getMenuLayers() {
        if(menuLayers == null) {
            menuLayers = new JMenu();
            menuLayers.setText("Layers");
            menuLayers.setMnemonic('L');
        }
        return menuLayers;
    }
    
    /**
     * Unlike the cached getters, this creates a new check box on every call; setLayerHandler calls
     * it once per layer.
     */
    private LayerCheckBoxMenuItem getItemLayers(Layer layer) {
        LayerCheckBoxMenuItem item = new LayerCheckBoxMenuItem(layer);
        item.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The layer is switched in done(), on the event thread. The wait cursor
                // stays until done().
                Utilities.setWaitCursor();
                SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
                    @Override
                    public Object doInBackground() {
                        return null;
                    }
                    @Override
                    public void done() {
                        // done() runs on the event thread once doInBackground returns, so the
                        // layer is switched there and the cursor is restored either way.
                        try {
                            // e.getItem() is the box that changed, so its own layer and its state
                            // at done() time are passed to the handler.
                            LayerCheckBoxMenuItem item = (LayerCheckBoxMenuItem)e.getItem();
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
    
    public void setLayerHandler(LayerHandler layerHandler) {
        this.layerHandler = layerHandler;
        if(layerHandler != null) {
            // Clearing first lets a second call with another handler rebuild the menu instead of
            // appending duplicates; a null handler leaves the old items in place.
            menuLayers.removeAll();
            Layer[] layers = layerHandler.getLayers();
            for(int i = 0; i < layers.length; i++) {
                menuLayers.add(getItemLayers(layers[i]));
                // When several layers are EmepDataLayer, the last one in the array decides the
                // Interpolate check mark.
                if(layers[i] instanceof EmepDataLayer) {
                    EmepDataLayer emepLayer = (EmepDataLayer)layers[i];
                    itemInterpolateValues.setSelected(emepLayer.isInterpolateValues());
                }
            }
        }
    }
    
    /**
     * Check box that keeps its Layer; it is labelled with the layer name and starts checked when
     * the layer is visible.
     */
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


    /**
     * Holds only the Calculate check box, whose changes open or close the calculation panel
     * through SHOW_CALCULATION_PANEL.
     */
    private JMenu getMenuCalculate() {
        if(menuCalculate == null) {
            menuCalculate = new JMenu();
            menuCalculate.add(getItemCalculate());
            menuCalculate.setText("Calculation");
            menuCalculate.setMnemonic('C');
        }
        return menuCalculate;
    }
    
    
    public JMenuItem getItemCalculate() {
        if(itemCalculate == null) {
            itemCalculate = new JCheckBoxMenuItem();
            itemCalculate.setText("Calculate ...");
            itemCalculate.setSelected(false);
            itemCalculate.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean isSelected = itemCalculate.isSelected();
                    // Same negation as the palette item, so SHOW_CALCULATION_PANEL fires on every
                    // change, including changes made with setSelected.
                    firePropertyChange(SHOW_CALCULATION_PANEL, !isSelected, isSelected);
                }
            });
        }
        return itemCalculate;
    }
    
    
  // For EMEP model

    public JMenu getMenuGetEMEPData() {
        // Adds the four radio items in this order. The plain items from
        // getItemGetEMEPDepositionData and getItemGetEMEPData are not placed in this menu, but
        // they join the same ButtonGroup when first built.
        if(menuGetEMEPData == null) {
            menuGetEMEPData = new MyJMenu();
            menuGetEMEPData.setText("Get EMEP data");
            menuGetEMEPData.setToolTipText(Global.getTip("nest.emeptab"));
            menuGetEMEPData.setMnemonic('E');
            menuGetEMEPData.add(getItemGetDepositionData());
            menuGetEMEPData.add(getItemSourceReceptorData());
            menuGetEMEPData.add(getItemBlameMatrix());
            menuGetEMEPData.add(getItemGetEmissionData());
        }
        return menuGetEMEPData;
    }

    public ButtonGroup getButtonGroup() {
        if(buttonGroup == null) {
            buttonGroup = new ButtonGroup();
        }
        return buttonGroup;
    }

    private MyJRadioButtonMenuItem getItemGetDepositionData() {
        if(itemGetDepositionData == null) {
            itemGetDepositionData = new MyJRadioButtonMenuItem();
            itemGetDepositionData.setText("Get deposition data...");
            itemGetDepositionData.setToolTipText(Global.getTip("emep.getDepositionData"));
            itemGetDepositionData.setSelected(false);
            getButtonGroup().add(itemGetDepositionData); 
            itemGetDepositionData.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Null old and new values still fire, because Component drops an event only
                    // when both values are non-null and equal; listeners act on the name alone.
                    firePropertyChange(GET_DEPOSITION_DATA, null, null);
                }
            });
        }
        return itemGetDepositionData;
    }
    
    public MyJMenuItem getItemGetEMEPDepositionData() {
        if(itemGetEMEPDepositionData == null) {
            itemGetEMEPDepositionData = new MyJMenuItem();
            itemGetEMEPDepositionData.setText("Legacy EMEP deposition data...");
            itemGetEMEPDepositionData.setToolTipText(Global.getTip("emep.getDepositionData"));
            itemGetEMEPDepositionData.setSelected(false);
            // A plain item that is still put in the ButtonGroup, so selecting it clears a selected
            // radio item; it fires the same GET_DEPOSITION_DATA as the radio deposition item.
            getButtonGroup().add(itemGetEMEPDepositionData); 
            itemGetEMEPDepositionData.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(GET_DEPOSITION_DATA, null, null);
                }
            });
        }
        return itemGetEMEPDepositionData;
    }
    
    public MyJMenuItem getItemGetEMEPData() {
        if(itemGetEMEPData == null) {
            itemGetEMEPData = new MyJMenuItem();
            itemGetEMEPData.setText("EMEP data...");
            itemGetEMEPData.setToolTipText(Global.getTip("emepData.getDepositionData"));
            itemGetEMEPData.setSelected(false);
            getButtonGroup().add(itemGetEMEPData); 
            itemGetEMEPData.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Fires GET_DEHM_DEPOSITION_DATA, and no other item in this menu bar fires
                    // that name.
                    firePropertyChange(GET_DEHM_DEPOSITION_DATA, null, null);
                }
            });
        }
        return itemGetEMEPData;
    }

    private MyJRadioButtonMenuItem getItemGetEmissionData() {
        if(itemGetEmissionData == null) {
            itemGetEmissionData = new MyJRadioButtonMenuItem();
            itemGetEmissionData.setText("Get emission data...");
            itemGetEmissionData.setToolTipText(Global.getTip("emep.getEmissionData"));
            itemGetEmissionData.setSelected(false);
            getButtonGroup().add(itemGetEmissionData); 
            itemGetEmissionData.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Fires GET_EMISSION_DATA with null values, which, as with the other items,
                    // always reaches listeners.
                    firePropertyChange(GET_EMISSION_DATA, null, null);
                }
            });
        }
        return itemGetEmissionData;
    }

    
    private MyJRadioButtonMenuItem getItemSourceReceptorData() {
        if(itemSourceReceptorData == null) {
            itemSourceReceptorData = new MyJRadioButtonMenuItem();
            itemSourceReceptorData.setText("Get source-receptor data...");
            itemSourceReceptorData.setToolTipText(Global.getTip("emep.getSourceReceptorData"));
            itemSourceReceptorData.setSelected(false);
            getButtonGroup().add(itemSourceReceptorData); 
            itemSourceReceptorData.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Fires GET_SOURCERECEPTOR_DATA; the item stays selected in the shared group
                    // until another EMEP item is chosen.
                    firePropertyChange(GET_SOURCERECEPTOR_DATA, null, null);
                }
            });
        }
        return itemSourceReceptorData;
    }

    private MyJRadioButtonMenuItem getItemBlameMatrix() {
        if(itemBlameMatrix == null) {
            itemBlameMatrix = new MyJRadioButtonMenuItem();
            itemBlameMatrix.setText("Get blame matrix...");
            itemBlameMatrix.setToolTipText(Global.getTip("emep.blameMatrix"));
            itemBlameMatrix.setSelected(false);
            getButtonGroup().add(itemBlameMatrix); 
            itemBlameMatrix.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Fires CREATE_BLAME_MATRIX; its radio state is managed only by the shared
                    // ButtonGroup.
                    firePropertyChange(CREATE_BLAME_MATRIX, null, null);
                }
            }); 
        }
        return itemBlameMatrix;
    }

}
