/*
 * Radio button menu item whose tooltips are created as MyToolTip; its constructors pass name and
 * icon straight to JRadioButtonMenuItem.
 */
package mare;

import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolTip;

public class MyJRadioButtonMenuItem extends JRadioButtonMenuItem {
  public MyJRadioButtonMenuItem() {
    super();
  }

  public MyJRadioButtonMenuItem(String name) {
    super(name);
  }  
  
  public MyJRadioButtonMenuItem(String name, Icon icon) {
    super(name, icon);
  }
  
  public JToolTip createToolTip() {
    return new MyToolTip();
  }  
}
