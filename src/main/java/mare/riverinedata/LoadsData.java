/*
 * Holds one loads request and its answer. The constructor records the requested year range and
 * whether values are summed per year. The four Vectors (region IDs with areas, region names,
 * source names and loads) stay null until their setters fill them, as LoadsServletAccess.getLoads
 * does in that order from the server reply. toString reports the year range and the summing flag.
 */
package mare.riverinedata;

import java.util.Vector;

public class LoadsData {

  // region IDs and areas
  private Vector IDandArea = null;
  // region names
  private Vector regions = null;
  // source names
  private Vector sources = null;

  // nutrient loads
  private Vector loads = null;

  
  
  //  information about requested loads
  private int fromYear;
  private int toYear;
  private boolean isAnnuallySummed;

  
  /**
   * The no-argument form leaves both years at 0 and the summing flag false.
   */
  public LoadsData() {
    
  }

  public LoadsData(int fromYear, int toYear, boolean isAnnuallySummed ) {
    setFromYear(fromYear);
    setToYear(toYear);
    setAnnuallySummed(isAnnuallySummed);
  }

  public int getFromYear() {
    return fromYear;
  }

  public void setFromYear(int fromYear) {
    this.fromYear = fromYear;
  }

  public Vector getLoads() {
    return loads;
  }

  public void setLoads(Vector loads) {
    this.loads = loads;
  }

  public int getToYear() {
    return toYear;
  }

  public void setToYear(int toYear) {
    this.toYear = toYear;
  }

  public Vector getIDandArea() {
    return IDandArea;
  }

  public void setIDandArea(Vector IDandArea) {
    this.IDandArea = IDandArea;
  }

  public boolean isAnnuallySummed() {
    return isAnnuallySummed;
  }

  public void setAnnuallySummed(boolean isAnnuallySummed) {
    this.isAnnuallySummed = isAnnuallySummed;
  }

  public Vector getRegions() {
    return regions;
  }

  public void setRegions(Vector regions) {
    this.regions = regions;
  }

  public Vector getSources() {
    return sources;
  }

  public void setSources(Vector sources) {
    this.sources = sources;
  }

  /**
   * Example: fromYear 1980, toYear 1990 and summed give "From: 1980 to: 1990", a newline, then
   * "isAnnuallySummed=true".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("From: " + fromYear);
    sb.append(" to: " + toYear);
    sb.append("\n");
    sb.append("isAnnuallySummed=" + isAnnuallySummed);
    if (loads != null) {
      for (int i=0; i < loads.size(); i++ ) {
        
      }
    }
    return sb.toString();
  }
  
}
