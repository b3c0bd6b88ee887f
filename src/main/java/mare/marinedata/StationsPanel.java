/*
 * Shows the result of a hydrography request: a sortable table of station records on top and, below
 * it, tabs with the server log and the depth profile of one station. setData loads a new result,
 * switches to the Log tab and clears the station view. Picking a row, or calling showStationData,
 * fetches that station from the server with DistDBAccounts, shows it in the Station tab and can
 * fire STATION_SHOWN. Clicking a column header sorts the list model by that column.
 */
package mare.marinedata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import mare.Global;
import mare.MyJTable;
import mare.MyJTableHeader;

import portal.Hydrography;
import portal.HydrographyMasterRecord;
import portal.HydrographyStation;

// Description of a stations network and of individual stations
public class StationsPanel extends JPanel
{
	public static final String STATION_SHOWN = "StationShown";

	MyJTable tbList = new MyJTable();
	MyJTable tbStation = new MyJTable();
	/**
	 * The row order of this model's masterRecords array is the order shown, so a selected row
	 * index can be used to index masterRecords.
	 */
	ListTableModel tbListModel = new ListTableModel();
	StationTableModel tbStationModel = new StationTableModel();
	JTableHeader headerList = new MyJTableHeader();
    TableColumnModel columnModelList = new DefaultTableColumnModel();

    private DistDBAccounts distDBAccounts = null;
    
	JLabel lbHeader = new JLabel(" ");
	private JTabbedPane tabbedPane;
	private JPanel pnStation;
    private JTextArea txtLog;
    private JScrollPane scrollPane;

	
	public StationsPanel()
	{
		setLayout(new BorderLayout());
        setPreferredSize(new Dimension(640, 480));
        
		tbList.setToolTipText(Global.getTip("loads.HydrographyStations.List"));
		tbList.setModel(tbListModel);
		tbList.setColumnSelectionAllowed(false);
		tbList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        javax.swing.table.DefaultTableCellRenderer centerRenderer = new javax.swing.table.DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		int i;
        // Every list column except the last is centred; the last keeps the default renderer.
        for(i = 0; i < tbList.getColumnCount() - 1; i++)
            tbList.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        // Kept as a separate reference so that the header mouse handler can find a column by its x
        // position.
        columnModelList = tbList.getColumnModel();
        tbList.setTableHeader(headerList);
        // A separate selection model is installed so that selection changes can be caught. Events
        // with getValueIsAdjusting true, sent while a mouse drag is still in progress, are
        // skipped, so each final selection loads its station only once.
        ListSelectionModel lsm = new DefaultListSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
              if(!e.getValueIsAdjusting())
            	  showSelectedStationData();
            }

        });
        tbList.setSelectionModel(lsm);

        tbStation.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tbStation.setModel(tbStationModel);
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Depth, column 0, keeps the default alignment and the parameter columns are aligned
        // right. The loop runs over the columns that exist at this point, since the model's column
        // count is fixed when it is created.
        for(i = 1; i < tbStation.getColumnCount(); i++)
            tbStation.getColumnModel().getColumn(i).setCellRenderer(rightRenderer);
        
        headerList.setColumnModel(columnModelList);
        headerList.setToolTipText(Global.getTip("loads.HydrographyStations.ListHeader"));
        headerList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
	            headerList_mouseClicked(e);
            }
        });
        JScrollPane spList = new JScrollPane();
        spList.getViewport().setBackground(Color.white);
        spList.setViewportView(tbList);
        
		JSplitPane splitMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The list gets the top 150 pixels and the tabs the rest; one-touch buttons let either
		// side be collapsed.
		splitMain.setDividerLocation(150);
		splitMain.setOneTouchExpandable(true);
        splitMain.add(spList, JSplitPane.TOP);
        add(splitMain, BorderLayout.CENTER);

        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        splitMain.add(tabbedPane, JSplitPane.BOTTOM);
        
        scrollPane = new JScrollPane();
        tabbedPane.addTab("Log", null, scrollPane, null);
        
        txtLog = new JTextArea();
        txtLog.setEditable(false);
        txtLog.setFont(new Font("Monospaced", Font.PLAIN, 12));
        scrollPane.setViewportView(txtLog);
        
        tbStation.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tbStation.setModel(tbStationModel);
        JScrollPane spStation = new JScrollPane();
        spStation.getViewport().setBackground(Color.white);
        spStation.setViewportView(tbStation);
        pnStation = new JPanel(new BorderLayout());
        tabbedPane.addTab("Station", null, pnStation, null);
        
        // Header with station properties 
        JPanel pnHeader = new JPanel();
        pnHeader.add(lbHeader);

        pnStation.add(pnHeader, BorderLayout.NORTH);
        pnStation.add(spStation, BorderLayout.CENTER);
	}
	
    /**
     * Passing null to the station model makes it report zero rows, so the profile table is empty
     * until a station is chosen. The header label is set to a single space, so it keeps its
     * height.
     */
    public void setData(Hydrography data)
    {
		tbListModel.setData(data);
		tbListModel.fireTableDataChanged();
		tabbedPane.setSelectedComponent(scrollPane);
		txtLog.setText(data.log);
		lbHeader.setText(" ");
		tbStationModel.setData(null);
		tbStationModel.fireTableDataChanged();
    }
    
    /**
     * Fetches the station from the server on the calling thread; if the fetch returns null the
     * panel is left as it was. The header lists server ID, record ID, date, latitude with N,
     * longitude with E and the ship, separated by two spaces. STATION_SHOWN is fired only when
     * fireProp is true.
     */
    public void showStationData(HydrographyMasterRecord rec, boolean fireProp)
    {
		HydrographyStation hydroStation = DistDBServletAccess.getStation(distDBAccounts, rec);
		if(hydroStation != null)
		{
			tabbedPane.setSelectedComponent(pnStation);
			StringBuffer header = new StringBuffer();
			header.append(rec.server_id + "  ");
			header.append(rec.id + "  ");
			header.append(hydroStation.getDateStr() + "  ");
			header.append(hydroStation.getLatStr() + "N  ");
			header.append(hydroStation.getLonStr() + "E  ");
			header.append(hydroStation.getShip());
			lbHeader.setText(header.toString());
			tbStationModel.setData(hydroStation);
			tbStationModel.fireTableDataChanged();
			if(fireProp)
				firePropertyChange(STATION_SHOWN, null, hydroStation);
		}
    }

    /**
     * A negative row means nothing is selected, which is the case after the selection is cleared.
     */
    private void showSelectedStationData()
    {
		int row = tbList.getSelectedRow();
		if(row >= 0)
			showStationData(tbListModel.masterRecords[row], true);
    }
    
    /**
     * The x position is mapped to a view column and then to a model column, so sorting uses the
     * right data even if columns were dragged into another order.
     */
    void headerList_mouseClicked(MouseEvent e)
    {
    	int col = columnModelList.getColumnIndexAtX(e.getX());
    	int colModel = tbList.convertColumnIndexToModel(col);
	    tbListModel.SortStations(colModel);
	    tbListModel.fireTableDataChanged();
	 }
    
    public void setDistDBAccounts(DistDBAccounts distDBAccounts)
    {
		this.distDBAccounts = distDBAccounts;
    }
}
