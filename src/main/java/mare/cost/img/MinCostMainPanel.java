/*
 * Main panel of the minimum-cost module: a split pane with a MinCostMap on the left and a
 * MinCostTablesPanel on the right, plus File and Tools menus. The menus are put into the
 * application menu bar while the panel is shown and cleared when it is hidden. The tables panel
 * reports results through property change events, which this panel forwards to the map. Menu
 * actions read or save parameter files, restore defaults, edit the transparency rule or set an
 * equal price through dialogs. One lazily created BudgetStuff is shared by the tables panel and
 * the map.
 */
package mare.cost.img;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import mare.Global;
import mare.MyFileFilter;
import mare.MyJMenuItem;
import mare.Utilities;
import mare.cost.BudgetStuff;
import mare.cost.EqualPricePanel;
import mare.cost.GamsCodeManager;
import mare.cost.MinCostMap;
import mare.cost.TransparencyPanel;

public class MinCostMainPanel extends JPanel {
	BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Set by getPnMinCost, which jbInit calls as its last step; the menu handlers and public
     * methods dereference it without a null check.
     */
    MinCostTablesPanel pnMinCost = null;
    JMenuBar menuBar = new JMenuBar();
    JMenu mnFile = new JMenu();
    JMenu mnTools = new JMenu();
    TransparencyPanel pnTransparency = null;
    JMenuItem miTransparency = new MyJMenuItem();
    JMenuItem miSaveParameters = new MyJMenuItem();
    JMenuItem miReadParameters = new MyJMenuItem();
    JMenuItem miEqualPrice = new MyJMenuItem();
    JMenuItem miRestoreDefaultParameters = new MyJMenuItem();
    JPanel pnMain = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JSplitPane splitMain = new JSplitPane();
    MinCostMap map = new MinCostMap();
    /**
     * Created by getBudgetStuff and shared by the tables panel and, through NewResult events, the
     * map.
     */
    BudgetStuff budgetStuff = null;
    BorderLayout borderLayout3 = new BorderLayout();

	/**
	 * Any layout error is printed and swallowed, so a failed jbInit leaves a partly built panel.
	 */
	public MinCostMainPanel() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
			}
    }

    /**
     * Builds the tables panel once and subscribes to its events. ClearResult empties the map's
     * GAMS data, and NewResult passes the event's GamsCodeManager together with the shared
     * BudgetStuff to the map. Other property names are ignored.
     */
    private MinCostTablesPanel getPnMinCost() {
        if (this.pnMinCost == null) {
            this.pnMinCost = new MinCostTablesPanel(getBudgetStuff());
            this.pnMinCost.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String propName = evt.getPropertyName();
                    if (propName.equals("ClearResult"))
                        map.clearGAMSdata();
                    else if (propName.equals("NewResult")) {
                        GamsCodeManager gamsCode = (GamsCodeManager) evt.getNewValue();
                        // budgetStuff is already set here, because getBudgetStuff ran before the
                        // tables panel was created.
                        map.setGAMSdata(gamsCode, budgetStuff);
                    }
                }
            });
        }
       return this.pnMinCost;
    }


	/**
	 * Loads the current rule into the panel before showing it, so Cancel leaves the saved rule
	 * alone. Only OK saves the rule and redraws the tables.
	 */
	void miTransparency_actionPerformed(ActionEvent e) {
		getTransparencyPanel().setSelection();
	   if(JOptionPane.showConfirmDialog(this , this.getTransparencyPanel(),
	   "Transparency rule",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION){
		   this.getTransparencyPanel().saveSelection();

           pnMinCost.refreshTables();
	   }
	}

	/**
	 * One instance is reused, so the panel keeps its state between openings.
	 */
	private TransparencyPanel getTransparencyPanel(){
		if(this.pnTransparency == null){
			this.pnTransparency = new TransparencyPanel();
		}
		return this.pnTransparency;
	}

    private BudgetStuff getBudgetStuff() {
        if (this.budgetStuff == null)
           this.budgetStuff = new BudgetStuff();

        return this.budgetStuff;
    }

	/**
	 * Builds the menus and wires their handlers, puts the warning banner on top and the split pane
	 * in the centre, and adds the tables panel last through getPnMinCost.
	 */
	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);

		this.mnFile.setMnemonic('F');
		this.mnFile.setText("File");
		this.mnTools.setMnemonic('T');
		this.mnTools.setText("Tools");
		this.miSaveParameters.setActionCommand("dummy");
		this.miSaveParameters.setMnemonic('S');
		this.miSaveParameters.setIcon(Global.saveIcon);
		this.miSaveParameters.setText("Save parameters...");
		this.miSaveParameters.setToolTipText(Global.getTip("minCost.menu.saveParameters"));
		this.miSaveParameters.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miSaveParameters_actionPerformed(e);
			}
		});
		pnMain.setLayout(borderLayout2);
		splitMain.setOneTouchExpandable(true);
		// Menu and zoom wiring follow visibility. Showing the panel adds the module menu bar and
		// registers the map bean as a zoom listener, and hiding it removes both.
		this.addComponentListener(new java.awt.event.ComponentListener() {
			// Flag kept per listener, so the divider is centred only on the first show; a resize
			// recentres it every time.
			private boolean isFirstShow = true;
			public void componentHidden(ComponentEvent e) {
				Utilities.clearModuleMenuBar();
				Global.zoomPanel.removeZoomListener(map.getMapBean());
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				splitMain.setDividerLocation(.5);
			}

			public void componentShown(ComponentEvent e) {
				Utilities.addModuleMenuBar(menuBar);
				if (isFirstShow) {
					splitMain.setDividerLocation(.5);
					isFirstShow = false;
				}
				Global.zoomPanel.setVisible(true);
				Global.zoomPanel.addZoomListener(map.getMapBean());
			}
		});
		this.miReadParameters.setMnemonic('R');
		this.miReadParameters.setIcon(Global.openIcon);
		this.miReadParameters.setText("Read parameters...");
		this.miReadParameters.setToolTipText(Global.getTip("minCost.menu.readParameters"));
		this.miReadParameters.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miReadParameters_actionPerformed(e);
			}
		});
		this.miEqualPrice.setMnemonic('E');
		this.miEqualPrice.setIcon(Global.equalIcon);
		this.miEqualPrice.setText("Set Equal price");
		this.miEqualPrice.setToolTipText(Global.getTip("minCost.menu.equalPrice"));
		this.miEqualPrice.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miEqualPrice_actionPerformed(e);
			}
		});
		this.miRestoreDefaultParameters.setMnemonic('D');
		this.miRestoreDefaultParameters.setIcon(Global.restoreIcon);
		this.miRestoreDefaultParameters.setText("Restore default parameters");
		this.miRestoreDefaultParameters.setToolTipText(Global.getTip("minCost.menu.restoreParameters"));
		this.miRestoreDefaultParameters.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miRestoreDefaultParameters_actionPerformed(e);
			}
		});
		this.miTransparency.setMnemonic('R');
		this.miTransparency.setIcon(Global.optionsIcon);
		this.miTransparency.setText("Transparency rule ...");
		this.miTransparency.setToolTipText(Global.getTip("budgets.Transparency"));
		this.miTransparency.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miTransparency_actionPerformed(e);
			}
		});
		this.add(pnMain, BorderLayout.CENTER);

		this.menuBar.add(this.mnFile);
		this.menuBar.add(this.mnTools);

		JLabel lbWarning = new JLabel("Warning: Some data behind this model are outdated!");
		lbWarning.setForeground(Utilities.getHTMLColor("firebrick"));
		lbWarning.setHorizontalTextPosition(JLabel.CENTER);

		JPanel pnWarning = new JPanel();
		pnWarning.add(lbWarning);
		this.add(pnWarning,BorderLayout.NORTH);


		this.mnFile.add(miReadParameters);
		this.mnFile.add(this.miRestoreDefaultParameters);
		this.mnFile.add(this.miSaveParameters);
		this.mnTools.add(miTransparency);
		this.mnTools.add(miEqualPrice);
		pnMain.add(splitMain, BorderLayout.CENTER);
		splitMain.add(map, "left");
		splitMain.add(getPnMinCost(), "right");
    }

    /**
     * Asks for a target file and appends ".nest" unless the name already has that extension in any
     * case. For example, "run" becomes "run.nest" and "run.xml" becomes "run.xml.nest". The tables
     * panel then writes the file.
     */
    void miSaveParameters_actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        MyFileFilter filter = new MyFileFilter();
        filter.addExtension("nest");
        filter.setDescription("XML format");
        chooser.setFileFilter(filter);

        int returnVal = chooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String ext = filter.getExtension(file);
            if (ext == null || ext.compareToIgnoreCase("nest") != 0)
                file = new File(file.getPath() + ".nest");

            pnMinCost.saveGamsData(file);
        }
    }

        /**
         * Uses the same extension rule as saving, so a chosen "run" is read as "run.nest". Whether
         * the file exists is left to the tables panel.
         */
        void miReadParameters_actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        MyFileFilter filter = new MyFileFilter();
        filter.addExtension("nest");
        filter.setDescription("XML format");
        chooser.setFileFilter(filter);

        int returnVal = chooser.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String ext = filter.getExtension(file);
             if (ext == null || ext.compareToIgnoreCase("nest") != 0)
                file = new File(file.getPath() + ".nest");

            pnMinCost.readGamsData(file);
        }
    }

    /**
     * Builds the dialog from the tables panel's GAMS model; on OK the chosen table and area are
     * passed back to set an equal cost.
     */
    void miEqualPrice_actionPerformed(ActionEvent e) {
        EqualPricePanel pnPrice = new EqualPricePanel(pnMinCost.gamsModel);
        if (JOptionPane.showConfirmDialog(this,pnPrice,"Equal price",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            pnMinCost.setEqualCost(pnPrice.getTable(), pnPrice.getArea());
    }

    void miRestoreDefaultParameters_actionPerformed(ActionEvent e) {
        pnMinCost.restoreDefaultParameters();
    }

    /**
     * Redraws the tables first and then drops the stored results.
     */
    public void refreshTables() {
        pnMinCost.refreshTables();
        pnMinCost.clearResults();
    }

    public void setExpertMode(boolean isSelected) {
        this.pnMinCost.setExpertMode(isSelected);
    }
}
