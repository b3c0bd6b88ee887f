package mare.emep;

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

/**
 * Swing panel with a history table of calculated areas, one radio button per area shape layer, a
 * clicked-polygon-only checkbox and two buttons. Listeners hear about user actions through
 * property change events: LAYER_CHANGED carries the radio button as its new value, while
 * CALCULATE_ALL and CLEAR_HISTORY carry nulls. Sub-components are built lazily by their getters,
 * and initialize fixes the order in which they are created. Rows are appended with setData, and
 * the table model reads polygon name, surface, amount and data name from each AreaProperties in
 * the shared data list.
 */
public class CalculationPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public final static String LAYER_CHANGED    = "layerChanged";
	public final static String MODE_CHANGED     = "modeChanged";
	public final static String CLEAR_HISTORY    = "clearHistory";
	public final static String CALCULATE_ALL    = "calculateForAll";

	private JPanel pnRules = null; // Rules and options
	private JPanel pnCenter = null;

	private JTable table = null;
	private JScrollPane scrollPane = null;

	private ArrayList <JRadioButton> radioButtonLayers = null;
	private ChangeListener changeListener = null;
	private LayerHandler layerHandler = null;
	private ButtonGroup rbGroup = new ButtonGroup();

	private JCheckBox chkPolygonOnly = null;

	MyAbstractTableModel tableModel = null;
	/**
	 * Backing list for the table model; setData appends to it and the clear button empties it.
	 */
	ArrayList <AreaProperties> data = new ArrayList <AreaProperties>();

	MyJButton buttonCalculateAll = null;
	MyJButton buttonClear = null;
	private JPanel jPanel = null;

	/**
	 * This is the default constructor
	 */
	public CalculationPanel() {
		super();
		initialize();
	}

	public CalculationPanel(LayerHandler layerHandler) {
		super();
		// The handler has to be stored before initialize, because the radio buttons are created
		// from its layers while pnRules is built.
		setLayerHandler(layerHandler);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
        // getPnCenter creates the scroll pane and getPnRules creates pnRules; both must exist
        // before the preferred-size line below reads them.
        setLayout(new BorderLayout());
        add(getPnCenter(), BorderLayout.CENTER);
        add(getPnRules(), BorderLayout.SOUTH);
		this.setSize(379, 238);
		// The scroll pane's height is set to the rules panel's preferred height.
		scrollPane.setPreferredSize(new Dimension(300, pnRules.getPreferredSize().height));
	}

	/**
	 * This method initializes pnRules	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnRules() {
		if (pnRules == null) {
			pnRules = new JPanel();
			BoxLayout boxLayout = new BoxLayout(pnRules, BoxLayout.Y_AXIS);
			pnRules.setLayout(boxLayout);
			pnRules.setBorder(BorderFactory.createTitledBorder("Calculate for"));
			
			// Built exactly once, because getPnRules only runs its body while pnRules is null.
			radioButtonLayers = getRadioButtonLayer();
			for (int i = 0; i < radioButtonLayers.size(); i++ ) {
				JRadioButton rb = radioButtonLayers.get(i);
				pnRules.add(rb, null);
			}
			pnRules.add(getChkPolygonOnly(), null);
		}
		return pnRules;
	}

	/**
	 * This method initializes table	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getTable() {
		if (table == null) {
			table = new MyJTable();
			table.setModel(getTableModel());
			table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
		return table;
	}
	/**
	 * This method initializes scrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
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
		// A ChangeListener fires on any change to the button model, not just selection, so
		// LAYER_CHANGED can also arrive on press or rollover.
		changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JRadioButton rb = (JRadioButton )e.getSource();
				firePropertyChange(LAYER_CHANGED, null, rb);
			}
		};
		// A missing handler yields an empty layer list and therefore no buttons.
		Layer[] layers = layerHandler == null ? new Layer[0] : layerHandler.getLayers();
		ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();
		for (int i = 0; i < layers.length; i++) {
			// Only area shape layers are offered; the layer name becomes both the label and the
			// action command.
			if ( layers[i] instanceof MyAreaShapeLayer ) {
				JRadioButton rb = new JRadioButton();
				rb.setText(layers[i].getName());
				rb.setActionCommand(layers[i].getName());
				rb.addChangeListener(changeListener);
				rbGroup.add(rb);
				buttons.add(rb);
			}
			// Runs after each layer; the net effect is that the first created button is selected.
			if ( buttons.size() > 0 )
				buttons.get(0).setSelected(true);
		}
		return buttons;
	}


	public String getSelectedLayerName() {
		// Returns the action command of the selected button, which is the layer name; it relies on
		// a button being selected.
		return rbGroup.getSelection().getActionCommand();
	}

	/**
	 * This method initializes chkPolygonOnly	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getChkPolygonOnly() {
		if (chkPolygonOnly == null) {
			chkPolygonOnly = new JCheckBox();
			chkPolygonOnly.setText("for clicked polygon only");
		}
		return chkPolygonOnly;
	}

	/**
	 * This method initializes tableModel	
	 * 	
	 * @return mare.MyAbstractTableModel	
	 */
	public MyAbstractTableModel getTableModel() {
		if (tableModel == null) {
			tableModel =  new MyAbstractTableModel() {
				// The column headers and units are parallel arrays indexed by column: polygon
				// name, surface, amount, data name.
				String[]  colName = {"", "Area", "Amount", "Comment"};
				String[] colUnit   = {"", "[km^2]", "[ton]", ""};
				public String getUnitAt (int row, int col) {
					return colUnit[col];
				}
				public String getColumnName(int col) {
					return colName[col];
				}
				public int getColumnCount() {
					return data == null ? 0 : colName.length;
				}
				public int getRowCount() {
					return data == null ? 0 : data.size();
				}
				public Class getColumnClass(int col) {
					// The column type is taken from the value in row 0, so it depends on there
					// being at least one row.
					return getValueAt(0,col).getClass();
				}

				public Object getValueAt(int row, int col) {
					Object res = null;
					AreaProperties areaProps = data.get(row);
					switch (col) {
					case 0:
						res = areaProps.getPolygonName();
						break;
					case 1:
						res = areaProps.getSurface();
						break;
					case 2:
						res = areaProps.getAmount();
						break;
					case 3:
						res = areaProps.getDataName();
						break;
					}
					return res;
				}
			};
		}
		return tableModel;
	}

	
	public void setData(AreaProperties areaProps) {
		data.add(areaProps);
		// A structure change makes the table rebuild its columns as well as its rows.
		tableModel.fireTableStructureChanged();
		// scroll to the last added row, first column
		Rectangle rect = table.getCellRect(table.getRowCount()-1, 0, false);
		scrollPane.getViewport().scrollRectToVisible(rect);
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame("Test");
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		CalculationPanel panel = new CalculationPanel();

		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}


	/**
	 * This method initializes buttonCalculateAll	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getButtonCalculateAll() {
		if (buttonCalculateAll == null) {
			buttonCalculateAll = new MyJButton("Calculate for all");
			buttonCalculateAll.setToolTipText(Global.getTip("emep.button.CalculateForAll"));
			buttonCalculateAll.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					// Batch runs are refused while clicked-polygon-only is ticked, because there
					// is no single click to apply to every area.
					if ( getChkPolygonOnly().isSelected() ) {
						JOptionPane.showMessageDialog(Global.mainFrame, 
								"Cannot run batch calculation when \""+getChkPolygonOnly().getText()+"\" is selected", 
								"Error", JOptionPane.ERROR_MESSAGE);
					}
					else if ( JOptionPane.showConfirmDialog(Global.mainFrame, 
							"These calculations can take several minutes. Are you sure?", 
							"" , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
						// The panel fires the CALCULATE_ALL event, and its listeners do the actual
						// work.
						firePropertyChange(CALCULATE_ALL, null, null);
					}
				}
			});
		}
		return buttonCalculateAll;
	}

	/**
	 * This method initializes buttonClear	
	 * 	
	 * @return javax.swing.JButton	
	 */
	public JButton getButtonClear() {
		if (buttonClear == null) {
			buttonClear = new MyJButton("Clear history");
			buttonClear.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					// The rows are cleared locally before listeners get CLEAR_HISTORY.
					data.clear();
					tableModel.fireTableStructureChanged();
					firePropertyChange(CLEAR_HISTORY, null, null);
				}
			});
		}
		return buttonClear;
	}


	/**
	 * This method initializes pnCenter	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getPnCenter() {
		if (pnCenter == null) {
			pnCenter = new JPanel();
			pnCenter.setLayout(new BorderLayout());
			pnCenter.add(getScrollPane(), BorderLayout.CENTER);
			pnCenter.add(getJPanel(), BorderLayout.SOUTH);
		}
		return pnCenter;
	}


	public boolean calculateClickedPolygonOnly() {
		return chkPolygonOnly.isSelected();
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanel.setLayout(flowLayout);
			
			jPanel.add(getButtonCalculateAll());
			jPanel.add(getButtonClear());
		}
		return jPanel;
	}


	public void setLayerHandler(LayerHandler layerHandler) {
		// Only the constructor's call affects the radio buttons; a later call does not rebuild
		// them.
		this.layerHandler = layerHandler;
	}

}
