/*
 * Holds one area's polygon together with its time-depth data, set either through the two-argument
 * constructor or through the setters. The date range is read from the time-depth data, so that
 * data must be set before getFromDate or getToDate is called.
 */
package mare.baltsem;

import java.util.Date;

import mare.marinedata.NamedArea;

/**
 * Data for one area (or subbasin)
 */
public class AreaData {
  private NamedArea area=null;
  private TimeDepthData tdData=null;
  
  public AreaData() {/*empty*/}
  
  public AreaData(NamedArea area, TimeDepthData hydro) {
    setPolygon(area);
    setHydro(hydro);
  }
  
  public TimeDepthData getTimeDepthData() {
    return tdData;
  }
  public void setHydro(TimeDepthData tdData) {
    this.tdData = tdData;
  }
  public NamedArea getPolygon() {
    return area;
  }
  public void setPolygon(NamedArea polygon) {
    this.area = polygon;
  }
  public Date getFromDate() {
    return getTimeDepthData().getFromDate();
  }
  public Date getToDate() {
    return getTimeDepthData().getToDate();
  }
  
}
