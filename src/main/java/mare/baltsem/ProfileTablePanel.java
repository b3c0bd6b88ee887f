/*
 * Shows a table of one variable from a TimeDepthData, with one row per layer: the layer's depth,
 * then its min, quartiles and max. The model reads the tdData and variable fields each time it is
 * asked, so nothing is copied. setData replaces both fields and rebuilds the table structure,
 * because the column count switches between zero and six.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mare.MyAbstractTableModel;
import mare.MyJTable;

public class ProfileTablePanel extends JPanel {

	private TimeDepthData tdData = null;
	private int variable=0;
	MyJTable table = null;
	
	public ProfileTablePanel() {
		
		Initialize();
	}

	private void Initialize() {
		table = new MyJTable();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		table.setModel(new MyAbstractTableModel() {
			final String[] colNames = {"depth","min","25%","50%","75%","max"};

			public Object getValueAt(int rowIndex, int columnIndex) {
				Object res = null;
				if(tdData!=null)
					switch(columnIndex){
					// The depth is computed by middleOfLayer from the boundary at the same index
					// as the row, not read from a stored column.
					case 0 : res = tdData.middleOfLayer(tdData.getVertBoundaries()[rowIndex]);
								break;
					// The statistic arrays are indexed first by variable, then by layer row.
					case 1 : res = tdData.vert_m0[variable][rowIndex];
								break;
					case 2 : res = tdData.vert_m25[variable][rowIndex];
								break;
					case 3 : res = tdData.vert_m50[variable][rowIndex];
								break;
					case 4 : res = tdData.vert_m75[variable][rowIndex];
								break;
					case 5 : res = tdData.vert_m100[variable][rowIndex];
								break;
					}
				return res;
			}
			// The column type comes from the value in row 0, so every row of a column is expected
			// to hold the same type.
			public Class getColumnClass(int col) {
				return getValueAt(0, col).getClass();
			}
			public String getUnitAt(int rowIndex, int columnIndex) {
				return "";
			}
			public int getRowCount() {
				// N boundaries enclose N-1 layers; for example, 11 boundaries give 10 rows.
				return (tdData==null) ? 0 : tdData.getVertBoundaries().length - 1;
			}
			public int getColumnCount() {
				// With no data there are no columns, so an empty panel shows no headers.
				return (tdData==null) ? 0 : colNames.length;
			}
			public String getColumnName(int columnIndex) {
				return colNames[columnIndex];
			}
		});
		
		JScrollPane spTable = new JScrollPane();
		spTable.getViewport().setBackground(Color.white);
		spTable.getViewport().add(table, null);
		setLayout(new BorderLayout());
		add(spTable, BorderLayout.CENTER);
	}

	public void setData(TimeDepthData tdData, int variable){
		this.tdData = tdData;
		this.variable = variable;
		refresh();
	}
	
	/**
	 * A structure change is fired rather than a data change, so the columns and headers are
	 * rebuilt when the count moves between 0 and 6.
	 */
	public void refresh(){
		((mare.MyAbstractTableModel)table.getModel()).fireTableStructureChanged();
	}
	

}
