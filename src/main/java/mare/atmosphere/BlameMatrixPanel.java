/*
 * Swing panel that builds a source-receptor ("blame") matrix: for each source country it computes
 * deposition of the selected variable and year on every area of a chosen shape layer, then shows
 * per-source amounts and shares for one receptor area. setMetaData loads the table of contents and
 * fills the variable combo, which reloads the country list and the years. Request runs a
 * SwingWorker that fills blameMatrix, keyed by receptor area name. When it finishes, the receptor
 * combo is filled and each receptor selection points areaList at that receptor's rows for the
 * table model and renderer. setLayerHandler must have been called before Request, since the worker
 * reads the layers through it.
 */
package mare.atmosphere;

import com.bbn.openmap.Layer;
import com.bbn.openmap.LayerHandler;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;

import mare.AreaProperties;
import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyAreaShapeLayer;
import mare.MyFileFilter;
import mare.MyJCheckBox;
import mare.MyJProgressBar;
import mare.MyJTable;
import mare.Nest;
import mare.PopUpMetalComboBoxUI;

public class BlameMatrixPanel extends JPanel{
	/**
	 * Property name fired by the variable and year combos; the constructor's listener reacts to it
	 * by refreshing the comment label.
	 */
	private final static String SELECTION_CHANGED = "BlameMatrixSelectionChanged"; 
	private MetaDatabase metaData = null;
	/**
	 * All source countries from the country-list resource, rebuilt on each getCountryList call;
	 * entries whose name starts with "All" are skipped when computing.
	 */
	List<CountryItem> countryList = null;
	/**
	 * Names of countries flagged "yes" in the resource; they are the rows shown while "Show all
	 * sources" is unchecked.
	 */
	List<String> shortCountryList = null;
	/**
	 * True when the selected variable name contains "BSAP"; it decides which country-list resource
	 * getCountryList reads.
	 */
	private boolean isHelcomCompilation = false;
	private JPanel panelComboBoxes = null;
	private JComboBox comboLayer = null;
	private LayerHandler layerHandler = null; 
	private JComboBox comboVariable = null;
	private JComboBox comboYear = null;
	private JComboBox comboReceptor = null;
	private JPanel panelCenter = null;
	private JPanel requestPanel = null;
	private JButton buttonBlameMatrix = null;
	private JButton buttonSave = null;
	private MyJProgressBar progressBar = null;
	private MyJCheckBox chkVerbose = null; 
	private JLabel labelHeader = null;
	private JLabel labelComment = null;
	private JPanel panelHeader = null;
	private String selectedLayerName = "";
	/**
	 * Receptor area name to its per-source results; insertion order keeps receptor combo entries
	 * and CSV columns in the order areas were first met.
	 */
	private Map<String, ArrayList<AreaProperties>> blameMatrix = new LinkedHashMap<String, ArrayList<AreaProperties>>();
	private JTable table = null;
	private JScrollPane scrollPane = null;
	MyAbstractTableModel tableModel = null;
	/**
	 * Rows the table model and renderer read; it points either at a receptor's full list in
	 * blameMatrix or at shortAreaList.
	 */
	ArrayList<AreaProperties> areaList; 
	ArrayList<AreaProperties> shortAreaList = new ArrayList<AreaProperties>();
	MyJCheckBox chkShowAllSources = null;
	/**
	 * Sum over every source of the selected receptor, including those hidden by the filter, so
	 * shown shares can add up to less than 100.
	 */
	double totalAmount = 0d;
	
  
/**
 * Constructor
 */
  public BlameMatrixPanel() {
    super();  
    this.setLayout(new BorderLayout());
    
   	// Building the header and center panels first creates the receptor combo, checkbox, table
   	// model and scroll pane that later code uses.
   	this.add(getPanelHeader(), BorderLayout.NORTH);
   	this.add(getPanelCenter(), BorderLayout.CENTER);
   	JPanel panelSouth = new JPanel(new GridBagLayout()); 
   	GridBagConstraints c = new GridBagConstraints();
 	c.fill = GridBagConstraints.HORIZONTAL;
   	c.gridwidth = GridBagConstraints.REMAINDER;
   	panelSouth.add(getPanelComboBoxes(), c);
   	panelSouth.add(getLabelComment(), c);
   	panelSouth.add(getRequestPanel(), c);
   	this.add(panelSouth, BorderLayout.SOUTH);
   	// Table height follows the south panel: a 80 px south panel gives 2.5 * 80 = 200 px.
   	scrollPane.setPreferredSize(new Dimension(300, (int) Math.round(2.5 * panelSouth.getPreferredSize().height)));
   	
   	// The listener is on the panel itself; the third argument -1 is passed unchanged to the
   	// metadata lookup.
   	this.addPropertyChangeListener(new PropertyChangeListener() {
   		public void propertyChange(PropertyChangeEvent evt) {
   			if (evt.getPropertyName().equals(SELECTION_CHANGED)) {
   				Object objVar =  comboVariable.getSelectedItem();
   				Object objYear =  comboYear.getSelectedItem();
   				if (metaData != null && objVar != null && objYear != null) {
   		   			String comment = metaData.getDataComment(objVar.toString(), ((Integer) objYear).intValue(), -1);
   		   			labelComment.setText(comment);
   				}
   				
   			}
   		}});
  }

  public JComboBox getComboLayer() {
	    if (comboLayer == null) {
	      comboLayer = new JComboBox();
	    }
	    return comboLayer;
  }
  
  /**
   * Starts disabled and is enabled in done(); toggling reruns setTableData to switch between full
   * and filtered rows.
   */
  private JCheckBox getChkShowAllSources() {
	  if (chkShowAllSources == null) {
		  chkShowAllSources = new MyJCheckBox("Show all sources ");
		  chkShowAllSources.setSelected(false);
		  chkShowAllSources.setEnabled(false);
		  chkShowAllSources.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
 				  setTableData();
			  }
		  });
	  }
	  return chkShowAllSources;
  }
  
  /**
   * Any action on this combo, including the selection caused by filling it in setComboReceptor,
   * rebuilds the table for the selected receptor.
   */
  private JComboBox getComboReceptor() {
	  if (comboReceptor == null) {
		  comboReceptor = new JComboBox();
		  comboReceptor.setEnabled(false);
		  comboReceptor.setUI(new PopUpMetalComboBoxUI());
		  comboReceptor.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
				  setTableData();
			  }
		  });
	  }
	  return comboReceptor; 
	  
  }
  
  /**
   * Looks up the selected receptor's list; with no match (for example a null selection) the table
   * is left as it was. Example: sources A 30, B 10, C 60 with only A and B flagged gives total 100
   * and filtered rows A 30 %, B 10 %, then Total 100 %.
   */
  private void setTableData() {
	  areaList = blameMatrix.get(comboReceptor.getSelectedItem());
	  if (areaList != null) {
		  AreaProperties areaProps = null;
		  totalAmount = 0d;
		  shortAreaList.clear();
		  for (int i = 0; i < areaList.size(); i++) {
			  areaProps = areaList.get(i);
			  totalAmount += areaProps.getAmount();
			  if (shortCountryList.contains(areaProps.getSourceName())) {
 				  shortAreaList.add(areaProps);
			  }
		  }
		  if (getChkShowAllSources().isSelected()) {
			  if (areaList.size() > 0) {
			  }
		  }
		  else {
			  // Unchecked, the table shows only flagged sources; checked, areaList stays the
			  // receptor's full list.
			  areaList = shortAreaList;
		  }
		  // A structure change is fired because the column count depends on whether areaList is
		  // null.
		  tableModel.fireTableStructureChanged();
	  }
  }
  
  /**
   * Refills with receptor names in insertion order; adding the first item selects it, which runs
   * setTableData through the combo listener.
   */
  public void setComboReceptor() {
	  if (blameMatrix != null) {
		  comboReceptor.removeAllItems();
		  Iterator<String> iterator = null;
		  Set<String>keys = blameMatrix.keySet();
		  iterator = keys.iterator();
		  while (iterator.hasNext()) {
			  comboReceptor.addItem(iterator.next());
		  }
	  }
  }
  
  public JComboBox getComboVariable() {
    if (comboVariable == null) {
      comboVariable = new JComboBox();
           
      this.setComboVariableItems();
      
      comboVariable.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
    	   if (comboVariable.getSelectedItem() != null) {
    		   // Rereading the country list here keeps shortCountryList matching the chosen
    		   // compilation before any filtering.
    		   isHelcomCompilation = comboVariable.getSelectedItem().toString().contains("BSAP");
  			   getCountryList();
    	   }
    	   // Years are refilled for the new variable before listeners are told of the change.
    	   setComboYearItems();
 			   
    	   firePropertyChange(SELECTION_CHANGED, null, null);
       }
      });
    }
   
    return comboVariable;  
  }
  
  /**
   * Without metadata a single placeholder item is shown; after setMetaData the items come from the
   * metadata variable names.
   */
  private void setComboVariableItems() {
	   int i = 0;
	   comboVariable.setEnabled(false);
	   comboVariable.removeAllItems();
	   if (metaData != null) {
		   Object[] items = metaData.getVarNames(false); 
		   for (i = 0; i < items.length; i++) {
			   comboVariable.addItem(items[i]);
		   }
	   }
	   else {
		   comboVariable.addItem("Set something meaningful...");
	   }
	   comboVariable.setEnabled(true);
  }
  
  public JComboBox getComboYear() {
    if (comboYear == null) {
    	comboYear = new JComboBox();
    	YearComboBoxRenderer renderer = new YearComboBoxRenderer(); 
    	comboYear.setRenderer(renderer);
		 
    	setComboYearItems();
        comboYear.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		firePropertyChange(SELECTION_CHANGED, null, null);
        	}
        });
    } 
    return comboYear; 
  }
  
  /**
   * Refills the years for the selected variable; with metadata but no selected variable the items
   * are left unchanged, and without metadata a blank placeholder is added.
   */
  private void setComboYearItems() {
	  comboYear.setEnabled(false);
	  
	  Object[] items = null;
	  if (metaData != null) {
		    Object selItem = comboVariable.getSelectedItem();
		    if (selItem != null) {
		    	items = metaData.getYearsForVariable(comboVariable.getSelectedItem().toString());
		        comboYear.removeAllItems();
		        for (int i = 0; i < items.length; i++) {
		        	comboYear.addItem(items[i]);
		        }
		    }
	   	  }
	   else {
       	  comboYear.addItem("     ");
	   }

	   comboYear.setSelectedIndex(0);
	   comboYear.setEnabled(true);

 }
  
  private MetaDatabase getMetaData() {
	  if (this.metaData == null) {
		  this.metaData = new MetaDatabase();
	  }
	  
	  return this.metaData;
  }

  /** 
   * Sets filename as TOC file and rereads the variable names
   * @param filename
   */
  public void setMetaData(String filename) {
	  if (this.metaData == null) {
		  this.getMetaData();
	  }
	  
	  this.metaData.setTOC(filename, false);
	  
	  this.setComboVariableItems();
  }
  
  private JPanel getPanelComboBoxes() {
	  if (panelComboBoxes == null) {
		  panelComboBoxes = new JPanel();
		  panelComboBoxes.add(this.getComboLayer(), null);
		  panelComboBoxes.add(this.getComboVariable(), null);
		  panelComboBoxes.add(this.getComboYear(), null);
	  }
	  
	  return panelComboBoxes;
  }
  
   public JPanel getRequestPanel() {
     if (requestPanel == null) {
       requestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
       requestPanel.add(this.getChkVerbose());
       requestPanel.add(this.getProgressBar());
       requestPanel.add(this.getButtonBlameMatrix());
       requestPanel.add(this.getButtonSave());
     }
     return requestPanel;
  }
    
  private JCheckBox getChkVerbose() {
	  if (chkVerbose == null) {
		  chkVerbose = new MyJCheckBox("Verbose");
		  chkVerbose.setSelected(false);  
	  }
	  
	  return chkVerbose;
  }
  
  private JButton getButtonSave() {
	    if (buttonSave == null) {
	      buttonSave = new JButton();
	      buttonSave.setText("Save");
	      buttonSave.setEnabled(false);
	      buttonSave.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          saveBlameMatrix();
	        }
	      });
	    }
	    return buttonSave;
  }
  
  /**
   * Writes the whole matrix regardless of the table filter. The header holds an empty cell then
   * one quoted receptor per column; each later row is one source: its name from the first
   * receptor's list, then its amount in every receptor. Example with receptors R1, R2 and sources
   * A, B: `,"R1","R2"`, then `"A",a1,a2`, then `"B",b1,b2`.
   */
  private void saveBlameMatrix() {
	    JFileChooser chooser = new JFileChooser();
	    MyFileFilter filter = new MyFileFilter();
	    filter.addExtension("csv");
	    filter.setDescription("ASCII file in CSV format");
	    chooser.setFileFilter(filter);
	    
	    int returnVal = chooser.showSaveDialog(null);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	File file = chooser.getSelectedFile();
	    	String ext = filter.getExtension(file);
	    	// A missing or other extension gets ".csv" appended, so "out.txt" becomes
	    	// "out.txt.csv".
	    	if (ext == null || ext.compareToIgnoreCase("csv") != 0)
	    		file = new File(file.getPath() + ".csv"); 
	    	// Declining the overwrite prompt returns without writing anything.
	    	if (file.exists() &&
	                JOptionPane.showConfirmDialog(Global.mainFrame,
	                    "File " + file.getName() + " already exists. Do you want to replace it?",
	                    "Save as CSV",
	                    JOptionPane.YES_NO_OPTION,
	                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) return;
	    	try {
	    		List<AreaProperties> list = null;
		    	if (blameMatrix.keySet().size() > 0) {
		    		
		    		Iterator<String> iterator = null;
		    		Set<String>keys = blameMatrix.keySet();
		    		// The row loop reads index j from every receptor list, relying on each list
		    		// holding the sources in the same order, which the worker builds by appending
		    		// per country in country-list order.
		    		try (FileWriter out = new FileWriter(file)) {
		    		iterator = keys.iterator();
		    		String area = null;
		    		while (iterator.hasNext()) {
		    			area = iterator.next(); 
		    			out.write(",\"" + area + "\"");
		    		}
		    		out.write("\n");
		    		int j = 0;
		    		int jEnd = 0;		    		
		    		do {
		    			boolean isFirst = true;
		    			iterator = keys.iterator();
			    		while (iterator.hasNext()) {
			    			area = iterator.next();
			    			list = blameMatrix.get(area);
			    			
			    			if (list != null) {
			    				if (isFirst) {
			    					out.write("\"" + list.get(j).getSourceName() + "\"");
			    					isFirst = false;
			    					// Row count is taken from the first receptor's list.
			    					jEnd = list.size();
			    				}
			    				out.write("," + list.get(j).getAmount());
			    			}
			    	    }
		    			j++;
		    			out.write("\n");
		    		} while (j < jEnd);
		    		
		    		}
		    	}
	    	} 
	    	catch (Exception ex) {
	    		// Try-with-resources has already closed the writer; the message tells the user the
	    		// file may be partial.
	    		ex.printStackTrace();
	    		JOptionPane.showMessageDialog(Global.mainFrame, "Error. File "+file.getName()+
	    		    " was not saved completely", "Save as CSV", JOptionPane.ERROR_MESSAGE);
	    	}
	    	
	    }
  }
    
  private JButton getButtonBlameMatrix() {
    if (buttonBlameMatrix == null) {
    	buttonBlameMatrix = new JButton();
    	buttonBlameMatrix.setText("Request");
      buttonBlameMatrix.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          calculateBlameMatrix();
        }
      });
    }
    return buttonBlameMatrix;
  }
  
  private void calculateBlameMatrix() {
  	// The computation runs off the event thread. Controls, Request among them, stay disabled until
  	// done() re-enables them, so a second request cannot start meanwhile.
  	comboLayer.setEnabled(false);
  	comboVariable.setEnabled(false);
  	comboYear.setEnabled(false);
  	buttonSave.setEnabled(false);
  	buttonBlameMatrix.setEnabled(false);
  	setHeader(" ");
  	chkShowAllSources.setEnabled(false);
  	comboReceptor.setEnabled(false);
  	
  	// Empties the shown rows so the table goes blank while computing; the matrix itself is cleared
  	// in the worker.
  	if (areaList != null) areaList.clear();
  	tableModel.fireTableStructureChanged();
  	SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {		
  		@Override
  		public Object doInBackground() {
  			int i = 0, j = 0; 
  			Layer[] layers = null;
  			MyAreaShapeLayer layer = null;
  			String layerName = null;
  			MetaDataRow metaDataRow = null;
  			AreaProperties areaProps = null;
  			AreaCalculatorEMEP calcArea = null;
  			Iterator<OMGraphic> iterator = null;
  			OMGraphicList omgl ;
  			OMGraphic omg = null;
  			Integer shpID = null;
  			DataHandler emepDataHandler = null;
  			
  			// Reloads the country lists so the loop and the later filter use the current
  			// compilation.
  			getCountryList();
  			blameMatrix.clear();
  			// The layer name is captured once here and read back through getSelectedLayerName
  			// below, so later combo changes do not affect this run.
  			selectedLayerName = comboLayer.getSelectedItem().toString();
  			for (i = 0; i < countryList.size(); i++) {
  				CountryItem item = countryList.get(i);
  				if (item.getName().startsWith("All")) continue;
  				
  				// Builds the metadata row for the selected variable and year with the country's
  				// code put into the script command.
  				metaDataRow = getMetaDataRow(item);
  				
  				emepDataHandler = new DataHandler();
  				emepDataHandler.setData(metaDataRow.scriptCmd, metaDataRow.getDataName(), metaDataRow.iIndex, metaDataRow.jIndex, metaDataRow.valueIndex, metaDataRow.separator, metaDataRow.isDEHM, metaDataRow.isEmission);
  				String dataName = emepDataHandler.getDataName();
  				// The data name is held in a local so the lambda can capture it; the header is
  				// updated on the event thread.
  				SwingUtilities.invokeLater(() -> setHeader(dataName));
          		layerName = getSelectedLayerName();

  	  			// Only the map layer whose name matches is processed, and it is cast to the area
  	  			// shape layer type listed by setLayerHandler.
  	  			layers = layerHandler.getMapLayers();
  	  			for (j = 0; j < layers.length; j++) {
  	  				if (layers[j].getName().equals(layerName)) {
  	  					layer = (MyAreaShapeLayer) layers[j];
  		  				omgl = layer.getList();
  		  				
  		  				if (omgl != null) {
	  				  		iterator = omgl.iterator();
	  				  		while (iterator.hasNext()) {
	  				  			omg = iterator.next();
	  				  			
	  				  			// Each graphic's shape index attribute finds its area properties;
	  				  			// graphics lacking either are logged and skipped.
	  				  			shpID = (Integer) omg.getAttribute("SHAPE_INDEX_ATTRIBUTE");
	  				  			if (shpID != null) {
	  				  				if ((areaProps = layer.getAreaProperties(shpID)) != null) {
		  		  	 	    			// A new calculator per area and country; its returned area
		  		  	 	    			// properties are then tagged with the data name and source
		  		  	 	    			// country.
		  		  	 	    			calcArea = new AreaCalculatorEMEP(areaProps);
	
		  			    	            calcArea.calculateDeposition(emepDataHandler.getData(), false, getChkVerbose().isSelected());
		  			    				areaProps = calcArea.getAreaProps();
		  			    				
		  			    				areaProps.setDataName(emepDataHandler.getDataName());
		  			    				areaProps.setSourceName(item.getName());
		  			    				
		  			    				// Only areas with a calculated record become receptors.
		  			    				// Each receptor list gains one entry per source, in
		  			    				// country-list order. The table's areaList is set only in done().
		  			    				if (areaProps.getCalculatedRecord() != null) {
		  	  			    				if (blameMatrix.get(areaProps.getName()) == null) {
		  	  			    					blameMatrix.put(areaProps.getName(), new ArrayList<AreaProperties>());
		  	  			    			    	
		  	  			    				}
		  	  			    				blameMatrix.get(areaProps.getName()).add(areaProps);
	  				  					}
	  				  				}
	  				  				else 
	  				  				{
	  				  					System.out.println("BlameMatrixPanel: areaProps is null");
	  				  				}
	  				  			}
	  				  			else {
	  				  				System.out.println("BlameMatrixPanel: shpID is null");
	  				  			}
  	  				    	}
	  			    	} 
  	  				}
    	  		}
  	  			
  			}
  			// No result is produced; done() calls get() only to surface failures.
  			return null;
  		}
  	  		
  		@Override
  		public void done() {
  			progressBar.stop();
  			comboLayer.setEnabled(true);
  			comboVariable.setEnabled(true);
			comboYear.setEnabled(true);
			chkShowAllSources.setEnabled(true);
			comboReceptor.setEnabled(true);
			buttonSave.setEnabled(true);
			buttonBlameMatrix.setEnabled(true);
			try {
				get();
				// Filling the receptors selects the first one, which builds the table through the
				// combo listener.
				setComboReceptor();
				setHeader("Deposition of " + comboVariable.getSelectedItem().toString() + ", " + EMEPUtils.getStrYear(((Integer) comboYear.getSelectedItem()).intValue(), true));
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(Global.mainFrame, "Could not compute the blame matrix:\n" + ex.getCause(),
						"Blame matrix", JOptionPane.ERROR_MESSAGE);
			}
  		}
  	};
  	worker.execute();
  	// The bar is stopped in done().
  	progressBar.start();
  }
  
 /**
  * Returns Abstract data model
  * @return
  */
  public MyAbstractTableModel getTableModel() {
	  if (tableModel == null) {
		  tableModel = new MyAbstractTableModel() {
			  String[] colName = {"", "Amount", "Share"};
			  String[] colUnit = {"", "[ton]", "[%]"};
		  
			  public String getUnitAt(int row, int col) {
				  return colUnit[col];
			  }
		  
			  public String getColumnName(int col) {
				  return colName[col];
			  }
		  
			  public int getColumnCount() {
				  return (areaList == null ? 0 : colName.length);
			  }
		  
			  public int getRowCount(){
				  return (areaList == null || areaList.size() <= 0 ? 0 : areaList.size() + 1); //1 overall total is added to the table
			  }
		  
			  // The class of row 0's value picks the renderer: String for the name, Double for the
			  // boxed amount and share.
			  public Class getColumnClass(int col) {
				  return getValueAt(0, col).getClass();
			  }
		  
			  // Rows below areaList.size() are sources; any later row is the total. Share is 100 *
			  // amount / total, e.g. 25 of 200 gives 12.5; with a total of zero the double
			  // division yields NaN.
			  public Object getValueAt(int row, int col){
				  Object res = null;
		          String name = "Total";
		          double amount = totalAmount;
		           
		          if (row < areaList.size()) {
		        	  AreaProperties areaProps = areaList.get(row);
		           
		        	  name = areaProps.getSourceName();
		        	  amount = areaProps.getAmount();
		          }
		          else {
		        	  name = "Total";
		        	  amount = totalAmount;
		          }
		          
		          switch (col) {
		          	case 0: res = name;
		          		    break;
		          	case 1: res = amount;
		          		    break;
		          	case 2: res = 100 * (amount/totalAmount);
          		    		break;
		          }
		          
		          return res;
		      }
		  };
	  }
	  
	  return tableModel; 
  }
  
  
  /**
   * Returns table
   * @return
   */
   private JTable getTable() { 
     if (table == null) {
       table = new MyJTable();
       
       table.setModel(this.getTableModel());
       table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS); 
       
       // Registered for both classes that getColumnClass reports.
       table.setDefaultRenderer(String.class, new MatrixRenderer());
       table.setDefaultRenderer(Double.class, new MatrixRenderer());
     }
     
     return table;
   }
   
   /**
    * Formats Double cells to one decimal and aligns them right, e.g. 12.34 shows as "12.3"; other
    * values pass through unchanged.
    */
   class MatrixRenderer extends DefaultTableCellRenderer {
	   
	   public Component getTableCellRendererComponent(JTable table,
               Object value, boolean isSelected, boolean hasFocus,
               int row, int column) {

		   Object val = value;
		   if (value instanceof Double) {
			   DecimalFormat df = new DecimalFormat("0.0"); 
			   val = df.format((Double) value);
		   }
		   
		   JLabel comp = (JLabel) super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
		   if (value instanceof Double) {
			   comp.setHorizontalAlignment(JLabel.RIGHT);
		   }
		   
		   // The font is set on every call because the same label renders every cell, so plain
		   // rows must undo an earlier bold.
		   Font font = comp.getFont();
		   // The total row after the last source is shown in bold
		   if (row >= areaList.size()) {
			   comp.setFont(font.deriveFont(Font.BOLD));
		   }
		   else {
			   comp.setFont(font.deriveFont(Font.PLAIN));
		   }

		   return comp;
	   }
   }

   /**
    * Return scroll pane with actual data table
    * @return 
    */
   private JScrollPane getScrollPane() {
     if (scrollPane == null) {
       scrollPane = new JScrollPane();
       scrollPane.setViewportView(this.getTable());
       scrollPane.getViewport().add(this.getTable());  
       // The white viewport background also shows below the last row.
       scrollPane.getViewport().setBackground(Color.white);
     }
     
     return scrollPane;
   }

  /**
   * Returns panel containing actual scroll pane, 
   * which contains selected data
   * @return
   */
   public JPanel getPanelCenter() {
     if (panelCenter == null) {
       panelCenter = new JPanel(new BorderLayout());
       
       panelCenter.add(this.getScrollPane(), BorderLayout.CENTER);
     }
     
     return panelCenter;
   }   
   
   /**
    * Returns the name stored when the last request started, not the current combo selection.
    */
   public String getSelectedLayerName() {
	   return this.selectedLayerName;
   }
   
   /**
    * Returns null when variable, year or country is missing. Each "UNSPECIFIED" in the script
    * command is replaced with the country code; the data name becomes "code: variable, year".
    */
   private MetaDataRow getMetaDataRow(CountryItem itemCountry) {
	   MetaDataRow res = null; 
	   Object objVar =  comboVariable.getSelectedItem();
	   Object objYear =  comboYear.getSelectedItem();
	   
	   if (objVar != null && objYear != null && itemCountry != null) {
		   res =  new MetaDataRow(metaData.getMetaDataRow(objVar.toString(), ((Integer) objYear).intValue(), -1));
		   res.scriptCmd = res.scriptCmd.replaceAll("UNSPECIFIED", itemCountry.getCode());
		   res.setDataName(itemCountry.getCode() + ": " + objVar.toString() + ", " + EMEPUtils.getStrYear(((Integer) objYear).intValue(), true)); 
	   }
	   
	   return res;
   }
 /**
  * Return progress bar of the panel
  * @return
  */
  public MyJProgressBar getProgressBar() {
	  if (progressBar == null)
      {
        progressBar = new MyJProgressBar();
      }
		return progressBar;
   }

  /**
   * Reads the resource chosen by isHelcomCompilation. Lines starting with "#" are skipped; other
   * lines hold code, name and a flag separated by commas, and a "yes" flag in any case adds the
   * name to the short list. Both lists are reused and cleared first; on an error the trace is
   * printed and the lists keep what was read so far.
   */
  public List getCountryList() {
	  if (this.countryList == null) {
		  this.countryList = new ArrayList();
		  this.shortCountryList = new ArrayList();
	  }
	  
	  this.countryList.clear();
	  this.shortCountryList.clear();
	  
	  Reader inp = null;
	  try {
	        InputStream stream;
	        if (this.isHelcomCompilation) {
	        	stream = Nest.class.getResourceAsStream(Global.emepHelcomCountryList);
	        }
	        else {
	        	stream = Nest.class.getResourceAsStream(Global.emepCountryList);
	        }
	        inp = new InputStreamReader(stream);
	        BufferedReader in = new BufferedReader(inp);
	        
	        String str = "";
	        String[] pieces = null;
	        do {
	        	str = in.readLine();
	        	// continue in a do-while jumps to the condition, so a null line ends the loop.
	        	if (str == null || str.trim().startsWith("#")) continue;

	        	pieces = str.split(",");
	        	this.countryList.add(new CountryItem(pieces[0].trim(), pieces[1].trim())); 
	        	if (pieces[2].trim().equalsIgnoreCase("yes")) {
	        		this.shortCountryList.add(pieces[1].trim());
	        	}
	        	
	        } while (str != null);
    }
    catch (Exception ex) {
    	ex.printStackTrace();
    }
    finally {
    	try {
    		if (inp != null) inp.close();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    return this.countryList;
  }
   
   /**
    * Source country with its code, used in script commands and data names, and its display name,
    * used as the source name and in toString.
    */
   class CountryItem {
	   String name = null;
	   String code =null;
	   
	   public CountryItem(String code, String name) {
		   this.code = code;
		   this.name = name;
	   }
	   
	   public String getName() {
		   return this.name;
	   }
	   
	   public String getCode() {
		   return this.code;
	   }
	   
	   public String toString() {
		   return getName();
	   }
   }
   
   private JLabel getHeader() {
	   if (labelHeader == null) {
		   labelHeader = new JLabel(" ", JLabel.CENTER);
	   }
	   
	   return labelHeader;
   }
   
   /**
    * The label must already exist; the constructor creates it through getPanelHeader.
    */
   private void setHeader(String header) {
	   labelHeader.setText(header);
   }

   private JLabel getLabelComment() {
       if (labelComment == null) {
    	   labelComment = new JLabel(" ", JLabel.CENTER);
       }
     
       return labelComment;
   }
   
   /**
    * Title label in the center; below it the checkbox at the left and the receptor combo filling
    * the rest.
    */
   private JPanel getPanelHeader() {
	   if (panelHeader == null) {
		   panelHeader = new JPanel(new BorderLayout());
		   JPanel pnHeader = new JPanel();
		   pnHeader.add(this.getHeader());
		   panelHeader.add(pnHeader, BorderLayout.CENTER);
		   
		   JPanel pnReceptor = new JPanel(new BorderLayout());
		   pnReceptor.add(this.getChkShowAllSources(), BorderLayout.WEST);
		   pnReceptor.add(this.getComboReceptor(), BorderLayout.CENTER);
		   panelHeader.add(pnReceptor, BorderLayout.SOUTH);
	   }
	   
	   return this.panelHeader;
   }
   
   /**
    * Stores the handler the worker reads, and lists only the area shape layers by name; the worker
    * then looks the chosen name up among the map layers.
    */
   public void setLayerHandler(LayerHandler layerHandler) {
	   this.layerHandler = layerHandler;
	   if (layerHandler != null) {
		   comboLayer.removeAllItems();
		   Layer[] layers = layerHandler.getLayers();
		   for (int i = 0; i < layers.length; i++) {
			  if (layers[i] instanceof MyAreaShapeLayer) {
				  comboLayer.addItem(layers[i].getName());
			  }
		   }
	   }
   }
   
  /**
   * Opens the panel alone in a frame with the source-receptor metadata from Global; no layer
   * handler is set.
   */
  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    BlameMatrixPanel panel = new BlameMatrixPanel();
    panel.setMetaData(Global.emepSourceReceptorMetadata);
    frame.setTitle("Blame matrix");
    frame.getContentPane().add(panel);
    frame.pack();
    frame.setVisible(true);
  }
}
