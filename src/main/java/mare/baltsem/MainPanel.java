/*
 * Builds a horizontal split view with a map on the left and a tabbed Forcing/Results area on the
 * right, and routes map clicks into the results panel. The map panel re-fires a "MouseClicked"
 * property carrying an AreaProperties. The listener here stores it in clickedBaltsemArea and, when
 * the results panel's UUID text passes Utils.isUUIDlookCorrect, shows a popup menu at the click
 * point. Each menu item then passes its label constant and the stored area's record number to
 * ResultsPanel.consumeMapClick, so an area must have been stored before any item can fire.
 * Subpanels are created lazily by getters and cached, so each exists once and every caller reaches
 * the same instance.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import mare.AreaProperties;
import mare.Global;
import mare.MyJTabbedPane;

public class MainPanel extends JPanel {
    /**
     * These labels are both the popup item texts and the key handed to consumeMapClick, so
     * renaming one changes what the results panel receives.
     */
    public static final String PELAGIC_VARS = "Pelagic variables";
    public static final String PELAGIC_FLUXES = "Pelagic fluxes";
    public static final String BENTHIC_VARS = "Benthic variables";
    public static final String BENTHIC_FLUXES = "Benthic fluxes";
    public static final String ANNUAL_INTEGRALS = "Annual integrals";
    private JSplitPane spMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    private MapPanel mapPanel = null;
    /**
     * Last area clicked on the map, written by the map listener before the popup is shown and read
     * by every menu action when it fires.
     */
    private AreaProperties clickedBaltsemArea = null;
    private JTabbedPane rightTabPanel = null;
    private ForcingPanel forcingPanel = null;
    private ResultsPanel resultsPanel = null;
    private JPopupMenu popupMenu = null;
    
    public MainPanel() {
        super();
        spMain.add(getMapPanel(), JSplitPane.LEFT);
        spMain.add(getRightTabPanel(), JSplitPane.RIGHT);
        setLayout(new BorderLayout());
        add(spMain, BorderLayout.CENTER);
        spMain.setOneTouchExpandable(true);
        // A fractional divider location only takes effect once the split pane has a size, which it
        // lacks inside the constructor; the first-show listener below repeats the call for that
        // reason.
        spMain.setDividerLocation(0.5);

        addComponentListener(new ComponentListener() {
            boolean isFirstTime = true;
            
            @Override
            public void componentShown(ComponentEvent e) {
                // isFirstTime limits the reset to the first show, so a divider the user has moved
                // is kept when the panel is shown again.
                if (isFirstTime) {
                    spMain.setDividerLocation(0.5);
                    isFirstTime = false;
                }
                // Global.zoomPanel is shared, so this map's bean is attached on each show and
                // detached on hide; the zoom control then drives this map only while it is
                // visible.
                Global.zoomPanel.setVisible(true);
                Global.zoomPanel.addZoomListener(getMapPanel().getMapBean());
            }

            @Override
            public void componentResized(ComponentEvent e) { }

            @Override
            public void componentMoved(ComponentEvent e) { }

            @Override
            public void componentHidden(ComponentEvent e) {
                Global.zoomPanel.removeZoomListener(getMapPanel().getMapBean());
            }
        });
    }
    
    public MapPanel getMapPanel() {
        if (mapPanel == null) {
            mapPanel = new MapPanel();
            mapPanel.addPropertyChangeListener(new PropertyChangeListener() {
            	@Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    if (propName == "MouseClicked") {
                        clickedBaltsemArea = (AreaProperties) evt.getNewValue();
                        // Without a plausible UUID the click is still stored, but no menu appears.
                        if (Utils.isUUIDlookCorrect(getResultsPanel().getUuidField().getText())) {
                            MouseEvent e = clickedBaltsemArea.getMouseEvent();
                            Component comp = getMapPanel();
                            // The click point is shifted by the map panel's own position before
                            // the menu is placed relative to that panel.
                            getPopupMenu().show(comp,comp.getX()+e.getX(),comp.getY()+e.getY());
                        }
                    }
                }
            });
        }
        
        return mapPanel;
    }
    
    public JTabbedPane getRightTabPanel() {
        if (rightTabPanel == null) {
            rightTabPanel = new MyJTabbedPane();
            // Tooltip texts are looked up from Global by key.
            rightTabPanel.addTab("Forcing", null, getForcingPanel(),
            Global.getTip("nest.baltsem.forcingTab"));
            rightTabPanel.addTab("Results", null, getResultsPanel(),
                    Global.getTip("nest.baltsem.resultsTab"));
        }
        
        return rightTabPanel;
    }
    
    /**
     * The menu is built once and reused. Its actions read clickedBaltsemArea when they fire, not
     * when they are built, so the same items serve every later click.
     */
    JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            
            JMenuItem miPelagicVariables = new JMenuItem(PELAGIC_VARS);
            miPelagicVariables.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    getResultsPanel().consumeMapClick(PELAGIC_VARS,clickedBaltsemArea.getRecord().getRecordNumber());
                }
            });
            
            popupMenu.add(miPelagicVariables);
            
            JMenuItem miPelagicFluxes = new JMenuItem(PELAGIC_FLUXES);
            miPelagicFluxes.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    getResultsPanel().consumeMapClick(PELAGIC_FLUXES, clickedBaltsemArea.getRecord().getRecordNumber());
                }
            });
            
            popupMenu.add(miPelagicFluxes);
            popupMenu.addSeparator();
            
            JMenuItem miBenthicVariables = new JMenuItem(BENTHIC_VARS);
            miBenthicVariables.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    getResultsPanel().consumeMapClick(BENTHIC_VARS, clickedBaltsemArea.getRecord().getRecordNumber());
                }
            });
            
            popupMenu.add(miBenthicVariables);
            
            JMenuItem miBenthicFluxes = new JMenuItem(BENTHIC_FLUXES);
            miBenthicFluxes.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    getResultsPanel().consumeMapClick(BENTHIC_FLUXES, clickedBaltsemArea.getRecord().getRecordNumber());                    
                }
            });
            
            popupMenu.add(miBenthicFluxes);
            
            JMenuItem miIntegrals = new JMenuItem(ANNUAL_INTEGRALS);
            miIntegrals.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    getResultsPanel().consumeMapClick(ANNUAL_INTEGRALS, clickedBaltsemArea.getRecord().getRecordNumber());
                }
            });
            
            // The annual-integrals item is always created, but it is added to the menu, after a
            // separator, only in test mode.
            if (Global.isTestMode) {
                popupMenu.addSeparator();
                popupMenu.add(miIntegrals);
            }
        }
        
        return popupMenu;
    }
    
    public JPanel getForcingPanel() {
        if (forcingPanel == null) {
            forcingPanel = new ForcingPanel();
        }
        
        return forcingPanel;
    }
    
    /**
     * The map listener, the menu actions and the Results tab all go through this getter, so they
     * share one ResultsPanel.
     */
    public ResultsPanel getResultsPanel() {
        if (resultsPanel == null) {
            resultsPanel = new ResultsPanel();
        }
        
        return resultsPanel;
    }
    
}
