/*
 * Builds a Swing panel with a results table above two buttons and, below them, a radio button for
 * each MyAreaShapeLayer of the given LayerHandler plus a "for clicked polygon only" check box. It
 * does no calculation itself. Layer changes, the "calculate for all" request and clearing of
 * history leave the panel as property-change events named by its public constants. Callers append
 * results through setData, which adds a row to the shared data list that the anonymous table model
 * reads. The lazy getters build each component once, and initialize calls them in an order that
 * lets it size the scroll pane from the finished rules panel.
 */
package mare.catchment;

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
 * Panel for choosing the layer to calculate for and showing the
 * history of calculation results.
 */
public class CalculationPanel extends javax.swing.JPanel  {

	private static final long serialVersionUID = 1L;

	/**
	 * Property names passed to firePropertyChange; listeners registered on this panel tell the
	 * events apart by them.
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
     * One button per MyAreaShapeLayer, in layer order; all share rbGroup, so at most one is
     * selected.
     */
    private ArrayList<JRadioButton> radioButtonLayers = null;
    private ChangeListener changeListener = null;
    private LayerHandler layerHandler = null;
    private ButtonGroup rbGroup = new ButtonGroup();
    private JCheckBox chkPolygonOnly = null;
    
    MyAbstractTableModel tableModel = null;
    /**
     * Header text and unit per column, by index; colUnit[2] is overwritten by setData with the
     * unit of the latest result.
     */
    String[] colName = { "", "Area", "Amount", "Comment" };
    String[] colUnit = { "", "[km^2]", "[ton]", "" };
    
    /**
     * Rows of the history table; the model reads this list directly, so any add or clear must be
     * followed by a fire call on tableModel before the table shows it.
     */
    ArrayList<AreaProperties> data = new ArrayList<AreaProperties>();
    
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
    
    /**
     * The handler is stored before initialize because building the rules panel reads its layers;
     * the no-argument constructor leaves it null, giving a panel with no layer buttons.
     */
    public CalculationPanel(LayerHandler layerHandler) {
        super();
        setLayerHandler(layerHandler);
        initialize();
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.add(getPnCenter(), BorderLayout.CENTER);
        this.add(getPnRules(), BorderLayout.SOUTH);
        this.setSize(379, 238);
        // Reads scrollPane and pnRules directly, so it must stay after the two add calls that
        // create them; the table gets the same preferred height as the rules panel.
        scrollPane.setPreferredSize(new Dimension(300, pnRules.getPreferredSize().height));
    }

    private JPanel getPnRules() {
        if (pnRules == null) {
            pnRules = new JPanel();
            BoxLayout boxLayout = new BoxLayout(pnRules, BoxLayout.Y_AXIS);
            pnRules.setLayout(boxLayout);
            pnRules.setBorder(BorderFactory.createTitledBorder("Calculate for"));
            radioButtonLayers = getRadioButtonLayer();
            for (int i = 0; i < radioButtonLayers.size(); i++) {
                JRadioButton rb = radioButtonLayers.get(i);
                pnRules.add(rb, null);
            }
            
            pnRules.add(this.getChkPolygonOnly(), null);
        }
        return pnRules;
    }

    /**
     * This method initializes table.
     * @return JTable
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
     * This method initializes scrollPane.
     * @return JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getTable());
            scrollPane.getViewport().add(getTable());
            // The white viewport background fills the space below the last row.
            scrollPane.getViewport().setBackground(Color.white);
        }
        return scrollPane;
    }
    
    
    private ArrayList<JRadioButton> getRadioButtonLayer() {
        // Swing notifies a ChangeListener on every model change of the button, such as arm, press
        // or rollover, not only selection, so one click can fire LAYER_CHANGED several times; the
        // old value is null, so each one is delivered.
        changeListener = new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                JRadioButton rb = (JRadioButton)evt.getSource();
                firePropertyChange(LAYER_CHANGED, null, rb);
            }
        };
        
        // Without a handler the loop sees no layers and the list comes back empty.
        Layer[] layers = (layerHandler == null) ? new Layer[0] : layerHandler.getLayers();
        ArrayList<JRadioButton> buttons = new ArrayList<JRadioButton>();
        for (int i=0; i<layers.length; i++) {
            if (layers[i] instanceof MyAreaShapeLayer) {
                JRadioButton rb = new JRadioButton();
                rb.setText(layers[i].getName());
                rb.setActionCommand(layers[i].getName());
                rb.addChangeListener(changeListener);
                rbGroup.add(rb);
                buttons.add(rb);
                // Only a layer named "country", in any letter case, starts selected; if several
                // match, the group keeps the last one selected.
                rb.setSelected(layers[i].getName().equalsIgnoreCase("country"));
            }
        }
        return buttons;
    }
    
    
    /**
     * Gives the action command, set to the layer name, of the selected button; the group has a
     * selection only once a "country" layer was found or the user has picked one.
     */
    public String getSelectedLayerName() {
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
            // Four columns: polygon name, surface, amount and data name, each read from the
            // AreaProperties at the row index in data.
            tableModel = new MyAbstractTableModel() {
           
                // The unit does not depend on the row; it comes from colUnit, which setData
                // updates for the amount column.
                public String getUnitAt(int row, int col) {
                    return colUnit[col];
                }
                
                public String getColumnName(int col) { 
                    return colName[col];  
                }
                
                public int getColumnCount() {
                    return (data == null)
                    ? 0
                    : colName.length; 
                }
            
                public int getRowCount() {
                    return (data == null)
                    ? 0
                    : data.size();
                }
                
                // Takes the column type from the value in the first row.
                public Class getColumnClass(int col) {
                    return getValueAt(0, col).getClass();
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
                            
                        // Column indices other than 0 to 3 yield null.
                        default:
                            break;
                    }
                    return res;
                }
            };
        }
        return tableModel;
    }
    
    /**
     * Appends one result and sets the amount unit to the text before the first '/', e.g. "kg/km^2"
     * becomes "[kg]". A structure change, not just a row insert, makes the table rebuild its
     * columns and read the unit again. The new last row is then scrolled into view. Relies on
     * table and scrollPane, which the constructors build.
     */
    public void setData(AreaProperties areaProps) {
        data.add(areaProps);
        String units = areaProps.getDataUnits();
        units = units.substring(0, units.indexOf('/'));
        colUnit[2] = String.format("[%s]", units);
        tableModel.fireTableStructureChanged();
        Rectangle rect = table.getCellRect(table.getRowCount()-1, 0, false);
        scrollPane.getViewport().scrollRectToVisible(rect);
    }
    
    
   /**
    * Shows the panel without a layer handler in its own window, so only the check box appears
    * below the table.
    */
   public static void main(String[] args) {
        JFrame frame = new JFrame("Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        CalculationPanel panel = new CalculationPanel();
        frame.getContentPane().add(panel);
        frame.pack();
        
        frame.setVisible(true);
    }

    /**
     * This method initializes buttonCalculateAll	
     * 	
     *
     * @return javax.swing.JButton	
     */
    public JButton getButtonCulculateAll() {
        if (buttonCalculateAll == null) {
            buttonCalculateAll = new MyJButton("Calculate for all");
            buttonCalculateAll.setToolTipText(Global.getTip("emep.button.CalculateForAll"));
            buttonCalculateAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Batch calculation and the clicked-polygon mode exclude each other, so the
                    // request is refused with an error dialog.
                    if (getChkPolygonOnly().isSelected()) {
                        JOptionPane.showMessageDialog(Global.mainFrame,
                            "Cannot run batch calculation when \"" + getChkPolygonOnly().getText() + "\" is selected",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    else {
                        int ok = JOptionPane.showConfirmDialog(
                            Global.mainFrame,
                            "These calculations can take several minutes. Are you sure?",
                            "", JOptionPane.YES_NO_OPTION);

                        if (ok == JOptionPane.YES_OPTION) {
                            // The panel only notifies its listeners; no calculation happens here.
                            firePropertyChange(CALCULATE_ALL, null, null);
                        }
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
                public void actionPerformed(ActionEvent evt) {
                    // The list is emptied before CLEAR_HISTORY is fired, so listeners already see
                    // an empty history.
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
    public javax.swing.JPanel getPnCenter() {
        // The results table sits in the centre, with the right-aligned button row below it.
        if (pnCenter == null) {
            pnCenter = new javax.swing.JPanel();
            pnCenter.setLayout(new BorderLayout());
            pnCenter.add(getScrollPane(), java.awt.BorderLayout.CENTER);
            pnCenter.add(getJPanel(), BorderLayout.SOUTH);
        }
        return pnCenter;
    }
    
    public boolean calculateClickedPolygonOnly() {
        // Reads the check box that is created with the rules panel during initialize.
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
            jPanel.add(getButtonCulculateAll());
            jPanel.add(getButtonClear());
        }
        return jPanel;
    }

    private void setLayerHandler(LayerHandler layerHandler) {
        this.layerHandler = layerHandler;
    }
}
