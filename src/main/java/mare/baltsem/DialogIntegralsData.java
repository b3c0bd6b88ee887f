/*
 * Shows integral data fetched from a servlet as a graph tab and as a data table with a separate
 * row-label column. setDataURL fetches the lines on a worker thread, and setData then parses them
 * into an IntegralsData object that the table model, the options panel and the graph panel all
 * share. The group combo box writes the chosen variable indices into the options table model,
 * which the graph panel reads when Draw is pressed. A non-modal options dialog is docked to the
 * right of this dialog, and its visibility is kept in step with the Options toggle button.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingWorker;

import mare.Global;
import mare.MyJProgressBar;
import mare.MyJTable;
import mare.Utilities;

/**
 * Dialog for BalTsemData
 */
public class DialogIntegralsData extends JDialog {
  
  public final static int[] netCarbonIndices   = {0};
  public final static String[] netCarbonColour = {"BLACK"};
  /**
   * Each index array is paired with a colour array of the same length. Across the four groups
   * every index from 0 to 24 appears exactly once.
   */
  public final static int[] nitrogenIndices   = {23,20,1,2,5,8,9,12,15,17};
  public final static String[] nitrogenColour = 
      {"aqua","paleturquoise","mediumturquoise","steelblue","skyblue",
    "deepskyblue","cornflowerblue","mediumslateblue","blue","darkblue"};
  public final static int[] phosphorusIndices   = {24,21,3,6,10,13,16,18};
  public final static String[] phosphorusColour = 
    {"indianred","salmon","darksalmon","lightsalmon","orangered",
    "crimson","red","darkred"};
  public final static int[] silicaIndices   = {22,4,7,11,14,19};
  public final static String[] silicaColour = 
    {"gold","navajowhite","wheat","tan","sandybrown",
    "peru"};
  public final static int[] allIndices   = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,
    16,17,18,19,20,21,22,23,24};
  /**
   * Filled in the constructor and shared by all instances. Each new dialog writes the same colours
   * again.
   */
  public static String[] allColour=new String[allIndices.length];
  
  private MyJTable table=null;
  private IntegralsTableModel tableModel=null;
  private MyJProgressBar progressBar=null;
  private IntegralsData data=null;
  private JPanel pnRowHeader=new JPanel();
  private IntegralsOptionsPanel optionsPanel=null;
  private JDialog optionsDialog=null;
  private JToggleButton buttonShowOptions=null;
  private boolean isFirstGraph=true;
  private IntegralsGraphPanel panelGraph=null;
  private JComboBox<GroupOfVariables> cbSelectGroup;
  
  public DialogIntegralsData() {
    super(Global.mainFrame,"");
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
    // Scatters each group's colours into allColour at that group's indices. For example,
    // nitrogenIndices[0]=23 puts "aqua" in slot 23. Because the four groups cover indices 0 to 24
    // exactly once, every slot ends up set.
    for (int i=0; i<netCarbonIndices.length; i++) {
      allColour[netCarbonIndices[i]]=netCarbonColour[i];
    }
    for (int i=0; i<nitrogenIndices.length; i++) {
      allColour[nitrogenIndices[i]]=nitrogenColour[i];
    }
    for (int i=0; i<phosphorusIndices.length; i++) {
      allColour[phosphorusIndices[i]]=phosphorusColour[i];
    }
    for (int i=0; i<silicaIndices.length; i++) {
      allColour[silicaIndices[i]]=silicaColour[i];
    }
    
    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    
    pnRowHeader.setBackground(Color.white);
    // This viewport becomes the scroll pane's row header, so the row labels in pnRowHeader scroll
    // vertically together with the table rows.
    JViewport rowHeader=new JViewport();
    rowHeader.add(pnRowHeader, null);
    
    tabbedPane.addTab("Graph", null, getPanelGraph(), null);
    
    JPanel panelData = new JPanel();
    tabbedPane.addTab("Data", null, panelData, null);
    panelData.setLayout(new BorderLayout(0, 0));
    
    JScrollPane scrollPane = new JScrollPane();
    panelData.add(scrollPane, BorderLayout.CENTER);
    scrollPane.setViewportView(getTable());
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.setRowHeader(rowHeader);
    
    JPanel panelSouth = new JPanel();
    getContentPane().add(panelSouth, BorderLayout.SOUTH);
    panelSouth.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    
    panelSouth.add(getProgressBar());
    panelSouth.add(getButtonShowOptions());
    panelSouth.add(getCbSelectGroup());

    JButton btnDraw = new JButton("Draw");
    btnDraw.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        getPanelGraph().drawGraph();
        // Only on the first draw, clicking the toggle selects it, and its listener then opens the
        // options dialog. Later draws leave the dialog as the user set it.
        if (isFirstGraph) {
          getButtonShowOptions().doClick();
          isFirstGraph=false;
        }
      }
    });
    panelSouth.add(btnDraw);

    // The shift is 0 to 90 in steps of 10, so x and y fall between 75 and 165. This keeps several
    // open dialogs from stacking exactly on top of each other.
    Random generator = new Random(System.currentTimeMillis());
    int shift_x=10*generator.nextInt(10);
    int shift_y=10*generator.nextInt(10);
    int x=75+shift_x, y=75+shift_y;
    setBounds(x, y, 600, 300);
    
  }

  /** Group of general elements */
  class GroupOfVariables {
    /**
     * Display name shown in the combo box, returned by toString.
     */
    String name;
    int[] indices;
    public GroupOfVariables(String name, int[] indices) {
      this.name=name; this.indices=indices;
    }
    @Override
    public String toString() {
      return name;
    }
  }
  
  /** Combobox to select group of elements: primary production, nitrogen,
   * phosphorus, silica, all 
   */
  private JComboBox getCbSelectGroup() {
    if (cbSelectGroup==null) {
      cbSelectGroup = new JComboBox<>();
      cbSelectGroup.addItem(new GroupOfVariables("Primary production", netCarbonIndices));
      cbSelectGroup.addItem(new GroupOfVariables("Nitrogen", nitrogenIndices));
      cbSelectGroup.addItem(new GroupOfVariables("Phosphorus", phosphorusIndices));
      cbSelectGroup.addItem(new GroupOfVariables("Silica", silicaIndices));
      cbSelectGroup.addItem(new GroupOfVariables("All", allIndices));
      cbSelectGroup.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          GroupOfVariables gr=(GroupOfVariables)cbSelectGroup.getSelectedItem();
          // The selection is first cleared so that only the chosen group's indices stay true.
          // varSelected must therefore hold at least 25 entries.
          Arrays.fill(getOptionsPanel().getTableModel().varSelected, false);
          for (int i=0; i<gr.indices.length; i++) {
            getOptionsPanel().getTableModel().varSelected[gr.indices[i]]=true;
          }
          // The model also receives the group's index array itself, and the change event makes the
          // options table redraw.
          getOptionsPanel().getTableModel().indices=gr.indices;
          getOptionsPanel().getTableModel().fireTableDataChanged();
        }
      });
    }
    return cbSelectGroup;
  }
  
  private IntegralsOptionsPanel getOptionsPanel() {
    if (optionsPanel==null) {
      optionsPanel=new IntegralsOptionsPanel();
    }
    return optionsPanel;
  }
  
  /**
   * Created lazily as a hidden, non-modal child of this dialog, with a size taken from pack.
   */
  private JDialog getOptionsDialog() {
    if (optionsDialog==null) {
       optionsDialog=new JDialog(this,"Options");
       optionsDialog.setModal(false);
       optionsDialog.setVisible(false);
       optionsDialog.setLayout(new BorderLayout());
       optionsDialog.add(getOptionsPanel(), BorderLayout.CENTER);
       optionsDialog.pack();
       optionsDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
       optionsDialog.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentHidden(ComponentEvent e) {
           // Closing the options window hides it, so the toggle button is unselected here to
           // match.
           getButtonShowOptions().setSelected(false);
         }
      });
    }
    // On every call the dialog is placed against the parent's right edge and given the parent's
    // height. getLocationOnScreen requires the parent to be showing on screen.
    Point parentLocation=optionsDialog.getParent().getLocationOnScreen();
    Dimension parentDimension=optionsDialog.getParent().getSize();
    Dimension dialogDimension=optionsDialog.getSize();
    optionsDialog.setSize(new Dimension(dialogDimension.width,parentDimension.height));
    optionsDialog.setLocation(parentLocation.x+parentDimension.width,parentLocation.y);
    return optionsDialog;
  }
  
  private JToggleButton getButtonShowOptions() {
    if (buttonShowOptions==null) {
       buttonShowOptions=new JToggleButton("Options");
       buttonShowOptions.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
           // The dialog's visibility follows the toggle state. A selected toggle shows it, and an
           // unselected one hides it.
           getOptionsDialog().setVisible(getButtonShowOptions().isSelected());
         }
       });
    }
    return buttonShowOptions;
  }

  
  private IntegralsGraphPanel getPanelGraph() {
    if (panelGraph==null) {
       panelGraph=new IntegralsGraphPanel();
       panelGraph.setOptions(getOptionsPanel());
    }
    return panelGraph;
  }
  
  private MyJTable getTable() {
    if (table==null) {
      table=new MyJTable();
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setModel(getTableModel());
    }
    return table;
  }
  
  private IntegralsTableModel getTableModel() {
    if (tableModel==null)
      tableModel=new IntegralsTableModel();
    return tableModel;
  }
  
  private MyJProgressBar getProgressBar() {
    if (progressBar==null) {
      progressBar=new MyJProgressBar();
    }
    return progressBar;
  }
  
  public void setData(List<String> listStrData) {
    // A single IntegralsData object is created once and then refilled, so the table, options and
    // graph panels keep sharing the same instance.
    if (data==null) {
      data=new IntegralsData();
    }
    data.setData(listStrData);
    getTableModel().setData(data);
    getTable().setRowLabels(data.name);
    // The structure change rebuilds the columns for the new data. The row headers are then built
    // from the updated row and column counts.
    getTableModel().fireTableStructureChanged();
    setRowHeaders(getTableModel().getRowCount(),getTableModel().getColumnCount());
    
    getOptionsPanel().setData(data);
    getPanelGraph().setData(data);
    // Selecting the first group fires the combo's action listener. This resets the variable
    // selection to primary production for the new data.
    getCbSelectGroup().setSelectedIndex(0);

    if (Global.isTestMode)
      System.out.println(data.toString());
  }
  
  /** Request data from servlet */
  public void setDataURL(String servletBaltsemURL) {
    // The request runs on a background thread. done then runs on the event thread, so Swing
    // components are only touched there.
    SwingWorker worker=new SwingWorker<List<String>,Void>(){
      @Override
      protected List<String> doInBackground() throws Exception {
        return Utilities.requestData(servletBaltsemURL,-1,-1);
      }
      @Override
      protected void done() {
        getProgressBar().stop();
        try {
          // The table, labels and graph are filled on the event thread.
          setData(get());
        } catch (Exception e) {
          // get rethrows any failure from the request, and setData can throw too. Either failure
          // is reported only through this error message.
          JOptionPane.showMessageDialog(DialogIntegralsData.this, "Could not load the annual integrals.",
              getTitle(), JOptionPane.ERROR_MESSAGE);
        }
      }
    };
    worker.execute();
    // The progress bar is started right after the worker is queued and is stopped in done, whether
    // the request succeeds or fails.
    getProgressBar().start();
  }
  
  /** Set row header names */
  private void setRowHeaders(int nRow, int nCol) {
    // delete old headers
    pnRowHeader.removeAll();
    // With no columns the header panel is only emptied, and no labels are added.
    if (nCol>0) {
      BoxLayout boxRowsLayout = new BoxLayout(pnRowHeader, BoxLayout.PAGE_AXIS);
      // Each label's height is one pixel less than a table row, and the one-pixel strut after it
      // makes up the difference. Label and strut together take exactly one row, so the labels stay
      // aligned with the rows.
      Dimension dim = new Dimension(1600*2, getTable().getRowHeight()-1);
      Color background=getTable().getTableHeader().getBackground();
      // allocate some memory
      JLabel rowLabel[]=new JLabel[nRow];
      // set box layout for row headers
      pnRowHeader.setLayout(boxRowsLayout);
      // set names for rows
      for (int i = 0; i < nRow; i++) {
        // Labels are taken from data.name by row, so data.name must hold at least nRow names.
        rowLabel[i] = new JLabel(data.name[i]);
        rowLabel[i].setFont(getTable().getFont());
        rowLabel[i].setOpaque(true);
        rowLabel[i].setBackground(background);
        rowLabel[i].setMaximumSize(dim);
        pnRowHeader.add(rowLabel[i]);
        pnRowHeader.add(Box.createVerticalStrut(1));
      }
      // validate layout
      pnRowHeader.validate();
      getTable().setRowLabels(data.name);
    }
  }
  
}
