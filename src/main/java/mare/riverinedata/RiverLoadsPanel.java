/*
 * Shows riverine loads as a tree Baltic Sea / region / country / area code / source / year, with
 * month leaves under the year when data is monthly. Data arrives from the request panel as a
 * "RiverLoadsChanged" event; setData rebuilds the tree from lookup tables built on the first load
 * and fires HIGHLIGHT with each area's shape index. Selecting a node recomputes its record from
 * its children as a sum or mean, fires CLEAR_SELECTION and SELECT so a map layer can mark the
 * areas, and passes the node to the time-series table. showData goes the other way, from a shape
 * index to the matching area node.
 */
package mare.riverinedata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import loads.server.HashPair;
import loads.server.LoadsRecord;

import mare.Global;
import mare.Nest;
import mare.Utilities;
import mare.marinedata.NamedArea;

/**
 *
 * <p>
 * Description:
 * </p>
 * Panel to represent riverine loads: a tree of regions, countries, areas and
 * sources with yearly or monthly records, and a time series graph and table
 * for the selected node. Loads of inner nodes are aggregated from their
 * children.
 */
public class RiverLoadsPanel extends JPanel {

	/**
	 * Property names fired to listeners such as a map layer; SELECT and HIGHLIGHT carry a shape
	 * index as the new value.
	 */
	public static final String CLEAR_SELECTION = "ClearSelection";
	public static final String CLEAR_HIGHLIGHTING = "ClearHighlighting";
	public static final String SELECT = "Select";
	public static final String HIGHLIGHT = "Highlight";

	/**
	 * Month range of loaded leaves as year*12+month, reset to these values so the first leaf sets
	 * both; an annual 2000 leaf gives 24001..24012.
	 */
	int fromDate = 32767;
	int toDate = 0;

	/**
	 * hashSources maps a record keyID to Object[]{area code, source name}; hashRegions maps an
	 * area code to String[]{region name, country name}.
	 */
	Hashtable hashSources = new Hashtable(500);	
	Hashtable hashRegions = new Hashtable(50);
	/**
	 * Two-way mapping between area code and zero-based shape index; for each key the first pair
	 * seen wins.
	 */
	Hashtable<Integer,Integer> areaCodeToShpID = new Hashtable<>(300);
	Hashtable<Integer,Integer> shpIDtoAreaCode = new Hashtable<>(300);

	DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	DefaultTreeModel treeModel = new DefaultTreeModel(root);

	JSplitPane splitMain = new JSplitPane();
	JSplitPane splitTree = new JSplitPane();
	JPanel pnTreeHolder = new JPanel();
	JScrollPane spTree = new JScrollPane();
	JTree tree = new JTree(treeModel);

	TimeSeriesGraph pnTSGraph = new TimeSeriesGraph();
	TimeSeriesPanel pnTS = null;
	RequestPanel requestPanel = null;

	private boolean isExpertMode = false;

	/**
	 * jbInit must run first because it creates pnTS through getTimeSeriesPanel; the region nodes
	 * come from a resource file. Any exception is printed and the panel stays partly built.
	 */
	public RiverLoadsPanel() {
		try {
			jbInit();
			pnTS.setGraph(pnTSGraph);
			ArrayList balticRegions = Utilities.readHydroPolygons(Nest.class
					.getResourceAsStream("/props/BalticRegions.data"));
			setBalticRegions(balticRegions);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		splitTree.setBackground(SystemColor.control);
		splitTree.setBorder(null);
		splitTree.setLastDividerLocation(100);
		splitTree.setOneTouchExpandable(true);
		splitTree.setRightComponent(getTimeSeriesPanel());
		splitMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitMain.setOneTouchExpandable(true);
		pnTreeHolder.setLayout(new BorderLayout());
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillCollapse(TreeExpansionEvent arg0)
					throws ExpandVetoException {
			}

			@Override
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				// Region, country and area nodes (path counts 2 to 4) can expand; source nodes and
				// below are vetoed, so year and month rows stay hidden.
				if (event.getPath().getPathCount() > 4) {
					throw new ExpandVetoException(event,
							"you can't expand this JTree");
				}
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				tree_valueChanged(e);
			}
		});
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree a_tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean cell_hasFocus) {
				// Leaves always get the leaf icon; inner nodes get the mean or sum icon from their
				// NodeObject.
				setLeafIcon(Global.treeLeafIcon);
				NodeObject obj = (NodeObject) ((DefaultMutableTreeNode) value)
						.getUserObject();
				if (obj != null && !leaf) {
					if (obj.isMean()) {
						setOpenIcon(Global.treeMeanIcon);
						setClosedIcon(Global.treeMeanIcon);
					} else {
						setOpenIcon(Global.treeSumIcon);
						setClosedIcon(Global.treeSumIcon);
					}
				}
				return super.getTreeCellRendererComponent(a_tree, value, sel,
						expanded, leaf, row, cell_hasFocus);
			}
		});
		pnTreeHolder.setPreferredSize(new Dimension(180, 100));
		this.setLayout(new BorderLayout());
		this.add(getRequestPanel(), BorderLayout.NORTH);
		this.add(splitMain, BorderLayout.CENTER);
		// Graph above, and below it the tree on the left beside the time-series table.
		splitMain.add(pnTSGraph, "top");
		splitMain.add(splitTree, "bottom");
		splitTree.add(getTimeSeriesPanel(), "right");
		splitTree.add(pnTreeHolder, "left");
		pnTreeHolder.add(spTree, BorderLayout.CENTER);
		spTree.getViewport().add(tree, null);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	public RequestPanel getRequestPanel() {
		if (requestPanel == null) {
			requestPanel = new RequestPanel();
			// Listen for changes in the properties.
			requestPanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					// Only this property triggers setData; its new value must be a LoadsData.
					if (propName == "RiverLoadsChanged") { // Identity
															// test
															// is
															// appropriate
															// here.
						setData((LoadsData) evt.getNewValue());
					}
				}
			});
		}
		return requestPanel;
	}

	private boolean isExpertMode() {
		return isExpertMode;
	}

	/**
	 * During the first loading of data this method fills hastables
	 * hashSources,hashRegions,areaCodeToShpID,shpIDtoAreaCode
	 * 
	 * @param loadsData
	 */
	public void initHashTables(LoadsData loadsData) {
		Vector<HashPair> hashPairs = null;
		// Each table is filled only while empty, so later data sets reuse the first mappings and
		// add no new entries.
		if (hashSources.isEmpty()) {
			hashPairs = loadsData.getSources(); // Vector of HashPair > key,
												// Object[] (Integer,String)
			for (HashPair pair : hashPairs) {
				hashSources.put(pair.key, pair.value);
			}
		}

		if (hashRegions.isEmpty()) {
			hashPairs = loadsData.getRegions(); // Vector of HashPair > Integer,
												// String[]
			for (HashPair pair : hashPairs) {
				String region_country[] = (String[]) pair.value;
				// to unify KA and KT regions
				String regionCode = region_country[0];
				// KA becomes KT and SB becomes DS before the basin-name lookup; the pair's array
				// is overwritten in place with names.
				regionCode = regionCode.equalsIgnoreCase("KA") ? "KT"
						: regionCode.equalsIgnoreCase("SB") ? "DS" : regionCode;
				region_country[0] = Utilities.getBasinName(regionCode); // make
																		// region
																		// name
																		// from
																		// code
				region_country[1] = Utilities.codeToCountryName(region_country[1]);
				hashRegions.put(pair.key, region_country);
			}
		}
		// record IDs begin from 1
		if (areaCodeToShpID.isEmpty()) {
			hashPairs = loadsData.getIDandArea(); // Vector of HashPair >
													// Integer, Integer
			for (HashPair pair : hashPairs) {
				// shpID starts from 0
				int shpID = (Integer)pair.key - 1;
				int areaCode = (Integer)pair.value;
				// Several record IDs may share an area code: the area keeps the first shape index,
				// and each index keeps its first area.
				if(!shpIDtoAreaCode.containsKey(shpID)) {
					shpIDtoAreaCode.put(shpID, areaCode);
				}
				if(!areaCodeToShpID.containsKey(areaCode)) {
					areaCodeToShpID.put(areaCode, shpID);
				}
			}
		}
	}

	/**
	 * Each record's keyID must be in hashSources and its area code in hashRegions. HIGHLIGHT fires
	 * whenever a record's shape index differs from the previous record's, so a run of records for
	 * one area fires once.
	 */
	private void setData(LoadsData loadsData) {
		initHashTables(loadsData);
		clearEverything();
		String keyID = "";
		Vector<LoadsRecord> loadsRecords = loadsData.getLoads();
		Integer oldShpID = null;
		if (loadsRecords != null) {
			for (LoadsRecord loadsRec : loadsRecords) {
				keyID = loadsRec.keyID;
				Object[] objAreaSource = (Object[]) hashSources.get(keyID); // Integer,String
				Integer areaCode = (Integer) objAreaSource[0];
				String sourceName = (String) objAreaSource[1];
				Integer shpID = areaCodeToShpID.get(areaCode);
				if (shpID != oldShpID) {
					if (shpID != null) {
						firePropertyChange(HIGHLIGHT, null, shpID);
					} else {
						System.out
								.println("RiverLoadsPanel.setData: shpID is null for areaCode "
										+ areaCode);
					}
					oldShpID = shpID;
				}
				String region_country[] = (String[]) hashRegions.get(areaCode); // String,String[region,country]
				addLeaf(region_country[0], region_country[1], areaCode,
						sourceName, loadsRec.year, loadsRec.month, loadsRec.record);
			}
			// The model is reloaded once after all nodes are added directly to nodes. Clearing
			// first makes selecting the root fire a selection event even if the root was already
			// selected.
			treeModel.reload();
			tree.clearSelection();
			tree.setSelectionPath(new TreePath(root.getPath()));
		} // if vector
	}

	/**
	 * Selects the first node, breadth-first, whose name is the area code string; the selection
	 * listener then updates the layer and table.
	 */
	public void showData(int shpID) {
		Integer areaCode = shpIDtoAreaCode.get(shpID);
		if (areaCode != null) {
			if (isExpertMode()) {
				selectTreeNode(areaCode.toString());
			} else {
				selectTreeNode(areaCode.toString());
			}
		}
	}

	/**
	 * Check if such Node doesn't exist yet, then add to the root tree at the
	 * nodepath, or use existing one
	 * 
	 * @param node
	 *            DefaultMutableTreeNode
	 * @param sum
	 *            boolean
	 * @param year
	 *            int
	 * @param month
	 *            int
	 * @param key
	 *            Object
	 * @return DefaultMutableTreeNode
	 */
	private DefaultMutableTreeNode getParent(DefaultMutableTreeNode node,
			boolean sum, int year, int month, Object key) {
		// Returns null when the parent or key is missing, so a missing region or country carries
		// null down to addLeaf's message. A child counts as existing when its toString equals the
		// new node's, and an existing child keeps its own NodeObject.
		if (node == null || key == null) {
			return null;
		}
		// add node to the tree if not added yet
		DefaultMutableTreeNode newnode = new DefaultMutableTreeNode(key);
		newnode.setUserObject(new NodeObject(key.toString(), sum, year, month,
				null));
		int j = -1;
		for (int i = 0; i < node.getChildCount() && j < 0; i++) {
			if (node.getChildAt(i).toString().equals(newnode.toString())) {
				j = i;
			}
		}
		if (j < 0) {
			node.add(newnode);
		} else {
			newnode = (DefaultMutableTreeNode) node.getChildAt(j);
		}
		return newnode;
	}

	/**
	 * Check if such Node doesn't exist yet, then add to the root tree at the
	 * path Region/Country/AreaCode/Source/Year/Month (January-December), or
	 * use existing one and put data to the leaf node
	 */
	private void addLeaf(String regionName, String country,Integer areaCode,
			String sourceName, int year, int month, ArrayList record) {
		DefaultMutableTreeNode child = null;
		String childKey = null;
		NodeObject childObject = null;	
		Integer yearKey = year;
		
		DefaultMutableTreeNode nodeRegion = getParent(root, true, -1, -1, 
				regionName);
		DefaultMutableTreeNode nodeCountry = getParent(nodeRegion, true, -1, -1,
				country);
		DefaultMutableTreeNode nodeArea = getParent(nodeCountry, true, -1, -1,
				areaCode);
		DefaultMutableTreeNode nodeSource = getParent(nodeArea, false, -1, -1,
				sourceName);
		DefaultMutableTreeNode parent = null;
		// A negative month marks an annual record stored under the source. Otherwise a year node
		// is made or reused and the leaf is named by getMonthName(month-1), so months are 1-based.
		if ( month < 0 ) { // adding leaf to source 
			parent = nodeSource;
			childKey = Integer.toString(year);
		} else { // when added data by Month Year will become parent node, Month
					// will become a leaf
			parent = getParent(nodeSource, false, -1, -1, yearKey);
			childKey = new String(Utilities.getMonthName(month-1));

		}
		// Leaves are not deduplicated; a repeated year or month adds a second leaf.
		child = new DefaultMutableTreeNode(childKey); // create a new node
		childObject = new NodeObject(childKey, false, year, month, record);
		child.setUserObject(childObject);
		if (parent != null) {
			parent.add(child);
			// An annual leaf spans months 1 to 12 of its year; month 3 of 2000 gives 24003 for
			// both bounds.
			fromDate = Math.min(fromDate, year * 12 + (month < 0 ? 1 : month));
			toDate = Math.max(toDate, year * 12 + (month < 0 ? 12 : month));

		} else {
			JOptionPane.showMessageDialog(Global.mainFrame,
					"Cannot add a leaf: " + regionName + " "
							+ areaCode.toString() + " " + sourceName, "",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Finds the root child (region) whose name equals name and sums, per column, every leaf in its
	 * subtree with this month and year, counting only values above Global.Empty. Annual leaves
	 * have month -1. If no region matches, every column is Global.Empty-1.
	 */
	public double[] calcPolygonLoads(String name, int month, int year) {
		int nVal = LoadsRecord.loadsColumnName.length;
		double rec[] = new double[nVal];
		Arrays.fill(rec, Global.Empty-1);
		DefaultMutableTreeNode node = root;
		DefaultMutableTreeNode child = null;
		boolean found = false;
		// Get Enumeration of all the children of the root.
		Enumeration es = node.children();
		String recName;
		// While more elements are in the Enumeration
		while (!found && es.hasMoreElements()) {
			child = (DefaultMutableTreeNode) es.nextElement();
			recName = ((NodeObject) child.getUserObject()).getName();
			found = recName.equals(name);
		}

		if (found) {
			Arrays.fill(rec, 0);
			Enumeration en = child.breadthFirstEnumeration();
			// Go through all the nodes of the subtree.
			while (en.hasMoreElements()) {
				node = (DefaultMutableTreeNode) en.nextElement();
				NodeObject obj = (NodeObject) node.getUserObject();
				boolean isOK = node.isLeaf() && obj.getMonth() == month
						&& obj.getYear() == year;
				if (isOK) {
					// A leaf without a record gets one from CalcNodeRecord; a childless node has
					// every column set to Global.Empty-1, so it adds nothing.
					if (obj.getRecord() == null) {
						CalcNodeRecord(node);
					}
					double val = 0;
					for (int j = 0; j < nVal; j++) {
						val = ((Double)obj.getRecord().get(j)).doubleValue();
						if (val > Global.Empty) {
							rec[j] += val;
						}
					}
				}
			}
			for (int j = 0; j < nVal; j++) {
				// Totals not above zero become the missing-value marker, so a region summing to 0
				// reads as missing.
				rec[j] = rec[j] > 0 ? rec[j] : Global.Empty-1;
			}
		}
		return rec;
	}

	/**
	 * Computes children first (post-order) and aggregates their records per column, counting only
	 * values above Global.Empty and skipping nulls. Mean nodes divide by that count, the others
	 * keep the sum. Children 2.0, 4.0 and an Empty value give 3.0 or 6.0. A column with no valid
	 * value gets Global.Empty-1.
	 */
	private void CalcNodeRecord(DefaultMutableTreeNode node) {
		NodeObject obj = (NodeObject) node.getUserObject();
		int nCol = LoadsRecord.loadsColumnName.length;
		double rec[] = new double[nCol];
		int count[] = new int[nCol];
		for (int col = 0; col < nCol; col++) {
			rec[col] = 0;
			count[col] = 0;
		}
		double val = 0;
		DefaultMutableTreeNode child;
		Enumeration es = node.children();
		ArrayList childrec;
		while (es.hasMoreElements()) {
			child = (DefaultMutableTreeNode) es.nextElement();
			if (!child.isLeaf()) {
				CalcNodeRecord(child);
			}
			childrec = ((NodeObject) child.getUserObject()).getRecord();
			if (childrec != null) {
				for (int col = 0; col < nCol; col++) {
					Double dVal = ((Double) childrec.get(col));
					if (dVal == null) {
						continue;
					}
					val = dVal.doubleValue();
					if (val > Global.Empty) {
						rec[col] += val;
						count[col]++;
					}
				}
			}
		}
		// The node's existing list is reused and refilled, or a new one is made, so the record
		// holds one value per column.
		ArrayList record = obj.getRecord();
		if (record == null) {
			record = new ArrayList(nCol);
		}
		record.clear();
		for (int col = 0; col < nCol; col++) {
			if (count[col] > 0) {
				rec[col] = rec[col] / (obj.isMean() ? count[col] : 1);
			} else {
				rec[col] = Global.Empty-1;
			}
			record.add(rec[col]);
		}
		obj.setRecord(record);
	}

	/**
	 * Fires PropertyChangeEvents for RiverLoadsLayer to select areas for the
	 * node and all subnodes that are areas
	 * 
	 * @param node
	 *            DefaultMutableTreeNode
	 */
	private void selectAreas(DefaultMutableTreeNode node) {
		if (node == null) {
			return;
		}
		// Path Baltic/Region/Country/AreaCode/Source/Year/Month
		TreeNode[] path = node.getPath();
		// Root, region and country nodes recurse into non-leaf children, so every area under them
		// is selected once.
		if (path.length <= 3) { // node is above the area level
			Enumeration es = node.children();
			while (es.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) es
						.nextElement();
				if (!child.isLeaf()) {
					selectAreas(child);
				}
			}
		} else { // path[3] is the area node
			// An area, source, year or month node selects its area ancestor, whose name is the
			// area code string.
			DefaultMutableTreeNode area = (DefaultMutableTreeNode) path[3];
			NodeObject areaobj = (NodeObject) area.getUserObject();
			Integer areaCode = Integer.valueOf(areaobj.getName());
			Integer shpID = areaCodeToShpID.get(areaCode);
			if (shpID != null) {
				firePropertyChange(SELECT, null, shpID);
			} else {
				System.out
						.println("RiverLoadsPanel.selectAreas: shpID is null for areaCode "
								+ areaCode);
			}
		}
	}

	private void selectTreeNode(String nodeName) {
		DefaultMutableTreeNode node = root;
		DefaultMutableTreeNode child = null;
		boolean found = false;
		// Get Enumeration of all the nodes of the tree.
		Enumeration es = node.breadthFirstEnumeration();
		String name;
		// While more elements are in the Enumeration
		while (!found && es.hasMoreElements()) {
			child = (DefaultMutableTreeNode) es.nextElement();
			name = ((NodeObject) child.getUserObject()).getName();
			found = name.equals(nodeName);
		}

		if (found) {
			TreeNode[] path = child.getPath();
			TreePath path2 = new TreePath(path);
			tree.setSelectionPath(path2);
		}

	}

	void tree_valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		if (node == null) {
			return;
		}
		// Inner nodes are recomputed on every selection; leaves keep their own records.
		if (!node.isLeaf()) {
			CalcNodeRecord(node);
		}
		// The layer's selection is cleared before the new node's areas are selected, so only they
		// remain marked.
		firePropertyChange(CLEAR_SELECTION, null, null);
		selectAreas(node);
		pnTS.clearSelection();
		pnTS.tableChanged(node, fromDate, toDate);
		tree.scrollPathToVisible(tree.getSelectionPath());
	}	

	/**
	 * Clear data to start
	 */
	protected void clearEverything() {
		// Region nodes from setBalticRegions are kept; only their subtrees are removed and the
		// date range reset.
		pnTSGraph.clearData();
		Enumeration en = root.children();
		// Get Enumeration of all the children of the root.
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) en
					.nextElement();
			child.removeAllChildren();
		}
		fromDate = 32767;
		toDate = 0;
		treeModel.reload();
		firePropertyChange(CLEAR_SELECTION, null, null);
		firePropertyChange(CLEAR_HIGHLIGHTING, null, null);
	}

	void this_componentResized(ComponentEvent e) {
		splitMain.setDividerLocation(0.5);
		// The tree takes a quarter of the width but never less than its 180-pixel preferred width.
		int pos = getSize().width / 4;
		pos = pos < pnTreeHolder.getPreferredSize().width ? pnTreeHolder
				.getPreferredSize().width : pos;
		splitTree.setDividerLocation(pos);
	}

	/**
	 * Switch the time series between loads and concentrations
	 * 
	 * @param isConcentration
	 *            boolean
	 */
	public void changeUnit(boolean isConcentration) {
		pnTS.changeUnit(isConcentration);
	}

	/**
	 * set a new array of regions to the root node
	 * 
	 * @param hydroPolygons
	 *            ArrayList<NamedArea>
	 */
	public void setBalticRegions(ArrayList hydroPolygons) {
		NamedArea area = null;
		DefaultMutableTreeNode child = null;
		String name;

		// Region nodes must exist before data loads: addLeaf reuses one only when its basin name
		// equals a name here, and otherwise getParent adds a new region.
		root.setUserObject(new NodeObject("Baltic Sea", true, -1, -1, null));
		for (int i = 0; i < hydroPolygons.size(); i++) {
			area = (NamedArea) hydroPolygons.get(i);
			name = area.getName();
			child = new DefaultMutableTreeNode(name);
			child.setUserObject(new NodeObject(name, true, -1, -1, null));
			root.add(child);
		}
		treeModel.reload();
	}

	/*
	 * ************** Getters and Setters*************
	 */
	public void setRequestPanel(RequestPanel requestPanel) {
		this.requestPanel = requestPanel;
	}

	public void setExpertMode(boolean b) {
		isExpertMode = b;
		// Annual summing is requested from the request panel whenever expert mode is off; the tree
		// and table are then emptied.
		getRequestPanel().setAnnuallySummed(!isExpertMode);
		clearEverything();
		treeModel.reload();
		pnTS.clearSelection();
		pnTS.tableChanged(null, fromDate, toDate);
		pnTS.setExpertMode(isExpertMode);
	}

	public TimeSeriesPanel getTimeSeriesPanel() {
		// Created once on first call; jbInit calls it before the constructor uses pnTS.
		if (pnTS == null) {
			pnTS = new TimeSeriesPanel();
		}
		return pnTS;
	}
}
