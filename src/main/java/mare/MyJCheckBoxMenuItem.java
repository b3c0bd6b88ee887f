/*
 * Check box menu item whose tooltips are created as MyToolTip.
 */
package mare;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToolTip;

public class MyJCheckBoxMenuItem extends JCheckBoxMenuItem {
  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
