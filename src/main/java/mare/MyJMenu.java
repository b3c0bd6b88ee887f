/*
 * Menu whose tooltips are created as MyToolTip; both constructors pass straight to JMenu.
 */
package mare;

import javax.swing.JMenu;
import javax.swing.JToolTip;

public class MyJMenu extends JMenu {
  public MyJMenu() {
    super();
  }

  public MyJMenu(String name) {
    super(name);
  }  
  
  public JToolTip createToolTip() {
    return new MyToolTip();
  }
}
