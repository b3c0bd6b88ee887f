/*
 * Holds one calculation run: its display label, the forces string sent, and the servlet reply.
 * toString returns the label so the history combo box shows it.
 */
package mare.balts;

public class ModelResultItem {
  private String name = "";
  private String forces = "";
  private String result = "";

  public ModelResultItem() {
  }

  public ModelResultItem(String name, String forces, String result) {
    this.name = name;
    this.forces = forces;
    this.result = result;
  }

  public String getName() {
    return name;
  }

  public String getForces() {
    return forces;
  }

  public String getResult() {
    return result;
  }

  @Override
  public String toString() {
    return name;
  }
}
