/*
 * Shows a non-modal "Time-series analysis" dialog with two TimeSeriesPanel tabs, Data (mode 0) and
 * Season (mode 1). Both graphs share one TimeSeriesOptions instance. setData passes the area
 * result to both panels for the variable selected in the combo box. Choosing a variable or
 * pressing Draw reapplies the data, optionally resets the palette and depth range from the result,
 * and redraws only the selected tab. A toggle button shows and hides a separate options dialog and
 * is unselected again when that dialog is hidden.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import mare.Global;
import mare.MyJTabbedPane;

import portal.Hydrography;

public class FrameTimeSeries extends JDialog {
	public AreaData hydroResult = null;
	private TimeSeriesPanel tabData = null;
	private TimeSeriesPanel tabSeason = null;
	private TimeSeriesOptions panelOptions = null;
	private JComboBox<String> cbVariables = null;
	private JButton buttonDraw = null;
	private JToggleButton buttonShowOptions = null;
	private JTabbedPane tabPane = null;
	private JDialog optionsDialog = null;

	
	/**
	 * The constructor calls getTabPane, which creates tabData and tabSeason; setData and
	 * setAndDrawVariable depend on that having happened.
	 */
	public FrameTimeSeries() {
		super(Global.mainFrame, "Time-series analysis");
		
		setSize(600, 300);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setModal(false);
		
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(getTabPane(), BorderLayout.CENTER);

		JPanel pnVariables = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnVariables.add(getComboBoxVariables());
		pnVariables.add(getButtonShowOptions());
		pnVariables.add(getButtonDraw());	
		content.add(pnVariables, BorderLayout.SOUTH);

		// Each time the dialog is shown, it switches back to the Data tab.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Open first tab
				getTabPane().setSelectedIndex(0);
			}
		});		
	}

	
	/**
	 * Both panels receive the same options object, so a change made in the options dialog applies
	 * to both graphs.
	 */
	public JTabbedPane getTabPane() {
		if (tabPane == null) {
			tabPane = new MyJTabbedPane();
			tabData = new TimeSeriesPanel();
			tabSeason = new TimeSeriesPanel();
			tabData.getTimeSeriesGraph().setTimeSeriesOptions(getPanelOptions());
			tabSeason.getTimeSeriesGraph().setTimeSeriesOptions(getPanelOptions());
			// Data tab
			tabPane.addTab("Data", null, tabData, Global.getTip("loads.hydrography.timeseries.data"));
			// Season tab
			tabPane.addTab("Season", null, tabSeason, Global.getTip("loads.hydrography.timeseries.season"));
		}
		return tabPane;
	}


	public void setData(AreaData hydroResult) {
        this.hydroResult = hydroResult;
        tabData.setData(hydroResult, getComboBoxVariables().getSelectedIndex(), 0);
        tabSeason.setData(hydroResult, getComboBoxVariables().getSelectedIndex(), 1);
        getTabPane().setSelectedIndex(0);
        // The allowed gap is the averaging period rounded up to whole days, e.g. 2.5 becomes 3.
        getPanelOptions().setMaxGap((int)Math.ceil(hydroResult.getHydro().getAveragingPeriod()));
    }

	
	/**
	 * hydroResult may still be null here; the panels get it as is, and the palette and depth
	 * updates are skipped.
	 */
	private void setAndDrawVariable(int iVar) {
		tabData.setData(hydroResult, iVar, 0);
        tabSeason.setData(hydroResult, iVar, 1);
		// Set min and max values
		if (hydroResult != null && hydroResult.getHydro().minValue != null && hydroResult.getHydro().maxValue != null) {
			if (getPanelOptions().useRealMinMaxPaletteValues()) { 
				double fmin = hydroResult.getHydro().minValue[iVar];
				double fmax = hydroResult.getHydro().maxValue[iVar];
				// If only one value, don't change default palette
				if (fmin < fmax) {
					getPanelOptions().setMinPalette(fmin);
					getPanelOptions().setMaxPalette(fmax);
				}
			}
	        if (getPanelOptions().useRealDepthBoundary()) {
	        	getPanelOptions().setMinDepth(0);
	        	// The depth axis runs from the surface down to the middle of the result's last
	        	// layer.
	        	getPanelOptions().setMaxDepth(hydroResult.getHydro().middleOfLayer(hydroResult.getHydro().lastLayer));
	        }
		}
        // Only the visible tab is redrawn; the other tab keeps its new data until it is drawn.
        TimeSeriesPanel panel = (TimeSeriesPanel)getTabPane().getSelectedComponent();
        panel.selectPlotTab();
		panel.getTimeSeriesGraph().redrawTSGraphic();
	}

	
	/**
	 * @return Combo box with list of available parameters
	 */
	private JComboBox getComboBoxVariables() {
		if (cbVariables == null) {
			cbVariables = new JComboBox<String>();
			// Item i matches variable index i in Hydrography, which setAndDrawVariable uses to
			// pick minValue and maxValue.
			for (int i = 0; i < Hydrography.codeName.length; i++) {
					cbVariables.addItem(Hydrography.fullName[i] + " [" + Hydrography.unitName[i] + "]");
			}
			cbVariables.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The isEnabled check and SELECTED state mean a disabled combo box, or the
					// deselect event of the old item, triggers no redraw.
					if (cbVariables.isEnabled() && e.getStateChange() == ItemEvent.SELECTED) {
						int iVar = cbVariables.getSelectedIndex();
						setAndDrawVariable(iVar);
					}
				}
			});				
		}	
		return cbVariables;
	}

	
	private JButton getButtonDraw() {
		if (buttonDraw == null) {
			buttonDraw = new JButton("Draw");
			buttonDraw.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int iVar = cbVariables.getSelectedIndex();
					setAndDrawVariable(iVar);
				}
			});
		}
		return buttonDraw;
	}

	
	private JToggleButton getButtonShowOptions() {
		if (buttonShowOptions == null) {
			buttonShowOptions = new JToggleButton("Options");
			buttonShowOptions.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getOptionsDialog().setVisible(getButtonShowOptions().isSelected());
				}
			});
		}
		return buttonShowOptions;
	}
	
	
	private JDialog getOptionsDialog()
	{
		if (optionsDialog == null)
		{
			// The empty options array leaves the pane with no buttons, so the options panel is the
			// only content.
			JOptionPane pane = new JOptionPane(getPanelOptions(), JOptionPane.PLAIN_MESSAGE, JOptionPane.CLOSED_OPTION, null, new Object[] {}, null);
			optionsDialog = pane.createDialog(this, "Options...");
			optionsDialog.setModal(false);
			optionsDialog.setVisible(false);
			optionsDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			optionsDialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentHidden(ComponentEvent e) {
					// Keeps the toggle in step when the dialog is closed from its own title bar.
					getButtonShowOptions().setSelected(false);
				}
			});		
		}
		// The position is recalculated on every call: the dialog's right edge lines up with this
		// frame's right edge, just below its bottom.
		Point parentLocation = optionsDialog.getParent().getLocationOnScreen();
		Dimension parentDimension = optionsDialog.getParent().getSize();
		Dimension dialogDimension = optionsDialog.getSize();
		
		optionsDialog.setLocation(parentLocation.x + (parentDimension.width - dialogDimension.width), 
								  parentLocation.y + parentDimension.height);
		return optionsDialog;
	}
	
	
	private TimeSeriesOptions getPanelOptions() {
		if (panelOptions == null) {
			panelOptions = new TimeSeriesOptions();
			// Defaults are palette 0 to 20 in steps of 0.5, depth 0 to 150, and a maximum gap of
			// 90. The field is already assigned, which setParameters needs.
			setParameters(0d, 0.5d, 20d, 0d, 150d, 90);
		}
		return panelOptions;
	}
	
	
	private void setParameters(double palMin, double palStep, double palMax, double minDepth, double maxDepth, int maxGap) {
		// Steps of 0.01 or less are raised to 0.01.
		panelOptions.setStepPalette(palStep > 0.01 ? palStep : 0.01);
		if (panelOptions.useRealMinMaxPaletteValues()) {
			panelOptions.setMinPalette(palMin);
			panelOptions.setMaxPalette(palMax);
		}
		panelOptions.setMaxGap(maxGap);
        if (panelOptions.useRealDepthBoundary()) {
        	panelOptions.setMinDepth(minDepth);
        	panelOptions.setMaxDepth(maxDepth);
        }
	}
}
