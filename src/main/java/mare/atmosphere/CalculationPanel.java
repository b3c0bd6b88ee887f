/*
 * Swing panel that shows a history of calculation results and lets the user choose the area layer
 * to calculate for. Each MyAreaShapeLayer known to the layer handler gets a radio button, and
 * setData adds AreaProperties results as rows of a name, area, amount and comment table. The panel
 * calculates nothing itself. It reports layer changes, history clearing and batch requests to
 * listeners through firePropertyChange with the constants below, and it answers queries for the
 * selected layer and the clicked-polygon option. The layer handler has to be known when initialize
 * runs, because the radio buttons are built only once.
 */
package mare.atmosphere;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mare.AreaProperties;
import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyAreaShapeLayer;
import mare.MyJButton;
import mare.MyJTable;

public class CalculationPanel extends JPanel {

	/**
	 * Panel for performing calculation
	 * consisting of two parts:
	 * <ul>
	 * <li>central panel - history (scroll pane with table of results) with the buttons below it
	 * <li>lower panel - setting of calculation rules
	 * </ul>
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * LAYER_CHANGED carries the radio button as its new value; CLEAR_HISTORY and CALCULATE_ALL
	 * carry none.
	 */
	public static final String LAYER_CHANGED = "layerChanged";
	public static final String MODE_CHANGED = "modeChanged";
	public static final String CLEAR_HISTORY = "clearHistory";
	public static final String CALCULATE_ALL = "calculateForAll";
	
	private JPanel pnRules = null;
	private JPanel pnCenter = null;
	
	private JTable table = null;
	private JScrollPane scrollPane = null;
	
	/**
	 * One button per area layer, all in rbGroup, so at most one is selected.
	 */
	private ArrayList<JRadioButton> radioButtonLayers = null; 	
	private ChangeListener changeListener = null;
	private LayerHandler layerHandler = null;
	private ButtonGroup rbGroup = new ButtonGroup();
	private JCheckBox chkPolygonOnly = null;

	MyAbstractTableModel tableModel = null;
	/**
	 * Result history with one AreaProperties per row, in order of arrival; the table model reads
	 * this list directly.
	 */
	ArrayList<AreaProperties> data = new ArrayList<AreaProperties>();	
	MyJButton buttonCalculateAll = null;
	MyJButton buttonClear = null;
	private JPanel jPanel = null;
	
	/**
	 * Without a layer handler no layer buttons appear; main uses this form to preview the panel.
	 */
	public CalculationPanel() {
		initialize();
	}

	public CalculationPanel(LayerHandler layerHandler) {
		setLayerHandler(layerHandler);
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		// The center panel is built first because getPnCenter creates scrollPane, which then takes
		// the rules panel's height as its preferred height.
		this.add(getPnCenter(), BorderLayout.CENTER);
		this.add(getPnRules(), BorderLayout.SOUTH);
		this.setSize(379, 238);
		scrollPane.setPreferredSize(new Dimension(300, pnRules
						.getPreferredSize().height));
	}

	private JPanel getPnRules() {
		if (pnRules == null) {
			pnRules = new JPanel();
			BoxLayout layBoxLayout = new BoxLayout(pnRules,	BoxLayout.Y_AXIS);
			pnRules.setLayout(layBoxLayout);
			pnRules.setBorder(BorderFactory
					.createTitledBorder("Calculate for"));
			radioButtonLayers = getRadioButtonLayer();
			for (int i = 0; i < radioButtonLayers.size(); i++) {
				JRadioButton rb = radioButtonLayers.get(i);
				pnRules.add(rb, null);
			}
			pnRules.add(getChkPolygonOnly(), null);
		}
		return pnRules;
	}

	private JTable getTable() {
		if (table == null) {
			table = new MyJTable();
			table.setModel(getTableModel());
			table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
		return table;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTable());
			scrollPane.getViewport().add(getTable());
			scrollPane.getViewport().setBackground(Color.white);
		}
		return scrollPane;
	}

	private ArrayList<JRadioButton> getRadioButtonLayer() {
		// Fires for every change of a button's model (press, rollover, selection), not only for
		// selection. The old value is null, so the event is never suppressed, and listeners must
		// check the button's state themselves.
		changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JRadioButton rb = (JRadioButton)e.getSource(); 
				firePropertyChange(LAYER_CHANGED, null, rb);
			}
		};

		Layer[] layers = (layerHandler == null) ? new Layer[0] : layerHandler.getLayers();
		ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();
		for (int i = 0; i < layers.length; i++) {
			// Only MyAreaShapeLayer layers are offered; the layer name also serves as the action
			// command that getSelectedLayerName returns.
			if (layers[i] instanceof MyAreaShapeLayer) { 
				JRadioButton rb = new JRadioButton();
				rb.setText(layers[i].getName());
				rb.setActionCommand(layers[i].getName());
				rb.addChangeListener(changeListener);
				rbGroup.add(rb);
				buttons.add(rb); 					
			}
		// This sits inside the loop, so it runs after each button is added and keeps the first one
		// selected.
		if (buttons.size()>0)
			buttons.get(0).setSelected(true);
		}
		return buttons;
	}

	/**
	 * Returns the currently selected Layer for calculation
	 * @return Layer name
	 */
	public String getSelectedLayerName() {
		// Requires a selected button; with no area layers the group has no selection, and
		// getSelection returns null.
		return rbGroup.getSelection().getActionCommand();
	}
		
	private JCheckBox getChkPolygonOnly() {
		if (chkPolygonOnly == null) {
			chkPolygonOnly = new JCheckBox();
			chkPolygonOnly.setText("for clicked polygon only");
		}
		return chkPolygonOnly;
	}

	public MyAbstractTableModel getTableModel() {
		  if (tableModel == null) {
			tableModel = new MyAbstractTableModel() {
				// Column 0 shows the polygon name, 1 the surface in km², 2 the amount in tons and
				// 3 the data name.
				String [] colName = {"", "Area", "Amount", "Comment"};
				String [] colUnit = {"", "[km^2]", "[ton]", ""};
				@Override
				public String getUnitAt(int row, int col) {
					return colUnit[col];
				}
				@Override
				public String getColumnName(int col) {
					return colName[col];
				}
				
				@Override
				public int getColumnCount() {
					return (data==null)?0:colName.length;
				}
			
				@Override
				public int getRowCount() {
					return (data==null)?0:data.size(); 
				}
			
				@Override
				public Class getColumnClass(int col) {
					// Takes the class from row 0, so it needs at least one row of data.
					return getValueAt(0, col).getClass();
				}
			
				@Override
				public Object getValueAt(int row, int col) {
					Object res = null;
					AreaProperties areaProps = data.get(row);
					switch (col) {
					case 0: res = areaProps.getPolygonName(); 		break;
					case 1: res = areaProps.getSurface(); 			break;
					case 2: res = areaProps.getAmount(); 			break;		
					case 3: res = areaProps.getDataName();			break;
					}
					return res;
				}
			}; 
		}
		return tableModel;
	}

	public void setData(AreaProperties areaProps) {
		data.add(areaProps);
		// A structure change rather than a row insert makes the table rebuild its columns and
		// query getColumnClass again; the new last row is then scrolled into view.
		tableModel.fireTableStructureChanged();
		Rectangle rect = table.getCellRect(table.getRowCount()-1, 0, false);
		scrollPane.getViewport().scrollRectToVisible(rect);
	}

	public static void main(String[] args){
		JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		CalculationPanel panel = new CalculationPanel();
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}


	public JButton getButtonCulculateAll() {
		if (buttonCalculateAll == null) {
			buttonCalculateAll = new MyJButton("Calculate for all");		
			buttonCalculateAll.setToolTipText(Global.getTip("emep.button.CalculateForAll"));
			buttonCalculateAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Batch runs are refused while clicked-polygon-only is ticked; otherwise a
					// yes/no confirmation gates the event. OK_OPTION and YES_OPTION share the
					// value 0, so Yes passes.
					if (getChkPolygonOnly().isSelected()) {
						JOptionPane.showMessageDialog(Global.mainFrame, 
								"Cannot run batch calculation when \""+getChkPolygonOnly().getText()+"\" is selected", 
								"Error", JOptionPane.ERROR_MESSAGE);
					} else if (JOptionPane.showConfirmDialog(Global.mainFrame, 
							"These calculations can take several minutes. Are you sure?", "", 
							JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
							firePropertyChange(CALCULATE_ALL, null, null);
					}
				}
			});
		}
		return buttonCalculateAll;
	} 

	public JButton getButtonClear() {
		if (buttonClear == null) {
			buttonClear = new MyJButton("Clear history");		
			buttonClear.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Empties the list shared with the table model, refreshes the table, then
					// notifies listeners.
					data.clear();
					tableModel.fireTableStructureChanged();
					firePropertyChange(CLEAR_HISTORY, null, null);
				}
			});
		}
		return buttonClear;
	}

	public JPanel getPnCenter() {
		if (pnCenter == null) {
			pnCenter = new JPanel();
			pnCenter.setLayout(new BorderLayout());
			pnCenter.add(getScrollPane(), BorderLayout.CENTER);
			pnCenter.add(getJPanel(), BorderLayout.SOUTH);
		}
		return pnCenter;
	}
	
	/**
	 * Whether the querying the polygon that is clicked
	 * must be performed at computational stage
	 * @return calculate for clicked polygon only
	 */
	public boolean calculateClickedPolygonOnly() {
		// getPnRules creates chkPolygonOnly during initialize, so it is non-null after either
		// constructor.
		return chkPolygonOnly.isSelected();
	}
	
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			FlowLayout layFlowLayout1 = new FlowLayout();
			layFlowLayout1.setAlignment(FlowLayout.RIGHT);
			jPanel.setLayout(layFlowLayout1);
			jPanel.add(getButtonCulculateAll(), null);
			jPanel.add(getButtonClear(), null);
		}
		return jPanel;
	}
	/**
	 * Affects the layer buttons only if called before initialize; the constructor taking a handler
	 * calls it first.
	 */
	public void setLayerHandler(LayerHandler layerHandler) {
		this.layerHandler = layerHandler;
	}
	
}
