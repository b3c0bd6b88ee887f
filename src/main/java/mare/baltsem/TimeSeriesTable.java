/*
 * Shows a two-dimensional Point3d grid in a table with a row-header column of depth labels.
 * setData hands the grid to the DataTableModel, and refresh rebuilds the table structure and then
 * the row labels. Each label is formatted from the y value in the first column of its row, sized
 * to match one table row, and its text is also passed to MyJTable.setRowLabels.
 */
package mare.baltsem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

import mare.MyJTable;
import mare.Point3d;

/**
 * Table view of time series data with depth row headers
 */
public class TimeSeriesTable  extends JPanel {
	
	MyJTable  tbTS = new MyJTable();
	TableColumnModel columnModelTS = new DefaultTableColumnModel();
	DataTableModel tbTSModel = new DataTableModel();
	JViewport rowHeader = new JViewport();
	/**
	 * Rebuilt on each refresh that has at least one column; stays null until then, and keeps its
	 * old labels when there are none.
	 */
	JLabel[] jb = null;
	JPanel pnRowHeader = new JPanel();
	/**
	 * Bound to pnRowHeader but only installed in setRowHeaders, after removeAll has cleared the
	 * old labels.
	 */
	BoxLayout boxRowsLayout = new BoxLayout(pnRowHeader, BoxLayout.Y_AXIS);
	int typeOfData = 0;
	
	public TimeSeriesTable(){
		Initialize();
	}
	private void Initialize(  ){
		//set the row header name
		pnRowHeader.setBackground(Color.white );
		rowHeader.add(pnRowHeader  , null);
		
		//The effect need to have the same horizontal column size of all cells
		tbTS.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tbTS.setModel( tbTSModel );
		columnModelTS = tbTS.getColumnModel();
		
		//TimeSeries data
		JScrollPane spTableTS = new JScrollPane();
		spTableTS.getViewport().setBackground(Color.WHITE);
		spTableTS.setRowHeader(rowHeader);
		JLabel lbDepth = new JLabel("Depth");
		lbDepth.setHorizontalAlignment( SwingConstants.CENTER);
		lbDepth.setFont(tbTS.getFont());
		spTableTS.setCorner(JScrollPane.UPPER_LEFT_CORNER, lbDepth );
		spTableTS.getViewport().add(tbTS, null);
		
		
		setLayout(new BorderLayout() );
		add( spTableTS, BorderLayout.CENTER);
	}
	/**Set the dimension of row headers*/
	private void setRowHeaders( int nRow, int nCol ){
			pnRowHeader.removeAll();
			if ( nCol > 0){
				// Each label is one pixel shorter than a row and followed by a one-pixel strut, so
				// a row height of 16 gives 15 plus 1, keeping the labels level with the rows.
				Dimension dimButton = new Dimension( tbTS.getColumn( tbTS.getColumnName(0) ).getPreferredWidth() ,
						tbTS.getRowHeight() - 1 );
				jb = new JLabel[nRow];
				DecimalFormat df = new DecimalFormat("0.0");
				pnRowHeader.setLayout( boxRowsLayout );
				for ( int j=0; j<nRow; j++ ){
					// Depth comes from the y of the row's first cell, so every row needs at least
					// one element; 12.345 shows as "12.3" followed by padding spaces.
					jb[j] = new JLabel( df.format( tbTSModel.data[j][0].y) + "    " );
					jb[j].setOpaque(true);
					jb[j].setFont(  tbTS.getFont() );
					jb[j].setHorizontalAlignment(JLabel.RIGHT);
					jb[j].setMaximumSize(dimButton );
					pnRowHeader.add( jb[j] );
					pnRowHeader.add(Box.createVerticalStrut( 1) );
				}
				tbTS.setRowLabels( getRowHeaders() );
				rowHeader.setPreferredSize(new Dimension(dimButton.width , Short.MAX_VALUE ));
			}
	
		
	}
	private String[] getRowHeaders(){
		String[] str = new String[jb.length];
		for ( int i=0; i<jb.length; i++ )
			str[i] = jb[i].getText();
		return str;
	}
	public void setData( Point3d[][] data, int typeOfData ){
		this.typeOfData = typeOfData;
		tbTSModel.setData( data, typeOfData);
		refresh();
	}
	/**fire the refresh of GUI*/
	public void refresh(){
		// The structure change must come first so that the row count and the width of column 0
		// used for the labels reflect the new data.
		tbTSModel.fireTableStructureChanged();
		setRowHeaders( tbTSModel.getRowCount(), tbTSModel.getColumnCount() );
	}

}
