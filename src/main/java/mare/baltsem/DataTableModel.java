/*
 * Shows a grid of Point3d values as a table in which each cell displays the point's z and each
 * column is headed by the date held in the x of row 0.
 */
package mare.baltsem;

import java.text.SimpleDateFormat;
import java.util.Date;

import mare.Global;
import mare.MyAbstractTableModel;
import mare.Point3d;

public class DataTableModel extends MyAbstractTableModel {
  
  Point3d data[][]=null;
  int typeOfData=0;
  
  public DataTableModel() { super();}
  
  public void setData(Point3d data[][], int typeOfData) {
    this.data=data;
    this.typeOfData=typeOfData;
  }
  
  @Override
  public int getColumnCount() {
    // The column count comes from the first row, so every row is taken to be as long as row 0.
    return (data != null && data.length>0) ? data[0].length : 0;
  }
  
  @Override
  public int getRowCount() {
    return (data != null) ? data.length : 0;
  }
  
  @Override
  public Class getColumnClass(int col) {
    return getValueAt(0, col).getClass();
  }
  
  private boolean isSeason() {
    return typeOfData==1; // season
  }
  
  @Override
  public String getColumnName(int col) {
    String res=" ";
    // x counts days, so multiplying it by 86400000 milliseconds per day gives the epoch
    // milliseconds that Date expects. Only row 0 is read here.
    Date date=new Date(Math.round(data[0][col].x*86400000)); // in days
    SimpleDateFormat df=null;
    df=new SimpleDateFormat( isSeason() ? "MMM, dd" : "yyyy-MM-dd");
    res=df.format(date);
    return res;
  }
  
  @Override
  public Object getValueAt(int row, int col) {
    double val=getDoubleValue(row,col);
    // Values at or below Global.Empty are shown as NaN. This includes the Global.Empty-1 returned
    // when no data is set.
    if (val <= Global.Empty)
      val=Double.NaN;
    return val;
  }
  
  @Override
  public String getUnitAt(int row, int col) {
    return " ";
  }

  private double getDoubleValue(int row, int col) {
    double res=Global.Empty-1;
    if (data != null)
      res=data[row][col].z;
    return res;
  }
  
}
