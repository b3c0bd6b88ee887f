/*
 * Keeps the loads entering from Skagerrak in a double array and shows them as an editable
 * two-column table (variable name, value), one row per variable. The name and unit arrays must be
 * set before the table is displayed, because the model reads them by row index. setData copies new
 * values in and refreshes the table. getData hands back the live array, and getDataAsString turns
 * it into one line of text.
 */
package mare.balts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.MyAbstractTableModel;
import mare.MyJTable;
import mare.MyNumberRenderer;

/**
 *	Panel for loads from Skagerrak
 */
public class ForcesSkagerrakPanel extends JPanel {

	/** loads from Skagerrak */
	private double loads[] = null;
	/** variable codes */
	public String[] getVarCode() {
		return varCode;
	}

	/** variable codes */
	private String[] varCode = null;
	/** variable names */
	private String[] varName = null;
	/** units */
	private String[] varUnit = null;


	JScrollPane scrollPane = new JScrollPane();
	JTable table = new MyJTable();


	MyAbstractTableModel tableModel = new MyAbstractTableModel() {

		// Column 0 carries no unit; the value column joins the row's name and unit, for example
		// "Inorganic N [ton/year]" style text built from varName and varUnit.
		public String getUnitAt(int rowIndex, int columnIndex) {
			return (columnIndex == 0 ? " " : varName[rowIndex] + " " + varUnit[rowIndex]);
		}

		public String getColumnName(int column) {
			return (column == 0 ? "Variable" : "Value");
		}

		// With no data loaded, the table reports no columns and no rows, so it shows empty until
		// setData is called.
		public int getColumnCount() { return (loads == null ? 0 : 2); }
		public int getRowCount() { return (loads == null ? 0 : loads.length); }
		// The column class is taken from row 0, so a Double column gets the "0" number renderer
		// and a Double editor.
		public Class getColumnClass(int col) { return getValueAt(0, col).getClass(); }

		public Object getValueAt(int rowIndex, int columnIndex) {
			Object res = null;
			if (columnIndex == 0)
				res = varName[rowIndex];
			else
				res = Double.valueOf(loads[rowIndex]);
			return res;
		}

		public boolean isCellEditable(int row, int col) { return (col > 0 ? true : false); }

		// The cast relies on the value column being edited as Double, as set by getColumnClass.
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			loads[rowIndex] = ((Double) value).doubleValue();
		}
	};

	public ForcesSkagerrakPanel() {
		initPanel();
	}

	private void initPanel() {
		setLayout(new BorderLayout());
		table.setModel(tableModel);
		table.setDefaultRenderer(Double.class, new MyNumberRenderer("0"));

		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.getViewport().add(table, null);

		add(scrollPane, BorderLayout.CENTER);
	}

	public void setVarCode(String[] varCode) {
		this.varCode = varCode;
	}

	public void setVarName(String[] varName) {
		this.varName = varName;
	}
	public void setVarUnit(String[] varUnit) {
		this.varUnit = varUnit;
	}

	public void setData(double[] newLoads) {
		// The array is allocated only on the first call and sized by that input. Later calls copy
		// into the same array, so a reference returned earlier by getData sees the new values.
		if (loads == null) loads = new double[newLoads.length];
		for (int i = 0; i < newLoads.length; i++)
			loads[i] = newLoads[i];
		// The structure event matters because the column count changes from 0 to 2 once loads
		// exist.
		tableModel.fireTableStructureChanged();
		tableModel.fireTableDataChanged();
	}

	public double[] getData() {
		return loads;
	}

	/** returns loads forced to have all doubles with one decimal */
	public String getDataAsString() {
		// Stopping an active edit commits the value being typed into loads before it is formatted.
		if (table.getCellEditor() != null)
			table.getCellEditor().stopCellEditing();
		DecimalFormat df = new DecimalFormat("0.0");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < loads.length; i++) {
			// The table shows whole numbers, but here each value keeps one decimal; 107815.6
			// becomes "107815.6 ".
			buf.append(df.format(loads[i]));
			buf.append(" ");
		}
		buf.append("\n");
		return buf.toString();
	}

}
