/*
 * Table model over the measure checkboxes of the MeasuresAreaNode held by a tree node: column 0 is
 * the checked state, column 1 is the label, and each row is one array index. setData must run
 * before values are read or written. Edits go straight into the node's checkboxes, and on a
 * non-leaf node they can be copied down through its subtree.
 */
package mare.cost.img;

import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import mare.Global;
import mare.MyAbstractTableModel;

public class MeasuresTableModel extends MyAbstractTableModel{

	String colName[] = {"Include", "Measure"};
    JCheckBox[] measures = null;

    DefaultMutableTreeNode node = null;

    public void setData(DefaultMutableTreeNode node) {
        this.node = node;
        this.measures = ((MeasuresAreaNode) node.getUserObject()).measures;
    }

    public int getColumnCount() {
        return colName.length;
    }

	/**
	 * Needs at least one measure, since the class is read from row 0.
	 */
	public Class getColumnClass(int col) {
		return getValueAt(0, col).getClass();
	}

	public String getColumnName(int col) {
		return colName[col];
	}

    public String getUnitAt(int row, int col) {
        return " ";
    }

	public Object getValueAt(int row, int col) {
		Object res = null;

        if (col == 0)
            res = measures[row].isSelected();
        else
            res = measures[row].getText();
		return res;
	}
    
    public boolean isCellEditable(int row, int col) {
        return col == 0;
    }

    /**
     * On a leaf this only sets the checkbox. On any other node a Yes/No/Cancel dialog opens.
     * Cancel changes nothing. No copies only the edited row to every node in the breadth-first
     * walk, and Yes copies every row of this table. Each child's array must be at least as long as
     * this one.
     */
    public void setValueAt(Object obj, int row, int col) {
        if (node.isLeaf())
            measures[row].setSelected((Boolean) obj);
        else {
            int ret =  JOptionPane.showConfirmDialog(Global.mainFrame,"Apply whole current table values to all sub areas?","",JOptionPane.YES_NO_CANCEL_OPTION);
            if (ret != JOptionPane.CANCEL_OPTION) {
                measures[row].setSelected((Boolean) obj);
                Enumeration en = node.breadthFirstEnumeration();
                while (en.hasMoreElements()) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode)en.nextElement();
                    JCheckBox[] childMeasures = ((MeasuresAreaNode) child.getUserObject()).measures;
                    childMeasures[row].setSelected(measures[row].isSelected());
                    if (ret == JOptionPane.YES_OPTION) {
                        for (int i=0; i < childMeasures.length; i++)
                            childMeasures[i].setSelected(measures[i].isSelected());
                    }
                }
            }
         }
    }

    public int getRowCount() {
        return (measures != null) ? measures.length : 0;
    }

}
