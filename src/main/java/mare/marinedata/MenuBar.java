package mare.marinedata;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.omGraphics.EditableOMCircle;
import com.bbn.openmap.omGraphics.EditableOMGraphic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mare.Utilities;

/**
 * MenuBar for main window
 */
public class MenuBar extends JMenuBar {

    /** Layer state changed. */
    public static final String LAYER_STATE_CHANGED = "LayerStateChanged";
    /** New polygon requested. */
    public static final String POLYGON_NEW = "PolygonNew";
    /** New circle area requested. */
    public static final String CIRCLE_NEW = "CircleNew";
    /** Add node for polygon requested. */
    public static final String POLYGON_ADD_NODE = "PolygonAddNode";
    /** Delete node from polygon requested. */
    public static final String POLYGON_DELETE_NODE = "PolygonDeleteNode";
    /** Delete areas requested. */
    public static final String AREA_DELETE = "AreaDelete";
    /** Delete all areas requested. */
    public static final String AREA_DELETE_ALL = "AreaDeleteAll";
    /** Read areas from file requested. */
    public static final String POLYGON_READ = "PolygonRead";
    /** Read stations from file requested. */
    public static final String STATIONS_READ = "StationsRead";
    /** Save areas requested. */
    public static final String POLYGON_SAVE = "PolygonSave";
    /** Restore default areas after modifying request. */
    public static final String POLYGON_RESTORE = "PolygonRestore";
    /** Set helcom polygons request.*/
    public static final String POLYGON_HELCOM = "PolygonDefault";
    /** Set Baltsem model polygons request.*/
    public static final String POLYGON_BALTSEM = "PolygonBaltsem";
    /** Set accounts for connection to the distributed databases*/
    public static final String DISTDB_ACCOUNTS = "DistDB_Accounts";
    /**
     * Set by setLayerHandler; the Areas menu listener and the layer check boxes read it, so it
     * must be set before either is used.
     */
    private LayerHandler layerHandler = null;
    private JMenu menuLayers = null;
    private JMenu menuArea = null;
    private JMenuItem itemNewPolygon = null;
    private JMenuItem itemNewCircle = null;
    private JMenuItem itemAddNode = null;
    private JMenuItem itemDeleteNode = null;
    private JMenuItem itemDeleteArea = null;
    private JMenuItem itemDeleteAllAreas = null;
    private JMenuItem itemReadAreas = null;
    private JMenuItem itemReadStations = null;
    private JMenuItem itemSaveAreas = null;
    private JMenuItem itemRestoreDefaultAreas = null;
    private JMenuItem itemHelcomPolygon = null;
    private JMenuItem itemBaltsemPolygon = null;
    private JMenu menuOptions = null;
    private JMenuItem itemDistDBAccounts = null;

    /**
     * Constructor.
     */
    public MenuBar() {
        // The Layers menu stays empty until setLayerHandler fills it.
        add(getMenuLayers());
        add(getMenuArea());
        add(getMenuOptions());
    }

    /**
     * JMenu for layers.
     *
     * @return Layers menu.
     */
    public JMenu getMenuLayers() {
        if (menuLayers == null) {
            menuLayers = new JMenu();
            menuLayers.setText("Layers");
            menuLayers.setMnemonic('L');
        }
        return menuLayers;
    }

    /*
     * CheckboxMenuItem for switching layer on/off
     * @param layer Layer.
     * @return CheckboxMenuItem for changing state of the layer.
     */
    private LayerCheckBoxMenuItem getItemLayers(Layer layer) {
        LayerCheckBoxMenuItem item = new LayerCheckBoxMenuItem(layer);
        item.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent e) {
                // The layer is switched in done(), on the event thread, so the menu returns at
                // once.
                Utilities.setWaitCursor();
                SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {

                    @Override
                    protected Object doInBackground() throws Exception {
                        return null;
                    }

                    @Override
                    protected void done() {
                        // done() runs on the event thread after doInBackground finishes, so the
                        // layer is switched there and the cursor is always restored.
                        try {
                            LayerCheckBoxMenuItem item = (LayerCheckBoxMenuItem) e.getItem();
                            // The check box state is read when done runs, not when the event was
                            // raised.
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
     * Set layer handler.
     * @param layerHandler Layer handler.
     */
    public void setLayerHandler(LayerHandler layerHandler) {
        this.layerHandler = layerHandler;
        if (layerHandler != null) {
            // Items are cleared first, so a repeated call rebuilds the list instead of appending
            // duplicates. A null handler leaves the current items as they are.
            menuLayers.removeAll();
            Layer[] layers = layerHandler.getLayers();
            for (int i = 0; i < layers.length; i++) {
                menuLayers.add(getItemLayers(layers[i]));
            }
        }
    }

    /**
     * CheckboxMenuItem for showing layer of the map is on/off
     */
    class LayerCheckBoxMenuItem extends JCheckBoxMenuItem {

        Layer layer;

        /**
         * Constructor.
         * @param l Layer of the map.
         */
        public LayerCheckBoxMenuItem(Layer l) {
            // The check box starts in the layer's visibility state at construction time.
            super(l.getName(), l.isVisible());
            layer = l;
        }

        /**
         * Set layer.
         * @param layer New layer for the CheckboxMenuItem.
         */
        public void setLayer(Layer layer) {
            this.layer = layer;
        }

        /**
         * Get layer of the CheckboxMenuItem.
         * @return Layer.
         */
        public Layer getLayer() {
            return layer;
        }
    }

    /**
     * Get menu for areas.
     * @return JMenu for areas.
     */
    public JMenu getMenuArea() {
        if (menuArea == null) {
            menuArea = new JMenu();
            menuArea.addMenuListener(new MenuListener() {

                @Override
                public void menuSelected(MenuEvent e) {
                    // Runs each time the menu opens, so the edit items match the graphic being
                    // edited at that moment.
                    boolean done = false;
                    Layer[] layers = layerHandler.getLayers();
                    for (int i = 0; !done && i < layers.length; i++) {
                        // The assignment inside the condition ends the loop at the first
                        // AreasLayer. With no AreasLayer the items keep their last state.
                        if (done = layers[i] instanceof AreasLayer) {
                            AreasLayer layer = (AreasLayer) layers[i];
                            setEditingEnabled(layer.getDrawingTool().getCurrentEditable());
                        }
                    }
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
            menuArea.setText("Areas");
            menuArea.setMnemonic('A');

            menuArea.add(getItemReadAreas());
            menuArea.add(getItemReadStations());
            menuArea.add(getItemNewCircle());
            menuArea.add(getItemNewPolygon());
            menuArea.add(getItemSaveAreas());
            menuArea.add(getItemDeleteAllAreas());

            menuArea.addSeparator();
            menuArea.add(getItemRestoreDefaultAreas());
            menuArea.add(getItemHelcomPolygon());
            menuArea.add(getItemBaltsemPolygon());

            menuArea.addSeparator();
            menuArea.add(getItemAddNode());
            menuArea.add(getItemDeleteNode());
            menuArea.add(getItemDeleteArea());

        }
        return menuArea;
    }

    /**
     * Get menu item for creating a new area.
     * @return New area menu item.
     */
    public JMenuItem getItemNewPolygon() {
        if (itemNewPolygon == null) {
            itemNewPolygon = new JMenuItem();
            itemNewPolygon.setText("New polygon ...");
            itemNewPolygon.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Menu items only announce requests: old and new values are null, so every
                    // click fires the event and a listener must do the work.
                    firePropertyChange(POLYGON_NEW, null, null);
                }
            });
        }
        return itemNewPolygon;
    }

    /**
     * Get menu item for creating a new circle area.
     * @return New circle area menu item.
     */
    public JMenuItem getItemNewCircle() {
        if (itemNewCircle == null) {
            itemNewCircle = new JMenuItem();
            itemNewCircle.setText("New circle ...");
            itemNewCircle.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(CIRCLE_NEW, null, null);
                }
            });
        }
        return itemNewCircle;
    }

    /**
     * Get menu item for adding node to area.
     * @return Menu item for add node.
     */
    public JMenuItem getItemAddNode() {
        if (itemAddNode == null) {
            itemAddNode = new JMenuItem();
            itemAddNode.setText("Add node");
            itemAddNode.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_ADD_NODE, null, null);
                }
            });
        }
        return itemAddNode;
    }

    /**
     * Get menu item for deleting node from area.
     * @return Menu item for deleting node.
     */
    public JMenuItem getItemDeleteNode() {
        if (itemDeleteNode == null) {
            itemDeleteNode = new JMenuItem();
            itemDeleteNode.setText("Delete node");
            itemDeleteNode.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_DELETE_NODE, null, null);
                }
            });
        }
        return itemDeleteNode;
    }

    private JMenuItem getItemDeleteArea() {
        if (itemDeleteArea == null) {
            itemDeleteArea = new JMenuItem();
            itemDeleteArea.setText("Delete area");
            itemDeleteArea.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(AREA_DELETE, null, null);
                }
            });
        }
        return itemDeleteArea;
    }

    private JMenuItem getItemDeleteAllAreas() {
        if (itemDeleteAllAreas == null) {
            itemDeleteAllAreas = new JMenuItem();
            itemDeleteAllAreas.setText("Delete all areas");
            itemDeleteAllAreas.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(AREA_DELETE_ALL, null, null);
                }
            });
        }
        return itemDeleteAllAreas;
    }

    /**
     * Enable or disable some items of the AreaMenu depending on editing area
     *
     * @param eomg Selected area.
     */
    public void setEditingEnabled(EditableOMGraphic eomg) {

        // Delete area is enabled for any edited graphic. Add node and Delete node are enabled only
        // for a non-circle graphic. A circle gives Delete area on and both node items off; null
        // turns all three off.
        boolean enabled = eomg != null;
        getItemDeleteArea().setEnabled(enabled);
        getItemAddNode().setEnabled(enabled);
        getItemDeleteNode().setEnabled(enabled);

        if (eomg != null) {
            if (eomg instanceof EditableOMCircle) { // editing circle
                getItemAddNode().setEnabled(false);
                getItemDeleteNode().setEnabled(false);
            }
        }
    }

    /**
     * Get menu item for reading areas from file.
     * @return Menu item for reading areas from file.
     */
    public JMenuItem getItemReadAreas() {
        if (itemReadAreas == null) {
            itemReadAreas = new JMenuItem();
            itemReadAreas.setText("Open...");
            itemReadAreas.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_READ, null, null);
                }
            });
        }
        return itemReadAreas;
    }

    /**
     * Get menu item for reading stations from file.
     * @return Menu item for reading stations from file.
     */
    public JMenuItem getItemReadStations() {
        if (itemReadStations == null) {
            itemReadStations = new JMenuItem();
            itemReadStations.setText("Read stations...");
            itemReadStations.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(STATIONS_READ, null, null);
                }
            });
        }
        return itemReadStations;
    }

    /**
     * Get menu item for saving areas to the file.
     * @return Menu item for saving areas to the file.
     */
    public JMenuItem getItemSaveAreas() {
        if (itemSaveAreas == null) {
            itemSaveAreas = new JMenuItem();
            itemSaveAreas.setText("Save...");
            itemSaveAreas.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_SAVE, null, null);
                }
            });
        }

        return itemSaveAreas;
    }

    /**
     * Get menu item for restoring default areas.
     * @return Menu item for restoring default areas.
     */
    public JMenuItem getItemRestoreDefaultAreas() {
        if (itemRestoreDefaultAreas == null) {
            itemRestoreDefaultAreas = new JMenuItem();
            itemRestoreDefaultAreas.setText("Restore default");
            itemRestoreDefaultAreas.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_RESTORE, null, null);
                }
            });
        }
        return itemRestoreDefaultAreas;
    }

    /**
     * Get menu item for setting "HELCOM" areas.
     * @return Menu item for setting "HELCOM" areas.
     */
    public JMenuItem getItemHelcomPolygon() {
        if (itemHelcomPolygon == null) {
            itemHelcomPolygon = new JMenuItem();
            itemHelcomPolygon.setText("Set \"HELCOM\" polygons");
            itemHelcomPolygon.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The event name is "PolygonDefault", the value of POLYGON_HELCOM, so
                    // listeners must match that string.
                    firePropertyChange(POLYGON_HELCOM, null, null);
                }
            });
        }
        return itemHelcomPolygon;
    }

    /**
     * Get menu item for setting polygons described in Baltsem model. 
     * 
     * @return Menu item for setting polygons described in Baltsem model.
     */
    public JMenuItem getItemBaltsemPolygon() {
        if (itemBaltsemPolygon == null) {
            itemBaltsemPolygon = new JMenuItem();
            itemBaltsemPolygon.setText("Set polygons for Baltsem model");
            itemBaltsemPolygon.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    firePropertyChange(POLYGON_BALTSEM, null, null);
                }
            });
        }
        return itemBaltsemPolygon;
    }

    /**
     * Get menu for options
     * @return JMenu for options.
     */
    public JMenu getMenuOptions() {
        if (menuOptions == null) {
            menuOptions = new JMenu();
            menuOptions.setText("Options");
            menuOptions.setMnemonic('O');

            menuOptions.add(getItemDistDBAccounts());
        }
        return menuOptions;
    }

    /**
     * Get menu item for connection accounts to the distributed sites
     * @return Menu item for choosing connection accounts to the distributed sites
     */
    private JMenuItem getItemDistDBAccounts() {
        if (itemDistDBAccounts == null) {
            itemDistDBAccounts = new JMenuItem();
            itemDistDBAccounts.setText("Marine databases accounts...");
            itemDistDBAccounts.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog for the accounts is left to whoever listens for DISTDB_ACCOUNTS.
                    firePropertyChange(DISTDB_ACCOUNTS, null, null);
                }
            });
        }
        return itemDistDBAccounts;
    }
}
