/*
 * Menu item whose tooltips are created as MyToolTip; its three constructors just pass their text
 * and icon to JMenuItem.
 */
package mare;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToolTip;

public class MyJMenuItem extends JMenuItem {
  public MyJMenuItem() {
    super();
  }

  public MyJMenuItem(String name) {
    super(name);
  }  
  
  public MyJMenuItem(String name, Icon icon) {
    super(name, icon);
  }
  
  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
