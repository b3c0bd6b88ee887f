/*
 * Hosts a map on the left and a MinCostTablesPanel on the right of a split pane, with a File menu
 * to read, save and restore parameters. Results travel from the tables panel to the map through
 * property change events: "NewResult" hands a GamsCodeManager and the shared BudgetStuff to the
 * map, and "ClearResult" clears the map's data. The module menu bar and the map's zoom listener
 * are attached when this panel is shown and removed when it is hidden. The menu actions and public
 * methods delegate to the tables panel created in jbInit.
 */
package mare.cost.jsc;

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
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import mare.Global;
import mare.MyFileFilter;
import mare.MyJMenuItem;
import mare.Utilities;
import mare.cost.BudgetStuff;
import mare.cost.GamsCodeManager;
import mare.cost.MinCostMap;

public class MainPanel extends JPanel {
	BorderLayout borderLayout1 = new BorderLayout();

	MinCostTablesPanel pnMinCost = null;

	JMenuBar menuBar = new JMenuBar();

	JMenu mnFile = new JMenu();

	JMenuItem miSaveParameters = new MyJMenuItem();

	JMenuItem miReadParameters = new MyJMenuItem();

	JMenuItem miRestoreDefaultParameters = new MyJMenuItem();

	JPanel pnMain = new JPanel();

	BorderLayout borderLayout2 = new BorderLayout();

	JSplitPane splitMain = new JSplitPane();

	/**
	 * Left side of the split pane; it receives the results fired by the tables panel.
	 */
	MinCostMap map = new MinCostMap();

	/**
	 * Lazily created once and shared by the tables panel and the map.
	 */
	BudgetStuff budgetStuff = null;

	BorderLayout borderLayout3 = new BorderLayout();

	/**
	 * Exceptions from jbInit are printed, not rethrown, so a failure leaves the panel partly
	 * built.
	 */
	public MainPanel() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private MinCostTablesPanel getPnMinCost() {
		if (pnMinCost == null) {
			pnMinCost = new MinCostTablesPanel(getBudgetStuff());
			pnMinCost.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					// Names are compared by reference with ==, which matches when the firing code
					// passes the same literal, since string literals are interned.
					if (propName == "ClearResult")
						map.clearGAMSdata();
					else if (propName == "NewResult") {
						GamsCodeManager gamsCode = (GamsCodeManager) evt
								.getNewValue();
						map.setGAMSdata(gamsCode, getBudgetStuff());
					}
				}
			});

		}
		return pnMinCost;
	}

	private BudgetStuff getBudgetStuff() {
		if (budgetStuff == null)
			budgetStuff = new BudgetStuff();
		return budgetStuff;
	}

	// component initalization
	private void jbInit() throws Exception {
		setLayout(borderLayout1);
		mnFile.setMnemonic('F');
		mnFile.setText("File");
		miSaveParameters.setActionCommand("dummy");
		miSaveParameters.setMnemonic('S');
		miSaveParameters.setIcon(Global.saveIcon);
		miSaveParameters.setText("Save parameters...");
		miSaveParameters.setToolTipText(Global
				.getTip("minCost.menu.saveParameters"));
		miSaveParameters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miSaveParameters_actionPerformed(e);
			}
		});
		pnMain.setLayout(borderLayout2);
		splitMain.setOneTouchExpandable(true);
		// The divider is centred on the first show only, but every resize centres it again, so a
		// dragged divider position is lost on resize.
		this.addComponentListener(new ComponentListener() {
			private boolean isFirstShow = true;

			// Undoes what componentShown added: the module menu bar and the map's zoom listener.
			public void componentHidden(ComponentEvent e) {
				Utilities.clearModuleMenuBar();
				Global.zoomPanel.removeZoomListener(map.getMapBean());
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				splitMain.setDividerLocation(0.5);
			}

			// Adds the module menu bar, makes the shared zoom panel visible and registers the map
			// with it; componentHidden reverses the menu and listener steps.
			public void componentShown(ComponentEvent e) {
				Utilities.addModuleMenuBar(menuBar);

				if (isFirstShow) {
					splitMain.setDividerLocation(0.5);
					isFirstShow = false;
				}
				Global.zoomPanel.setVisible(true);
				Global.zoomPanel.addZoomListener(map.getMapBean());
			}
		});

		miReadParameters.setMnemonic('R');
		miReadParameters.setIcon(Global.openIcon);
		miReadParameters.setText("Read parameters...");
		miReadParameters.setToolTipText(Global
				.getTip("minCost.menu.readParameters"));
		miReadParameters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miReadParameters_actionPerformed(e);
			}
		});
		miRestoreDefaultParameters.setMnemonic('D');
		miRestoreDefaultParameters.setIcon(Global.restoreIcon);
		miRestoreDefaultParameters.setText("Restore default parameters");
		miRestoreDefaultParameters.setToolTipText(Global
				.getTip("minCost.menu.restoreParameters"));
		miRestoreDefaultParameters.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				miRestoreDefaultParameters_actionPerformed(e);
			}
		});
		this.add(pnMain, BorderLayout.CENTER);
		JLabel lbWarning = new JLabel(
				"Warning: This model is under development!!!");
		lbWarning.setForeground(Utilities.getHTMLColor("firebrick"));
		lbWarning.setHorizontalTextPosition(SwingConstants.CENTER);
		JPanel pnWarning = new JPanel();
		pnWarning.add(lbWarning);
		this.add(pnWarning, BorderLayout.NORTH);

		menuBar.add(mnFile);
		mnFile.add(miReadParameters);
		mnFile.add(miSaveParameters);
		mnFile.add(miRestoreDefaultParameters);
		pnMain.add(splitMain, BorderLayout.CENTER);
		// The map goes in the left component and the tables panel in the right one of the split
		// pane.
		splitMain.add(map, "left");
		splitMain.add(getPnMinCost(), "right");
	}

	/**
	 * Cancelling does nothing. If the chosen name lacks the "nest" extension, compared ignoring
	 * case, ".nest" is appended: "run1" becomes "run1.nest", while "run1.NEST" is kept.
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
			// make sure it has the right extension
			String ext = filter.getExtension(file);
			if (ext == null || ext.compareToIgnoreCase("nest") != 0)
				file = new File(file.getPath() + ".nest");
			pnMinCost.saveGamsData(file);
		}
	}

	/**
	 * Uses the same extension rule as saving, so choosing "run1" reads "run1.nest".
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
			// make sure it has the right extension
			String ext = filter.getExtension(file);
			if (ext == null || ext.compareToIgnoreCase("nest") != 0)
				file = new File(file.getPath() + ".nest");
			pnMinCost.readGamsData(file);
		}

	}

	void miRestoreDefaultParameters_actionPerformed(ActionEvent e) {
		pnMinCost.restoreDefaultParameters();
	}

	/**
	 * Reloads the tables and then clears any shown results.
	 */
	public void refreshTables() {
		pnMinCost.refreshTables();
		pnMinCost.clearResults();
	}

	
	/**
	 * Passes the expert mode flag straight to the tables panel.
	 */
	public void setExpertMode(boolean isSelected) {
		pnMinCost.setExpertMode(isSelected);
	}
}
