/*
 * Shows a two-dimensional Point3d array in a scrollable MyJTable with a "Depth" label in the
 * top-left corner and a column of row-header labels. setData stores the data in the table model
 * and calls refresh, which rebuilds the table's columns and then regenerates the header labels.
 * Each header label is the y of the first point in its row, and the same strings are also handed
 * to the table through setRowLabels.
 */
package mare.marinedata;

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
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

import mare.MyJTable;
import mare.Point3d;

public class TimeSeriesTable extends JPanel {
    MyJTable tbTS = new MyJTable();
    TableColumnModel columnModelTS = new DefaultTableColumnModel();
    DataTableModel tbTSModel = new DataTableModel();
    JViewport rowHeader = new JViewport();
    JLabel[] jb = null;
    JPanel pnRowHeader = new JPanel();
    BoxLayout boxRowsLayout = new BoxLayout(pnRowHeader, BoxLayout.Y_AXIS);
    int typeOfData = 0;

    public TimeSeriesTable() {
        Initialize();
    }

    private void Initialize() {
        pnRowHeader.setBackground(Color.white);
        rowHeader.add(pnRowHeader, null);
        tbTS.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tbTS.setModel(tbTSModel);
        // Replaces the initial model with the table's own column model, which the new data model
        // populates.
        columnModelTS = tbTS.getColumnModel();
        JScrollPane spTableTS = new JScrollPane();
        spTableTS.getViewport().setBackground(Color.white);
        spTableTS.setRowHeader(rowHeader);
        JLabel lbDepth = new JLabel("Depth");
        lbDepth.setHorizontalAlignment(JLabel.CENTER);
        lbDepth.setFont(tbTS.getFont());
        spTableTS.setCorner(JScrollPane.UPPER_LEFT_CORNER, lbDepth);
        spTableTS.getViewport().add(tbTS, null);
        setLayout(new BorderLayout());
        add(spTableTS, BorderLayout.CENTER);
    }

    private void setRowHeaders(int nRow, int nCol) {
        pnRowHeader.removeAll();
        // With no columns the header panel is just cleared, and the table's row labels and the jb
        // array keep their previous contents.
        if (nCol > 0) {
            // Each label is one pixel shorter than a row and is followed by a one-pixel strut, so
            // every label plus strut spans one table row and the header stays aligned with the
            // rows.
            Dimension dimButton = new Dimension(tbTS.getColumn(tbTS.getColumnName(0)).getPreferredWidth(), tbTS.getRowHeight() - 1);
            jb = new JLabel[nRow];
            DecimalFormat df = new DecimalFormat("0.0");
            pnRowHeader.setLayout(boxRowsLayout);
            for (int j = 0; j < nRow; j++) {
                // Reads column 0 of each row, so every row needs at least one point; e.g. y 12.34
                // becomes "12.3    ", the trailing spaces keeping the text off the right edge.
                jb[j] = new JLabel(df.format(tbTSModel.data[j][0].y) + "    ");
                jb[j].setOpaque(true);
                jb[j].setFont(tbTS.getFont());
                jb[j].setHorizontalAlignment(JLabel.RIGHT);
                jb[j].setMaximumSize(dimButton);
                pnRowHeader.add(jb[j]);
                pnRowHeader.add(Box.createVerticalStrut(1));
            }
            tbTS.setRowLabels(getRowHeaders());
            rowHeader.setPreferredSize(new Dimension(dimButton.width, Short.MAX_VALUE));
        }
    }

    /**
     * Reads the label texts back from jb, so it is only valid after setRowHeaders has filled that
     * array.
     */
    private String[] getRowHeaders() {
        String[] rowHeaders = new String[jb.length];
        for (int i = 0; i < jb.length; i++) {
            rowHeaders[i] = jb[i].getText();
        }
        return rowHeaders;
    }

    public void setData(Point3d[][] data, int typeOfData) {
        this.typeOfData = typeOfData;
        tbTSModel.setData(data, typeOfData);
        refresh();
    }

    public void refresh() {
        // Rebuilds the table's columns before setRowHeaders, which reads the new first column's
        // width and the new row count.
        tbTSModel.fireTableStructureChanged();
        setRowHeaders(tbTSModel.getRowCount(), tbTSModel.getColumnCount());
    }
}
