/*
 * Value object that ties a display name to a record list, with a sum-or-mean flag, a year, a month
 * and a basin number. Year, month and basin default to -1 when not set, and toString returns the
 * name.
 */
package mare.riverinedata;

import java.util.ArrayList;

public class NodeObject {

  private String name;
  private ArrayList record = null;
  private boolean sum;
  private int year = -1;
  private int month = -1;
  private int basin = -1;

  public NodeObject() { 
  }

  /**
   * Basin is not a parameter here, so it stays -1 until setBasin is called.
   */
  public NodeObject(String name, boolean sum, int year, int month, ArrayList record) { 
    setName(name);
    setRecord(record);
    setSum(sum);
    setYear(year);
    setMonth(month);
  }

  /**
   * Derived from sum: a false sum flag means mean.
   */
  public boolean isMean() {
    return (!sum);
  }

  @Override
  public String toString() {
    return name;
  }

  public int getBasin() {
    return basin;
  }

  public void setBasin(int basin) {
    this.basin = basin;
  }

  public int getMonth() {
    return month;
  }

  public String getName() {
    return name;
  }

  public ArrayList getRecord() {
    return record;
  }

  public boolean isSum() {
    return sum;
  }

  public int getYear() {
    return year;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRecord(ArrayList record) {
    this.record = record;
  }

  public void setSum(boolean sum) {
    this.sum = sum;
  }

  public void setYear(int year) {
    this.year = year;
  }

  
}
