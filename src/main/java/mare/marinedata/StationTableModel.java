/*
 * Table model that shows the depth profile of one station. Column 0 is depth and each later column
 * is a Hydrography parameter, so model column n maps to index n-1 of Hydrography's codeName,
 * fullName and unitName arrays. Rows come from the data list of the HydrographyStation given to
 * setData.
 */
package mare.marinedata;

import mare.MyAbstractTableModel;

import portal.Hydrography;
import portal.HydrographyStation;

public class StationTableModel extends MyAbstractTableModel
{
    int nCol;
    int nRow;
    HydrographyStation stationData = new HydrographyStation();
    
    public StationTableModel()
    {
	// One column per parameter code, plus the leading depth column.
	nCol = Hydrography.codeName.length + 1;
	nRow = 0;
    }
    
    public void setData(HydrographyStation stationData)
    {
	this.stationData = stationData;
    }
    
    public int getColumnCount()
    {
        return nCol;
    }

    public int getRowCount()
    {
        return (stationData != null) ? stationData.data.size() : 0;
    }

    /**
     * Takes the class of the value in the first row, so column types follow the data actually
     * loaded; with no rows every column is Object.
     */
    public Class getColumnClass(int col)
    {
    	if (getRowCount() == 0)
    	    return Object.class;
    	return getValueAt(0, col).getClass();
    }

    public String getColumnName(int col)
    {
    	return (col == 0) ? "Depth" : Hydrography.codeName[col - 1];
    }

    public Object getValueAt(int row, int col)
    {
    	return stationData.data.get(row)[col];
    }
        
	/**
	 * For example, column 1 gives fullName[0] followed by unitName[0] in square brackets.
	 */
	public String getUnitAt(int row, int col)
    {
    	return (col == 0) ? "Depth [meters]" : 
    		Hydrography.fullName[col-1] + " [" + Hydrography.unitName[col-1] + "]";
    }
}
