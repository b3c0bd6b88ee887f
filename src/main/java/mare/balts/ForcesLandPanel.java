/*
 * Edits land loads through a tree beside a table in a split pane. The tree root holds a
 * regions-by-variables matrix, its children are basin nodes whose arrays hold sums, and the leaves
 * hold per-country arrays. Selecting the root shows tableRootModel over the recomputed matrix;
 * selecting any other node shows tableModel with one row per variable, over that node's array or
 * over its children's fresh sums. Editing a summed value removes the children beneath it, so the
 * typed value becomes the node's own data. The tree is filled by setData from basin and country
 * rows, or by setDataFromCSIM from region values.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyNumberEditor;
import mare.MyNumberRenderer;
import mare.Utilities;

/**
 * Panel for editting of the land loads model parameters.
 *
 */
public class ForcesLandPanel extends JPanel {
  private JTable table = new MyJTable();
  private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
  /**
   * Becomes the name of the root's user object whenever a root is built.
   */
  private String rootName = "";
  private JTree tree = new JTree(root);
  private JScrollPane scrollTree = new JScrollPane();
  private JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  /**
   * Holds the selected node's own data array, not a copy, so table edits land in the node itself.
   */
  private double [] landLoads = null;
  /**
   * This is the root user object's matrix. Its rows are replaced with the region nodes' arrays, so
   * an edit to a row changes that region node.
   */
  private double[][] landRootLoads = null;
  private String [] varCode = null;
  private String [] varName = null;
  private String [] varUnit = null;

  MyAbstractTableModel tableModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      // In this single-node table the rows are variables, so the name and unit are picked by row
      // and not by column.
      return (
          columnIndex == 0 ? " " :
              varName[rowIndex] + " " + varUnit[rowIndex]
      );
    }

    public String getColumnName(int column) {
      return column==0 ? "Variable" : "Value";
    }

    public int getColumnCount() {
      return landLoads == null ? 0 : 2;
    }

    public int getRowCount() {
      return landLoads == null ? 0 : landLoads.length;
    }

    public Class<?> getColumnClass(int col) {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      Object res = null;
      if(columnIndex == 0) {
        res = varName[rowIndex];
      } else {
        res = Double.valueOf(landLoads[rowIndex]);
      }
      return res;
    }

    public boolean isCellEditable(int row, int col) {
      return col > 0;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      landLoads[rowIndex] = ((Double)value).doubleValue();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
      // If the edited node has children, selecting it again would re-sum them over the edit.
      // Removing them turns the node into a leaf that keeps the typed value. The path is saved
      // before the reload and then selected again, which rebuilds the table through
      // tree_valueChanged.
      if(!node.isLeaf()) {
        TreeNode [] nodesOnThePath = node.getPath();
        TreePath path = new TreePath(nodesOnThePath);
        node.removeAllChildren();
        ((DefaultTreeModel)tree.getModel()).reload();
        tree.setSelectionPath(path);
      }
    }
  };

  MyAbstractTableModel tableRootModel = new MyAbstractTableModel() {
    public String getUnitAt(int rowIndex, int columnIndex) {
      return (
          columnIndex == 0 ? " " :
              varName[columnIndex-1] + " " + varUnit[columnIndex-1]
      );
    }

    public String getColumnName(int column) {
      return column==0 ? " " : varCode[column-1];
    }

    public int getColumnCount() {
      return landRootLoads == null ? 0 : landRootLoads[0].length+1;
    }

    public int getRowCount() {
      return landRootLoads == null ? 0 : landRootLoads.length;
    }

    public Class<?> getColumnClass(int col) {
      return getValueAt(0, col).getClass();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      Object res = null;
      if(columnIndex == 0) {
        res = Global.regionName[rowIndex];
      } else {
        res = Double.valueOf(landRootLoads[rowIndex][columnIndex-1]);
      }
      return res;
    }

    public boolean isCellEditable(int row, int col) {
      return col > 0;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      landRootLoads[rowIndex][columnIndex-1] = ((Double)value).doubleValue();
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
      // The selected node is the root here. Row i is the root's child i, so that region's children
      // are removed, keeping the edited sum from being recomputed away.
      if(!node.isLeaf()) {
        TreeNode [] nodesOnThePath = node.getPath();
        TreePath path = new TreePath(nodesOnThePath);
        ((DefaultMutableTreeNode)node.getChildAt(rowIndex)).removeAllChildren();
        ((DefaultTreeModel)tree.getModel()).reload();
        tree.setSelectionPath(path);
      }
    }
  };

  /**
   * Constructor.
   * @param rootName Name for the root node of the tree.
   */
  public ForcesLandPanel(String rootName) {
    this.rootName = rootName;
    initPanel();
  }

  /**
   * Initialization of the panel.
   */
  private void initPanel() {
    // On the first show event the tree's minimum width is set to zero so the divider can move to
    // 0. The tree then starts hidden until it is opened with the one-touch arrows.
    this.addComponentListener(new ComponentListener () {
      private boolean isFirstShow = true;
      public void componentHidden(ComponentEvent e) {
      }
      public void componentMoved(ComponentEvent e) {
      }
      public void componentResized(ComponentEvent e) {
      }
      public void componentShown(ComponentEvent e) {
        if(isFirstShow) {
          split.setDividerLocation(scrollTree.getPreferredSize().width+1);
          Dimension minSize = new Dimension(0, 0);
          scrollTree.setMinimumSize(minSize);
          split.setDividerLocation(0);
          isFirstShow = false;
        }
      }
    });
    tree.setShowsRootHandles(true);
    // Leaves get the leaf icon, and nodes with children get the sum icon whether they are open or
    // closed.
    tree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
          boolean expanded, boolean leaf, int row, boolean cell_hasFocus) {
        setLeafIcon(Global.treeLeafIcon);
        setOpenIcon(Global.treeSumIcon);
        setClosedIcon(Global.treeSumIcon);
        DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer)
        super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf, row, cell_hasFocus);

        return dtcr;
      }
    } );
    tree.addTreeSelectionListener(new TreeSelectionListener () {
      public void valueChanged(TreeSelectionEvent e) {
        tree_valueChanged(e);
      }
    });

    this.setLayout(new BorderLayout());
    table.setModel(tableModel);
    table.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));
    // Double cells are shown with the "0" pattern and edited with MyNumberEditor, and
    // getColumnClass reports Double for every value column.
    table.setDefaultEditor(Double.class, new MyNumberEditor());

    JScrollPane scrollTable = new JScrollPane();
    scrollTable.getViewport().setBackground(Color.white);
    scrollTable.getViewport().add(table, null);
    scrollTree.getViewport().setBackground(Color.white);
    scrollTree.getViewport().add(tree, null);
    split.add(scrollTree, "left");
    split.add(scrollTable, "right");
    split.setOneTouchExpandable(true);
    this.add(split, BorderLayout.CENTER);
  }

  /**
   * Gets the land loads for each region.
   * @return the land loads for each region.
   */
  public double[][] getLandRootLoads() {
    // A pending edit is committed first so that the recomputed sums include it.
    if(table.getCellEditor() != null)
      table.getCellEditor().stopCellEditing();

    calculateLandRootLoads();
    return landRootLoads;
  }

  /**
   * Sets the variables codes array.
   * @param varCode Code array.
   */
  public void setVarCode(String [] varCode) {
    this.varCode = varCode;
  }

  /**
   * Sets the variables names array.
   * @param varName Variables names array.
   */
  public void setVarName(String [] varName) {
    this.varName = varName;
  }

  /**
   * Sets the variables dimensions.
   * @param varUnit Variables dimensions.
   */
  public void setVarUnit(String [] varUnit) {
    this.varUnit = varUnit;
  }

  /**
   * Sets data from the input data model.
   * @param data an array of rows (String basin code, String country code, double [] data)
   */
  public void setData(ArrayList data) {
    // With null data the tree is cleared, and calculateLandRootLoads then skips its work until a
    // new root is set.
    if(data == null) {
      root = null;
    } else {
      DefaultMutableTreeNode node = null;
      DefaultMutableTreeNode leaf = null;
      LinkedHashMap<String,DefaultMutableTreeNode> mapBasins = new LinkedHashMap<String, DefaultMutableTreeNode>();
      // An existing root is reused, and its old children are dropped before rebuilding.
      if(root == null) {
        root = new DefaultMutableTreeNode();
      } else {
        root.removeAllChildren();
      }

      ForcesLandTreeRoot rootObj = new ForcesLandTreeRoot();
      rootObj.setName(rootName);
      // The matrix is sized from the region and variable lists, and calculateLandRootLoads later
      // replaces its rows.
      rootObj.setData(new double[Global.regionName.length][ForcesPanel.landLoadVarCode.length]);
      root.setUserObject(rootObj);

      Iterator iter = data.iterator();
      while(iter.hasNext()) {
        ArrayList row = (ArrayList)iter.next();
        String basinCode = (String)row.get(0);
        String countryCode = (String)row.get(1);
        double [] rowData = (double[])row.get(2);

        // The first row for a basin code creates that basin's node, with a zeroed sum array as
        // long as that row's data, and later rows with the same code join it. Root child i is
        // shown under Global.regionName[i], so the order in which basin codes first appear decides
        // which region label each basin gets.
        if(!mapBasins.containsKey(basinCode)) {
          node = new DefaultMutableTreeNode();
          ForcesLandTreeNode userObj = new ForcesLandTreeNode();
          userObj.setName(Utilities.getBasinName(basinCode));
          userObj.setData(new double[rowData.length]);
          node.setUserObject(userObj);
          root.add(node);

          mapBasins.put(basinCode, node);
        }

        node = mapBasins.get(basinCode);
        leaf = new DefaultMutableTreeNode();
        ForcesLandTreeNode userObj = new ForcesLandTreeNode();
        userObj.setName(Utilities.codeToCountryName(countryCode));
        userObj.setData(rowData);
        leaf.setUserObject(userObj);
        node.add(leaf);
      }
    }

    ((DefaultTreeModel)tree.getModel()).setRoot(root);
    ((DefaultTreeModel)tree.getModel()).reload();
    // Row 0 is the root, so this selection goes through tree_valueChanged and shows the region
    // table.
    tree.setSelectionRow(0);
  }

  /**
   * Calculates the summarized data for a region node.
   * @param node the node of the tree which correspond to a region.
   * @return the summarized data for a given region.
   */
  private double [] calculateRegionLoads(DefaultMutableTreeNode node) {
    // The sums are written into the node's own array after zeroing it, so repeated calls never add
    // up twice. For example, countries [1,2] and [3,4] give [4,6]. A child array longer than the
    // node's array would throw.
    double [] res = ((ForcesLandTreeNode)node.getUserObject()).getData();
    Arrays.fill(res, 0.);

    DefaultMutableTreeNode child = null;
    double [] childData = null;
    for(int i=0; i<node.getChildCount(); i++) {
      child = (DefaultMutableTreeNode)node.getChildAt(i);
      childData = ((ForcesLandTreeNode)child.getUserObject()).getData();
      for(int j=0; j<childData.length; j++)
        res[j] += childData[j];
    }
    return res;
  }

  /**
   * Calculates the summarized data for each region.
   */
  private void calculateLandRootLoads() {
    if(root != null) {
      landRootLoads = ((ForcesLandTreeRoot)root.getUserObject()).getData();
      DefaultMutableTreeNode regionNode = null;
      Object obj = null;
      double [] loads = null;
      for(int region=0; region<root.getChildCount(); region++) {
        regionNode = (DefaultMutableTreeNode)root.getChildAt(region);
        obj = regionNode.getUserObject();
        // A region without children keeps its own values. This covers regions whose countries were
        // removed by an edit and regions built by setDataFromCSIM.
        if(!regionNode.isLeaf()) {
          loads = calculateRegionLoads(regionNode);
        } else {
          loads = ((ForcesLandTreeNode)obj).getData();
        }
        // Rows past the number of children keep their earlier arrays.
        landRootLoads[region] = loads;
      }
    }
  }

  private void tree_valueChanged(TreeSelectionEvent e) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
    if(node != null) {
      if(node.isRoot()) {
        calculateLandRootLoads();
        table.setModel(tableRootModel);
        tableRootModel.fireTableStructureChanged();
      } else {
        Object obj = node.getUserObject();
        if(obj != null) {
          landLoads = ((ForcesLandTreeNode)obj).getData();
          // A node with children shows fresh sums, computed into its own array, in place of stored
          // values.
          if(!node.isLeaf()) {
            landLoads = calculateRegionLoads(node);
          }
        }
        table.setModel(tableModel);
        tableModel.fireTableStructureChanged();
      }
    }
  }

  /**
   * Gets the root of data tree.
   * @return the root of data tree.
   */
  public DefaultMutableTreeNode getRoot() {
    return root;
  }

  /**
   * Sets the root of data tree without data recalculation.
   * @param root the root of data tree
   */
  public void setRoot(DefaultMutableTreeNode root) {
    // The old root's children are detached before it is replaced.
    if(this.root != null) {
      this.root.removeAllChildren();
    }

    this.root = root;
    ((DefaultTreeModel)tree.getModel()).setRoot(this.root);
    ((DefaultTreeModel)tree.getModel()).reload();
    tree.setSelectionRow(0);
  }  

  /**
   * Sets the land loads in CSIM format.
   * @param newValue an array with land loads.
   */
  public void setDataFromCSIM(double [][] newValue) {
    // Null input is treated as all-zero loads for every region and variable.
    if(newValue == null) {
      newValue = new double[Global.regionName.length][ForcesPanel.landLoadVarCode.length];
      for(int i=0; i<newValue.length; i++) {
        Arrays.fill(newValue[i], 0.);
      }
    }

    // The regions built here have no children, so the writes below keep their values without
    // removing anything.
    if(root == null) {
      // Without a tree, one node per region is created to hold the given values.
      DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode();
      ForcesLandTreeRoot rootObj = new ForcesLandTreeRoot();
      rootObj.setName(rootName);
      rootObj.setData(new double[Global.regionName.length][ForcesPanel.landLoadVarCode.length]);
      newRoot.setUserObject(rootObj);
      for(int i=0; i<Global.regionName.length; i++) {
        ForcesLandTreeNode userObj = new ForcesLandTreeNode();
        userObj.setName(Global.regionName[i]);
        userObj.setData(new double[ForcesPanel.landLoadVarCode.length]);
        newRoot.add(new DefaultMutableTreeNode(userObj));
      }
      setRoot(newRoot);
    }

    // Selecting the root recomputes landRootLoads and links its rows to the region nodes. Each
    // setValueAt below then writes into a region node and removes that region's countries, so any
    // country detail from setData is dropped.
    tree.setSelectionRow(0);    
    for(int i=0; i<Global.regionName.length; i++) {
      for(int j=0; j<ForcesPanel.landLoadVarCode.length; j++) {
        tableRootModel.setValueAt(newValue[i][j], i, j+1);
      }
    }

    // The root table is installed again and refreshed so it shows the values just written.
    table.setModel(tableRootModel);
    tableRootModel.fireTableStructureChanged();    
  }
}
