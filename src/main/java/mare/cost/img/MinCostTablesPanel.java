/*
 * Builds the Swing panel for the minimum-cost calculation: target transparency per sea region,
 * which measures are allowed per country and region, cost parameter tables, and result tables for
 * countries and sea regions. Every input table reads its rows from the shared gamsModel.tables
 * map, and Calculate turns that map into GAMS source. The source is posted to a servlet off the
 * event thread, and the reply is parsed back into gamsModel, which then refills the result tables
 * and fires a property event. Parameters can be saved to XML and read back; a read first checks
 * the file's elements and attributes against a fixed list.
 */
package mare.cost.img;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import mare.Global;
import mare.MyJButton;
import mare.MyJProgressBar;
import mare.MyJSlider;
import mare.MyJTabbedPane;
import mare.MyJTable;
import mare.MyNumberRenderer;
import mare.cost.BudgetStuff;
import mare.cost.GamsCodeManager;
import mare.cost.MultiTableModel;

/**
 * Holds the Swing components and their models as fields. The constructor fills the models from
 * gamsModel, so gamsModel and budgetStuff must be in place before any table is built.
 */
public class MinCostTablesPanel extends JPanel {
    JPanel pnMain = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel pnData = new JPanel();
    JPanel pnResult = new JPanel();
    JSplitPane splitCenter = new JSplitPane();
    JScrollPane spResult = new JScrollPane();
    JScrollPane spResultRegions = new JScrollPane();
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    JButton btCalculate = new MyJButton();
	/**
	 * Created on first use by getProgressBar, which jbInit calls while laying out the Calculate
	 * row, so it is non-null before any calculation can start.
	 */
	private MyJProgressBar progressBar = null;
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    MyJTable tbGamsResult = new MyJTable();
    BorderLayout borderLayout4 = new BorderLayout();
    JTabbedPane tpData = new MyJTabbedPane();
    JTabbedPane tpResult = new MyJTabbedPane();
    JPanel pnDataMeasures = new JPanel();
    JPanel pnDataParams = new JPanel();
    BorderLayout borderLayout6 = new BorderLayout();
    BorderLayout borderLayout7 = new BorderLayout();
    JPanel pnDataParamsSouth = new JPanel();
    FlowLayout flowLayout4 = new FlowLayout();
    JComboBox cbDataParams = new JComboBox();
    JScrollPane spParamsTable = new JScrollPane();
    MyJTable tbParams = new MyJTable();
    JPanel pnCountries = new JPanel();
    JSplitPane splitMeasures = new JSplitPane();
    JScrollPane spMeasuresCountries = new JScrollPane();
    JScrollPane spMeasures = new JScrollPane();
    JTree treeCountries = new JTree();
    DefaultMutableTreeNode countriesRoot = new DefaultMutableTreeNode();
    DefaultTreeModel treeCountriesModel = new DefaultTreeModel(countriesRoot);
    MyJTable tbMeasures = new MyJTable();
    JPanel pnTargets = new JPanel();
    BorderLayout borderLayout8 = new BorderLayout();
    JScrollPane spTargets = new JScrollPane();
    MyJTable tbTargets = new MyJTable();
    /**
     * Targets get their own selection and column models so that both row and column selection
     * changes reach tbTargetsSelectionChanged, which drives the improvement slider.
     */
    TargetsTableModel tbTargetsModel = new TargetsTableModel();
    TableColumnModel tbTargetsCM = new DefaultTableColumnModel();
    ListSelectionModel tbTargetsLSM = new DefaultListSelectionModel();
    /**
     * Chooses which result layout, "Results" or "ExpertResults", showGAMSResult and setExpertMode
     * put into tbGamsResultModel.
     */
    private boolean isExpertMode = false;
    
    MyJTable tbGamsResultRegions = new MyJTable();
    /**
     * Edits the selected Improvement cell in hundredths of a metre; its range is reset for each
     * selected region.
     */
    MyJSlider sliderImprovement = new MyJSlider();
    
    //*********************************************************
    // tables' columns names ant units
    //*********************************************************
    String[][] colNameUnitNOx = {
    		{"Area", "Ship", "Car", "Station"},
    		{"", "Million EUR/(10^3 ton N)", "Million EUR/(10^3 ton N)", "Million EUR/(10^3 ton N)"}};  // PriceNOxReduction
    String[][] colNameUnitFertilizer = {
    		{"Area", "Nitrogen", "Phosphorus"},
    		{"", "Million EUR/(10^3 ton)", "Million EUR/(10^3 ton)"}};  // PriceFertilizer
    String[][] colNameUnitSewage = {
    		{"Area", "Nitrogen", "Phosphorus"},
    		{"", "Million EUR /(10^3 ton)", "Million EUR /(10^3 ton)"}};  // PriceSewageReduction
    String[][] colNameUnitDrainageRetention = {
    		{"Area", "Nitrogen", "Phosphorus"},
    		{"", "%", "%"}};  // DrainageRetention
    String[][] colNameUnitCoastalRetention = {
    		{"Area", "Nitrogen", "Phosphorus"},
    		{"", "%", "%"}};  // CoastalRetention
    /**
     * Maps each cost-parameter combo entry to a two-row array: row 0 holds the column names and
     * row 1 the units, at matching indexes. The keys must equal the gamsModel.tables names,
     * because the same string is used to fetch the data.
     */
    HashMap dataParamsColNameUnit = null;
    
    // MinCost regular result columns
    String[][] resultColNameUnit = {
    		{"Country", "Cost", "N Reduction", "P Reduction"},
    		{"", "Million EUR/yr", "%", "%"}};
    
    // MinCost expert result columns
    String[][] expertResultColNameUnit = {
    		{"Country", "Cost", "N Reduction", "N Loads", "P Reduction", "P Loads"},
    		{"", "Million EUR/yr", "%", "10^3 ton/yr", "%", "10^3 ton/yr"}};
	//*********************************************************
    
    //*********************************************************
    // tables' datas (tabels' models)
    //*********************************************************
    MultiTableModel tbWetlandModel = new MultiTableModel();
    MultiTableModel tbGamsResultRegionsModel = new MultiTableModel(false);
    MultiTableModel tbAgricultureModel = new MultiTableModel();
    GamsDataModel tbParamsModel = new GamsDataModel(true);
    GamsDataModel tbGamsResultModel = new GamsDataModel(false);
    MeasuresTableModel tbMeasuresModel = new MeasuresTableModel();
    
    /**
     * Every set*ModelData method, the measures tree and the Calculate path read from this one
     * object. readGamsData replaces its tables map as a whole.
     */
    GamsCodeManager gamsModel = new GamsCodeManager();  // This is the only one table keeper!!!
    //*********************************************************
    
    BudgetStuff budgetStuff = null;  // uses gamsModel
    
    //*********************************************************
    // Property change constants
    //*********************************************************
    public static final String CLEAR_RESULT = "ClearResult";
    /**
     * Property names sent with firePropertyChange: CLEAR_RESULT before a new run or a clear, and
     * NEW_RESULT with gamsModel as the new value once a feasible result is shown.
     */
    public static final String NEW_RESULT = "NewResult";

    //*********************************************************
	// Constructor
    //*********************************************************
    public MinCostTablesPanel(BudgetStuff budget) {
        try {
            // jbInit runs first because every later step fills models or components that it wires
            // together and lays out.
            jbInit();
            
        	budgetStuff = budget;
            // gamsModel is handed over before gamsSetInitTransparency and setTargetsTable, since
            // both read the initial concentrations through budgetStuff.
            budgetStuff.setGamsModel(gamsModel);
            budgetStuff.gamsSetInitTransparency();  // uses gamsModel
            
        	// set table Targets
            setTargetsTable();  // uses gamsModel
            
        	// setup Wetland data panel
            setWetlandModelData();  // uses gamsModel
            
        	// setup Agriculture data panel
            setAgricultureModelData();  // uses gamsModel
            
        	// setup cost parameters data panel
            dataParamsColNameUnit = new HashMap();
            // The wetland and agriculture models must already be filled here. Adding the first
            // item to the empty combo selects it, which fires the listener set in jbInit and puts
            // tbWetlandModel into tbParams.
            cbDataParams.addItem("Wetland restoration");
            cbDataParams.addItem("Agriculture");

            // 1) Load reduction
            cbDataParams.addItem("PriceNOxReduction");
            // Each entry is added to the combo before its map entry. Later additions do not change
            // the selection, so nothing reads the map before it is filled.
            dataParamsColNameUnit.put("PriceNOxReduction", colNameUnitNOx);
            
            // 2) Fertilizing
            cbDataParams.addItem("PriceFertilizer");
            dataParamsColNameUnit.put("PriceFertilizer", colNameUnitFertilizer);
            
            // 3) Sewages
            cbDataParams.addItem("PriceSewageReduction");
            dataParamsColNameUnit.put("PriceSewageReduction", colNameUnitSewage);
            
            // 4) Drainage
            cbDataParams.addItem("DrainageRetention");
            dataParamsColNameUnit.put("DrainageRetention", colNameUnitDrainageRetention);
            
            // 5) Coastal
            cbDataParams.addItem("CoastalRetention");
            dataParamsColNameUnit.put("CoastalRetention", colNameUnitCoastalRetention);
            
            // setup measures control panel
            setMeasuresControl();  // uses gamsModel

        } catch (Exception e) {
            // Any failure is only printed, so the panel may be shown with some tables left
            // unfilled.
            e.printStackTrace();
        }
    }
    
    //*********************************************************
    // Set up GUI methods
    //*********************************************************
    
    // 1) Targets table for the current area (region)
    private void setTargetsTable() {
    	// targets
    	ArrayList transparency = new ArrayList();
        // Row 0 of each list is its header row. Data rows start at index 1, matching the gamsModel
        // tables used beside it.
        Object[] row = {"Region", "Transparency", "Improvement"};
        transparency.add(row);
        // Stays true only while every region's initial transparency is acceptable. One bad region
        // is enough to trigger the single warning below.
        boolean isSecchiFine = true;
        for (int i = 0; i < Global.regionCode.length; i++) {
        	row = new Object[3];
        	row[0] = new String(Global.regionCode[i]);
        	// Transparency for region i is derived from its two initial concentrations. The loop
        	// index is used as both the region code index and the budget region index.
        	double secchi = BudgetStuff.calcTransparency(i, budgetStuff.getInitConcentration(0, i), budgetStuff.getInitConcentration(1, i));
        	isSecchiFine = isSecchiFine && BudgetStuff.isTransparencyAcceptable(i, secchi);
        	row[1] = new Double(secchi);
        	// Improvement starts at 0 m; the slider later writes the chosen value into this cell.
        	row[2] = new Double(0.);			
        	transparency.add(row);
        }
        // Shown once after the loop, not once per region, however many regions fail.
        if (!isSecchiFine) {
            JOptionPane.showMessageDialog(Global.mainFrame, "Transparency is out of bounds", "Warning", JOptionPane.WARNING_MESSAGE);
        }
        
        // tables
        ArrayList[] lists = {
        		transparency,
        		(ArrayList)gamsModel.tables.get("NflowPercentOfReduction"),
        		(ArrayList)gamsModel.tables.get("PflowPercentOfReduction"),
        		(ArrayList)gamsModel.tables.get("NdrRestPercentOfReduction"),
        		(ArrayList)gamsModel.tables.get("PdrRestPercentOfReduction")
        		};
        
        // columns
        String[] colName = {"Region", "Transparency", "Improvement", "N reduction", "P reduction", "N drainage load reduction", "P drainage load reduction"};
        String[] units = {" ", "m", "m", "%", "%", "%", "%"};
        // Each pair is {list index, column index} into the lists above. For example {3, 1} takes
        // column 1 of NdrRestPercentOfReduction, and {0, 2} takes the Improvement column of the
        // transparency list.
        int[][] columns = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 1}, {3, 1}, {4, 1}};
        // Called again by refreshTables, so the targets view is rebuilt from the current gamsModel
        // tables each time.
        tbTargetsModel.setData(lists, columns, colName, units, gamsModel.dictionary, colName[1], budgetStuff);
        tbTargetsModel.fireTableStructureChanged();
    }
    
    // 2) Result table for all regions 
    private void setResultRegionsModelData() {
        // result 
    	ArrayList concentrations = new ArrayList();
        // Header row first, following the same header-plus-data layout as the gamsModel tables.
        Object[] row = {"Region", "Nitrogen", "Phosphorus", "Transparency", "Improvement"};
        concentrations.add(row);
    	// conc[i][0] fills the Nitrogen column and conc[i][1] the Phosphorus column, one row per
    	// region.
    	double[][] conc = budgetStuff.calcBudgets();
    	double[] initTransparency = budgetStuff.getInitTransparency(true);
    	double[] currentTransparency = budgetStuff.getCalculatedTransparency(true);
        
    	// Bounded by the number of budget rows, while regionCode and both transparency arrays are
    	// indexed with the same i.
    	for (int i = 0; i < conc.length; i++) {
        	row = new Object[5];
        	row[0] = new String(Global.regionCode[i]);
        	row[1] = new Double(conc[i][0]);
        	row[2] = new Double(conc[i][1]);
        	row[3] = new Double(currentTransparency[i]);	
        	// Worked example: current 5.2 m minus initial 4.8 m gives an improvement of 0.4 m. A
        	// negative value means the water got less clear than at the start.
        	row[4] = new Double(currentTransparency[i] - initTransparency[i]); // improvement 			
        	concentrations.add(row);
        }
        
    	// tables
        ArrayList[] lists = {concentrations};
        
        // columns
        int[][] columns = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}};
        String[] colName = {"Region", "Nitrogen", "Phosphorus", "Transparency", "Improvement"};
        String[] units = {"", "\u00b5mol/l", "\u00b5mol/l", "m", "m"};  // \u00b5 = u with tail, \u00b3 = ^3  
        tbGamsResultRegionsModel.setData(lists, columns, colName, units, gamsModel.dictionary);
        tbGamsResultRegionsModel.fireTableStructureChanged();
        // Phosphorus gets two decimals; every other Double column uses the one-decimal renderer
        // set in jbInit.
        tbGamsResultRegions.getColumn("Phosphorus").setCellRenderer(new MyNumberRenderer("0.00"));
    }

    // 3) Wetland restoration panel
     private void setWetlandModelData() {
        // tables
        ArrayList[] lists = {
        		(ArrayList)gamsModel.tables.get("WetlandRetention"),
        		(ArrayList)gamsModel.tables.get("PriceWetlandRestoration"),
        		(ArrayList)gamsModel.tables.get("LandCover"),
        		(ArrayList)gamsModel.tables.get("WetRestoration")
        	};
        
        // columns
        int[][] columns = {{0, 0}, {0, 1}, {1, 1}, {2, 3}, {3, 1}};
        String[] colName = {"Area", "Retention", "Price", "Area", "Share of restoration"};
        String[] units = {"", "%", "(million EUR)/(10^3 km^2)", "10^3 km^2", "%"};
        // Column pairs read {list, column}. For example {2, 3} takes column 3 of LandCover and {3,
        // 1} column 1 of WetRestoration, so all four tables must list areas in the same row order.
        tbWetlandModel.setData(lists, columns, colName, units, gamsModel.dictionary);
    }
    
    // 4) Agriculture panel
     private void setAgricultureModelData() {
        // tables
         ArrayList[] lists = {
         		(ArrayList)gamsModel.tables.get("PriceLandUse"),
         		(ArrayList)gamsModel.tables.get("PriceLivestockReduction")
         	};
         
         // columns
         int[][] columns = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 1}, {1, 2}, {1, 3}};
         String[] colName = {"Area", "Catch crop", "Energy forest", "Ley grass", "Cattle", "Pigs", "Poultry"};
         String[] units = {"", "million EUR/(10^3 km^2)", "million EUR/(10^3 km^2)", "million EUR/(10^3 km^2)", "EUR/head", "EUR/head", "EUR/head"};
         // Land-use prices fill columns 1 to 3 and livestock prices columns 4 to 6, both from
         // column 1 onward of their tables.
         tbAgricultureModel.setData(lists, columns, colName, units, gamsModel.dictionary);
    }

    // 5) Measures tree panel
    private void setMeasuresControl() {
    	//-----------------------------------------------------------------------
    	// create measures list (for all countries and regions)
    	//-----------------------------------------------------------------------
    	HashMap countryHash = (HashMap)gamsModel.sets2D.get("CountryAreas");
    	HashMap measures = (HashMap)gamsModel.sets.get("measures");
    	// Code and name arrays share indexes. Their order comes from HashMap iteration, and every
    	// tree node receives the same arrays, so all nodes list the measures in the same order.
    	String[] measuresName = new String[measures.size()];
    	String[] measuresCode = new String[measures.size()];
    	int iMeasure = 0;
    	for (Iterator it = measures.keySet().iterator(); it.hasNext();) {
    		measuresCode[iMeasure] = (String)it.next();
    		measuresName[iMeasure] = (String)measures.get(measuresCode[iMeasure]);
    		iMeasure++;
    	}
    	
    	//-----------------------------------------------------------------------
    	// create layer of countries and regions
    	//-----------------------------------------------------------------------
    	countriesRoot.removeAllChildren();
    	// Children are removed first because restoreDefaultParameters calls this method again on
    	// the same root. The root is named "All countries" and gets an empty code.
    	countriesRoot.setUserObject(new MeasuresAreaNode("All countries", "", measuresCode, measuresName));
    	for (Iterator it1 = countryHash.keySet().iterator(); it1.hasNext();) {
    		String keyCountry = (String)it1.next();
    		ArrayList regionList = (ArrayList)countryHash.get(keyCountry);
    		// The country node's code is its display name, not keyCountry. That name is what its
    		// row would carry in MeasuresControl if the country ends up a leaf.
    		String countryName = gamsModel.dictionary.get(keyCountry).toString().trim();
    		DefaultMutableTreeNode countryNode = new DefaultMutableTreeNode(
    				new MeasuresAreaNode(countryName, countryName, measuresCode, measuresName));
    		
    		for (int i = 0; i < regionList.size(); i++) {
    			String regionCode = regionList.get(i).toString();
    			String regionName = gamsModel.dictionary.get(regionCode).toString().trim();

    			// strip the country name from the region name
    			int iBegin = regionName.indexOf(countryName);
    			// Example: with country name "X" and region name "X North", the text after the
    			// match, trimmed, gives "North".
    			if (iBegin >= 0) {
    				regionName = regionName.substring(iBegin + countryName.length()).trim();
    			}
    			// A region whose name is only the country name strips to "" and gets no node. A
    			// country that loses all its regions this way becomes a leaf itself.
    			if (regionName.length() > 0) {
        			countryNode.add(new DefaultMutableTreeNode(
        					new MeasuresAreaNode(regionName, regionCode, measuresCode, measuresName)));
    			}
    		}
    		
    		countriesRoot.add(countryNode);
    	}
    	// The model must be told the tree was rebuilt, otherwise the JTree keeps showing the old
    	// nodes.
    	treeCountriesModel.reload();
    	// Selecting row 0, the root, fires treeCountries_valueChanged, which loads the measures
    	// table for all countries.
    	treeCountries.setSelectionRow(0);
    }

    //Component initialization
    private void jbInit() throws Exception  {
        // Border titles for the two halves of the vertical split.
        titledBorder1 = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153),1),"Result");
        titledBorder2 = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153),1),"Input data");
        pnMain.setLayout(borderLayout1);
        // Both resize and show re-centre the split between input data and results.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }
            public void componentShown(ComponentEvent e) {
                this_componentShown(e);
            }
        });
        splitCenter.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitCenter.setOneTouchExpandable(true);
        pnData.setLayout(borderLayout2);
        pnResult.setLayout(borderLayout3);
        // Right-aligned row holding the progress bar and the Calculate button at the bottom of the
        // input panel.
        JPanel pnCalculate = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnCalculate.add(getProgressBar());
        pnCalculate.add(btCalculate);
    	pnData.add(pnCalculate, BorderLayout.SOUTH);
        btCalculate.setMnemonic('C');
        btCalculate.setText("Calculate");
        btCalculate.setToolTipText(Global.getTip("minCost.button.Calculate"));
        btCalculate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Only the server call runs on the worker thread; the GAMS code is taken and the
            	// reply is shown on the event thread. The button stays disabled until done.
            	final String gamsSource = prepareGAMSCode();
            	btCalculate.setEnabled(false);
            	SwingWorker worker = new SwingWorker() {
            		public Object doInBackground() {
            			return calculateGAMSModel(gamsSource);
            		}
            		public void done() {
            			// done runs on the event thread after doInBackground returns, so the bar
            			// stops and the button re-enables even when the reply is null.
            			progressBar.stop();
            			btCalculate.setEnabled(true);
            			try {
            				// get rethrows a worker failure wrapped in an exception.
            				// calculateGAMSModel catches its own exceptions and returns null,
            				// which showGAMSResult reports as a server error.
            				showGAMSResult((String)get());
            			} catch (Exception ex) {
            				ex.printStackTrace();
            			}
            		}
            	};
                worker.execute();
            	// Started after execute; the worker's done later calls stop.
            	progressBar.start();
            }
        });
        pnResult.setBorder(titledBorder1);
        pnResult.setPreferredSize(new Dimension(200, 200));
        pnData.setBorder(titledBorder2);
        spResult.getViewport().setBackground(Color.white);
        spResultRegions.getViewport().setBackground(Color.white);
        tbGamsResultRegions.setModel(tbGamsResultRegionsModel);
        // Default renderer for every Double column of the regions table: one decimal place.
        tbGamsResultRegions.setDefaultRenderer(Double.class, new MyNumberRenderer("0.0"));
        tbGamsResult.setModel(tbGamsResultModel);
        this.setLayout(borderLayout4);
        pnDataMeasures.setLayout(borderLayout6);
        pnDataParams.setLayout(borderLayout7);
        pnDataParamsSouth.setLayout(flowLayout4);
        flowLayout4.setAlignment(FlowLayout.RIGHT);
        tbParams.setModel(tbParamsModel);
        // Swaps which model tbParams shows whenever the combo selection changes.
        cbDataParams.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cbDataParams_actionPerformed(e);
            }
        });
        tbMeasures.setModel(tbMeasuresModel);
        tbMeasures.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // getColumn throws if the model has no column with that name, so MeasuresTableModel must
        // report "Include" and "Measure" before any data is set.
        tbMeasures.getColumn("Include").setPreferredWidth(20);
        tbMeasures.getColumn("Measure").setPreferredWidth(2000);
        spMeasures.getViewport().setBackground(Color.white);
        treeCountries.setModel(treeCountriesModel);
        treeCountries.setShowsRootHandles(true);
        // Selecting a country does not expand its branch.
        treeCountries.setExpandsSelectedPaths(false);
        treeCountries.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				treeCountries_valueChanged(e);
			}
        });
        pnTargets.setLayout(borderLayout8);
        tbTargets.setModel(tbTargetsModel);
        // Replaces the default models with the fields declared above, so the listeners below are
        // attached to the models the table really uses.
        tbTargets.setSelectionModel(tbTargetsLSM);
        tbTargets.setColumnModel(tbTargetsCM);
        tbTargets.setCellSelectionEnabled(true);
        tbTargetsLSM.addListSelectionListener(new ListSelectionListener() {
        	public void valueChanged(ListSelectionEvent e) { 
				tbTargetsLSM_valueChanged(e);
			} 
        });
        // Only column selection changes matter; together with the row listener, a new cell
        // selection reaches tbTargetsSelectionChanged whichever way it changes.
        tbTargetsCM.addColumnModelListener(new TableColumnModelListener() {
        	public void columnAdded(TableColumnModelEvent e) {}
        	public void columnRemoved(TableColumnModelEvent e) {}
        	public void columnMoved(TableColumnModelEvent e) {}
        	public void columnMarginChanged(ChangeEvent e) {}
        	public void columnSelectionChanged(ListSelectionEvent e) {
        		tbTargetsCM_columnSelectionChanged(e);
			} 
        });
        spTargets.getViewport().setBackground(Color.white);
        
        // draw own panels in frame
        this.add(pnMain, BorderLayout.CENTER);
        pnMain.add(splitCenter, BorderLayout.CENTER);
        splitCenter.add(pnData, JSplitPane.TOP);
        splitCenter.add(pnResult, JSplitPane.BOTTOM);

        // fill out result tab
        pnResult.add(tpResult, BorderLayout.CENTER);
        tpResult.addTab("Countries", null, spResult, Global.getTip("minCost.Result.Countries"));
        tpResult.addTab("Sea regions", null, spResultRegions, Global.getTip("minCost.Result.Regions"));
        spResultRegions.getViewport().add(tbGamsResultRegions, null);
        spResult.getViewport().add(tbGamsResult, null);

        // fill out input data panel
        pnData.add(tpData, BorderLayout.CENTER);
        tpData.addTab("Targets", null, pnTargets, Global.getTip("minCost.Targets"));
        tpData.addTab("Measures", null, pnDataMeasures, Global.getTip("minCost.Measures"));
        pnDataParams.add(pnDataParamsSouth, BorderLayout.SOUTH);
        pnDataParamsSouth.add(cbDataParams, null);
        pnDataParams.add(spParamsTable, BorderLayout.CENTER);
    	
        pnTargets.add(spTargets, BorderLayout.CENTER);
        // Kept disabled until an Improvement cell is selected. sliderImprovement_stateChanged
        // ignores changes while it is disabled.
        sliderImprovement.setEnabled(false);
        sliderImprovement.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				sliderImprovement_stateChanged(e);
			}
        	
        });
        // Set while still disabled, so this and the range settings below are not written into any
        // table.
        sliderImprovement.setValue(0);
        sliderImprovement.setMinimum(0);
        sliderImprovement.setMaximum(1000);
        sliderImprovement.setSnapToTicks(true);
        // With snapping on, each step of 10 units is 0.1 m, since the value is hundredths of a
        // metre.
        sliderImprovement.setMinorTickSpacing(10);
        // Reverses the default direction of the vertical slider.
        sliderImprovement.setInverted(true);
        sliderImprovement.setPaintLabels(false);
        sliderImprovement.setOrientation(SwingConstants.VERTICAL);
        sliderImprovement.setToolTipText(Global.getTip("minCost.sliderImprovement"));
        pnTargets.add(sliderImprovement, BorderLayout.EAST);
        spParamsTable.getViewport().add(tbParams, null);
        pnDataMeasures.add(splitMeasures, BorderLayout.CENTER);
        splitMeasures.add(spMeasuresCountries, JSplitPane.LEFT);
        splitMeasures.add(spMeasures, JSplitPane.RIGHT);
        spMeasuresCountries.getViewport().add(treeCountries, null);
        spMeasures.getViewport().add(tbMeasures, null);
        spTargets.getViewport().add(tbTargets, null);
        // Initial width in pixels of the country tree beside the measures table.
        splitMeasures.setDividerLocation(150);
    }

	private MyJProgressBar getProgressBar() {
		// Lazy creation, so jbInit and later calls share one bar.
		if (progressBar == null) {
			progressBar = new MyJProgressBar();
		}
		return progressBar;
	}

	//*********************************************************
    // Set data and actions methods
    //*********************************************************

	// 0) change measures control panel
    //--------------------------------------------------------
    private void changeGamsMeasuresControl() {
        // Ends any open cell edit in all three tables so that a value still being typed is stored
        // in its model before the tables are read.
        if (tbParams.getCellEditor() != null) {
        	tbParams.getCellEditor().stopCellEditing();
        }
        if (tbTargets.getCellEditor() != null) {
        	tbTargets.getCellEditor().stopCellEditing();
        }
        if (tbMeasures.getCellEditor() != null) {
        	tbMeasures.getCellEditor().stopCellEditing();
        }

    	ArrayList measuresControl = new ArrayList();
		
    	// set header
        MeasuresAreaNode node = (MeasuresAreaNode)countriesRoot.getUserObject();
    	// The row length is measures plus one, for the area column; all nodes share the same
    	// measure arrays.
    	Object[] row = new Object[node.measures.length + 1];
    	row[0] = new String("Area");
    	for (int i = 0; i < node.measures.length; i++) {
    		row[i + 1] = new String(node.getGamsIndex(i));
    	}
    	measuresControl.add(row);
        
    	// create header names and measures control 
        Enumeration en = countriesRoot.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
        	DefaultMutableTreeNode child = (DefaultMutableTreeNode)en.nextElement();
        	if (child.isLeaf()) {
	    		row = new Object[node.measures.length + 1];
	    		node = (MeasuresAreaNode)child.getUserObject();
	    		row[0] = new String(node.getCode());
	    		for (int i = 0; i < node.measures.length; i++) {
	    	    	// One column per measure: 1.0 when the measure is selected for that area and
	    	    	// 0.0 when it is not.
	    	    	row[i + 1] = new Double(node.measures[i].isSelected() ? 1. : 0.);
	    		}
	    		measuresControl.add(row);
        	}
        }
		// set measures control to the tables
        gamsModel.tables.put("MeasuresControl", measuresControl);
    }

    // 1) calculate GAMS model on the server
    //--------------------------------------------------------
    void btCalculate_actionPerformed() {
        // Runs the whole round trip on the calling thread, so the server call blocks the caller
        // until the reply arrives.
        showGAMSResult(calculateGAMSModel(prepareGAMSCode()));
    }

    private String prepareGAMSCode() {
    	// the old results have to be hidden
        firePropertyChange(CLEAR_RESULT, null, null);
        changeGamsMeasuresControl();
        // The source is taken after MeasuresControl is stored, so it reflects the current measure
        // choices.
        return gamsModel.getCode();
    }

    private void showGAMSResult(String res) {
        // In test mode the raw reply is printed before it is checked.
        if (Global.isTestMode) {
			// test mode
            System.out.println(res);
		}
        // null means calculateGAMSModel failed and has already queued its own dialog; a reply
        // starting with "server error" in any letter case also counts as failure.
        if (res == null || res.trim().toLowerCase().startsWith("server error")) {
			// communication trouble
            JOptionPane.showMessageDialog(Global.mainFrame, "Server error, sorry", "Error", JOptionPane.ERROR_MESSAGE);
		} else {
	        // parse result
	        gamsModel.parseResult(res);
	
	        // show the new results
	        if ((gamsModel.solveStatus != 1) | (gamsModel.modelStatus >= 3)) {
				// Shown when the solver status is anything but 1 or the model status is 3 or
				// higher; the result tables are then left as they were.
				JOptionPane.showMessageDialog(Global.mainFrame, "Infeasible solution, sorry", "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				// The layout matches the current mode: six columns with loads in expert mode, four
				// without.
				if (isExpertMode) {
					tbGamsResultModel.setData(expertResultColNameUnit[0], expertResultColNameUnit[1], (ArrayList)gamsModel.results.get("ExpertResults"), gamsModel.sets);
				} else {
			        tbGamsResultModel.setData(resultColNameUnit[0], resultColNameUnit[1], (ArrayList)gamsModel.results.get("Results"), gamsModel.sets);
				}
		        tbGamsResultModel.fireTableStructureChanged();
		        // Regional concentrations and transparency are recomputed from the new budget
		        // after parsing.
		        setResultRegionsModelData();
		        // Carries gamsModel as the new value, so listeners can read the parsed results.
		        firePropertyChange(NEW_RESULT, null, gamsModel);
		        // Targets are refreshed so that their cells show values recomputed from the new
		        // result.
		        tbTargetsModel.fireTableDataChanged();
	        }
		}
    }
    
    /**
     * Returns the server's reply, or null after any exception; in that case the error dialog has
     * already been queued here.
     */
    private String calculateGAMSModel(String gamsSource) {
    	// The servlet address is built from the configured server pattern plus "/RunGAMS".
    	String servletGAMS = Global.COSTservletServerURLpattern + "/RunGAMS";
        String str = null;
        try {
            URL url = new URL(servletGAMS);
            URLConnection con = url.openConnection();
            // Output must be enabled before getOutputStream, or the POST body cannot be written.
            con.setDoOutput(true);
            con.setUseCaches(false);
            // The request stream is closed before the reply is opened; with URLConnection, opening
            // the input stream sends the request.
            try (ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream())) {
                objOut.writeObject(gamsSource);
                objOut.flush();
            }
            try (ObjectInputStream objIn = new ObjectInputStream(con.getInputStream())) {
                // The filter lets only java.lang.String through and rejects every other class;
                // anything else makes readObject throw, which is handled below.
                objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                str = (String)objIn.readObject();
            }
        } catch (Exception e) {
            // Queued onto the event thread because this method runs on the SwingWorker thread when
            // called from Calculate.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Global.mainFrame, e.getMessage() + "\n" + servletGAMS, "Server error", JOptionPane.ERROR_MESSAGE));
	        e.printStackTrace();
        }
        // null when any step above failed; otherwise the server's reply string.
        return str;
    }

    // 2) correct splitter component
    //--------------------------------------------------------
    void this_componentResized(ComponentEvent e) {
        // A 0.5 ratio splits the height evenly between input data and results.
        splitCenter.setDividerLocation(.5);
    }

    void this_componentShown(ComponentEvent e) {
        splitCenter.setDividerLocation(.5);
    }
    
    void tbTargetsLSM_valueChanged(ListSelectionEvent e) {
    	tbTargetsSelectionChanged(e);
    }

    void tbTargetsCM_columnSelectionChanged(ListSelectionEvent e) {
    	tbTargetsSelectionChanged(e);
    }

    void tbTargetsSelectionChanged(ListSelectionEvent e) {
    	// Ignores the intermediate events of a drag, acting only once the selection settles.
    	if (!e.getValueIsAdjusting()) {
    		int col = tbTargets.getSelectedColumn();
    		int row = tbTargets.getSelectedRow();
    		// Only a selected cell in the column named "Improvement" enables the slider; any other
    		// selection disables it.
    		if ((col >= 0) && (row >= 0) && tbTargets.getColumnName(col).equalsIgnoreCase("Improvement")) {
    	    	// Disabled while its value and range are changed, so
    	    	// sliderImprovement_stateChanged does not write these into the table.
    	    	sliderImprovement.setEnabled(false);
        		// Metres to slider units: an improvement of 0.35 m becomes 35.
        		sliderImprovement.setValue((int)Math.round(((Double)tbTargets.getValueAt(row, col)).doubleValue() * 100));
        		// The maximum is the possible gain in hundredths: a region maximum of 8.0 m and an
        		// initial value of 6.5 m give 150.
        		sliderImprovement.setMaximum((int)Math.round(((BudgetStuff.getMaxTransparency(row) - BudgetStuff.calcTransparency(row, budgetStuff.getInitConcentration(0, row), budgetStuff.getInitConcentration(1, row))) * 100)));
        		sliderImprovement.setEnabled(true);
        		sliderImprovement.grabFocus();
    		} else {
    	    	sliderImprovement.setEnabled(false);
    		}
    	}
    }

    void sliderImprovement_stateChanged(ChangeEvent e) {
    	// Acts only while the slider is enabled, that is, after an Improvement cell was selected.
    	if (sliderImprovement.isEnabled()) {
    		int row = tbTargets.getSelectedRow();
    		int col = tbTargets.getSelectedColumn();
    		if ((row >= 0) && (col >= 0) && tbTargets.isCellEditable(row, col)) {
    			// Slider units back to metres: 35 is written as 0.35.
    			tbTargets.setValueAt((double)sliderImprovement.getValue() / 100., row, col);
    		} else {
        		// Resets the slider when no editable cell is selected.
        		sliderImprovement.setValue(0);
    		}
    	}
    }

    // 3) set right table in the scroll panel
    //--------------------------------------------------------
    void cbDataParams_actionPerformed(ActionEvent e) {
    	
    	// Index is -1 when nothing is selected; then nothing changes.
    	if (cbDataParams.getSelectedIndex() >= 0) {
            if (cbDataParams.getSelectedItem().toString() == "Wetland restoration") {
                tbParams.setModel(tbWetlandModel);
                tbWetlandModel.fireTableStructureChanged();
            } else if (cbDataParams.getSelectedItem().toString() == "Agriculture") {
                tbParams.setModel(tbAgricultureModel);
                tbAgricultureModel.fireTableStructureChanged();
            } else {
            	// The cost-parameter entries share tbParamsModel, refilled with names, units and
            	// data from the table of the same name.
            	String[][] nameUnit = (String[][])dataParamsColNameUnit.get(cbDataParams.getSelectedItem().toString());
                tbParamsModel.setData(nameUnit[0], nameUnit[1], (ArrayList)gamsModel.tables.get(cbDataParams.getSelectedItem()), gamsModel.sets);
                tbParams.setModel(tbParamsModel);
                tbParamsModel.fireTableStructureChanged();
            }
        }
    }

    //*********************************************************
    // Public methods
    //*********************************************************

    void restoreDefaultParameters() {
    	// set GAMS source
        gamsModel.readCode();
        
        // set measures control panel
        setMeasuresControl();
        
        //**********************
        // reset GUI
        //**********************
        
    	// set constant
        budgetStuff.gamsSetInitTransparency();
        
        // refresh GUI
    	refreshTables();
    }
    
    /**
     * Adds or removes the Parameters tab and switches result and target columns between the two
     * layouts.
     */
    void setExpertMode(boolean isExpertMode) {
    	this.isExpertMode = isExpertMode;
    	if (isExpertMode) {
    		// expert tables view
            tpData.addTab("Parameters", null, pnDataParams, Global.getTip("minCost.Parameters"));
            tbGamsResultModel.setData(expertResultColNameUnit[0], expertResultColNameUnit[1], (ArrayList)gamsModel.results.get("ExpertResults"), gamsModel.sets);
		} else {
    		// view for non expert user
            tpData.removeTabAt(tpData.indexOfComponent(pnDataParams));
            tbGamsResultModel.setData(resultColNameUnit[0], resultColNameUnit[1], (ArrayList)gamsModel.results.get("Results"), gamsModel.sets);
		}
        tbGamsResultModel.fireTableStructureChanged();
        // targets
        tbTargetsModel.setExpertMode(isExpertMode);
        tbTargetsModel.fireTableStructureChanged();
    	
    }

    /**
     * Rebuilds the input models from the current gamsModel tables and repaints all three input
     * tables; the measures tree itself is left as it is.
     */
    public void refreshTables() {
    	// set table Targets
    	setTargetsTable();
    	
    	// setup Wetland data panel
    	setWetlandModelData();
    	
    	// setup Agriculture data panel
        setAgricultureModelData();
        
        // setup cost parameters table
    	String[][] nameUnit = (String[][])dataParamsColNameUnit.get(cbDataParams.getSelectedItem().toString());
    	// The first two combo entries have no map entry, so for them this lookup gives null and
    	// tbParamsModel is left alone.
    	if (nameUnit != null) {
        	tbParamsModel.setData(nameUnit[0], nameUnit[1], (ArrayList)gamsModel.tables.get(cbDataParams.getSelectedItem()), gamsModel.sets);
    	}
    	
        // other results
    	((AbstractTableModel)tbMeasures.getModel()).fireTableDataChanged();
    	((AbstractTableModel)tbTargets.getModel()).fireTableDataChanged();
    	((AbstractTableModel)tbParams.getModel()).fireTableDataChanged();
    }

    /**
     * Empties both result tables and fires CLEAR_RESULT so that listeners drop results that are no
     * longer shown.
     */
    public void clearResults() {
        tbGamsResultModel.clearData();
        tbGamsResultModel.fireTableStructureChanged();
        tbGamsResultRegionsModel.clearData();
        tbGamsResultRegionsModel.fireTableStructureChanged();
        firePropertyChange(CLEAR_RESULT, null, null);
    }
    
    void saveGamsData(File file) {
        try {
        	FileOutputStream fos = new FileOutputStream(file);
        	// Writes only gamsModel.tables, not the results. readGamsData accepts the file only
        	// while the values stay HashMaps, ArrayLists, arrays, strings and numbers. Any
        	// exception is reported.
        	XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fos));
        	final Exception[] failure = new Exception[1];
        	// XMLEncoder reports write problems to its listener instead of throwing. The last such
        	// exception is kept here and rethrown after close, so it reaches the dialog.
        	encoder.setExceptionListener(ex -> failure[0] = ex);
        	encoder.writeObject(gamsModel.tables);
        	// Closing flushes the XML and closes the file stream underneath.
        	encoder.close();
        	if (failure[0] != null) throw failure[0];
    	} catch (Exception e) {
    		JOptionPane.showMessageDialog(Global.mainFrame, "Could not save parameters:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
    	}    	
    }
    
    /**
     * The only element names checkGamsDataElement accepts; any other tag ends the check with an
     * IOException.
     */
    private static final List GAMS_DATA_TAGS = Arrays.asList(new String[] {
    		"java", "object", "void", "array", "string", "double", "int", "long",
    		"float", "short", "byte", "char", "boolean", "null"});

    private static void checkGamsData(File file) throws Exception {
    	// External entities and the external DTD are switched off, so parsing reads only the file
    	// itself.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	dbf.setExpandEntityReferences(false);
    	Document doc = dbf.newDocumentBuilder().parse(file);
    	// XMLEncoder output has a "java" root element; any other root is rejected before the walk.
    	if (!doc.getDocumentElement().getTagName().equals("java")) {
    		throw new IOException("Unexpected root element");
    	}
    	checkGamsDataElement(doc.getDocumentElement());
    }

    private static void checkGamsDataElement(Element e) throws IOException {
    	String tag = e.getTagName();
    	// Example: a "property" element fails here, because that tag is not in the list.
    	if (!GAMS_DATA_TAGS.contains(tag)) {
    		throw new IOException("Unexpected element " + tag);
    	}
    	NamedNodeMap attrs = e.getAttributes();
    	for (int i = 0; i < attrs.getLength(); i++) {
    		String name = attrs.item(i).getNodeName();
    		String value = attrs.item(i).getNodeValue();
    		boolean ok;
    		// The root may carry only version, and class when it names java.beans.XMLDecoder.
    		if (tag.equals("java")) {
    			ok = name.equals("version") || (name.equals("class") && value.equals("java.beans.XMLDecoder"));
    		} else if (name.equals("id") || name.equals("idref")) {
    			ok = true;
    		} else if (tag.equals("object") && name.equals("class")) {
    			ok = value.equals("java.util.HashMap") || value.equals("java.util.ArrayList");
    		} else if (tag.equals("array") && name.equals("class")) {
    			ok = value.equals("java.lang.Object") || value.equals("java.lang.String") || value.equals("double");
    		} else if (tag.equals("void") && name.equals("method")) {
    			ok = value.equals("put") || value.equals("add");
    		} else {
    			// Every other attribute is accepted only in three pairs: length on array, index on
    			// void, code on char.
    			ok = (tag.equals("array") && name.equals("length"))
    					|| (tag.equals("void") && name.equals("index"))
    					|| (tag.equals("char") && name.equals("code"));
    		}
    		if (!ok) {
    			throw new IOException("Unexpected attribute " + name + " in " + tag);
    		}
    	}
    	// Recurses into child elements only; text nodes, such as the contents of a string element,
    	// are not checked.
    	for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
    		if (child.getNodeType() == Node.ELEMENT_NODE) {
    			checkGamsDataElement((Element)child);
    		}
    	}
    }

    void readGamsData(File file) {
        try {
        	// The check must run before the decoder opens the file. Any exception, from the check
        	// or the decoder, is reported and leaves gamsModel.tables and the tables on screen
        	// unchanged.
        	checkGamsData(file);
        	try (FileInputStream fis = new FileInputStream(file);
        	     XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(fis))) {
        		// The whole tables map is replaced. A root object that is not a HashMap throws
        		// here and is reported like any other failure.
        		gamsModel.tables = (HashMap)decoder.readObject();
        	}

        	// view changes
        	refreshTables();
    	} catch (Exception e) {
    		JOptionPane.showMessageDialog(Global.mainFrame, "Could not read parameters:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
    	}    	
    }
    
    /**
     * Copies one area's values into every other data row of the named table, so all areas get the
     * same values.
     */
    void setEqualCost(String tableName, String areaName) {
    	ArrayList table = (ArrayList)gamsModel.tables.get(tableName);
    	// toArray copies only references, so the row arrays edited below are the same objects
    	// stored in gamsModel.tables.
    	Object[] areas = table.toArray(); 
    	
    	int i;
    	// Finds the first data row, from index 1 since row 0 is the header, whose column 0 matches
    	// areaName ignoring case; i ends at areas.length when none matches.
    	for (i = 1; (i < areas.length) && !((Object[])areas[i])[0].toString().equalsIgnoreCase(areaName); i++);
    	
    	if (i < areas.length) {
    		Object[] neededArea = ((Object[])areas[i]);
        	for (int row = 1; row < areas.length; row++) {
        		if (row != i) {
            		Object[] area = ((Object[])areas[row]);
                	for (int col = 1; col < area.length; col++) {
                		// Column 0 keeps each row's own area name. Example: rows A {1, 2} and B
                		// {3, 4} with areaName A leave B as {1, 2}.
                		area[col] = neededArea[col];
                	}
				}
        	}
        	
        	// view changes
        	refreshTables();
    		
		} else {
			// No row matched, so the table is left unchanged and only a message is printed.
			System.err.println("SetEqualCost: can't find area \"" + areaName + "\" in the table \"" + tableName + "\"");
		}
    }

    // measures countries tree
    void treeCountries_valueChanged(TreeSelectionEvent e) {
    	// The last component of the selected path, which is a DefaultMutableTreeNode holding a
    	// MeasuresAreaNode.
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeCountries.getLastSelectedPathComponent();
    	// null when the selection is cleared; the measures table then keeps its last area.
    	if (node != null) {
    		tbMeasuresModel.setData(node);
    		tbMeasuresModel.fireTableDataChanged();
    	}
    }


}
